package ru.valrazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** aapt's resource apk is what the app runs with, and ActionBarSherlock's styleables still index its attrs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcePipelineTest {

	@Test
	public void appResourcesComeFromTheApk() {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals("ru.valrazo.beta", app.getPackageName());
		assertEquals("ValraZo", app.getString(R.string.app_name));
	}

	@Test
	public void sherlockStyleableIndexesMatchItsAttrs() {
		ContextThemeWrapper ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_ValraZo_Light);
		int[] attrs = com.actionbarsherlock.R.styleable.SherlockTheme;
		TypedArray a = ctx.obtainStyledAttributes(attrs);
		try {
			assertTrue(a.hasValue(com.actionbarsherlock.R.styleable.SherlockTheme_actionBarSize));
			assertEquals(com.actionbarsherlock.R.attr.actionBarSize, attrs[com.actionbarsherlock.R.styleable.SherlockTheme_actionBarSize]);
		} finally {
			a.recycle();
		}
	}
}
