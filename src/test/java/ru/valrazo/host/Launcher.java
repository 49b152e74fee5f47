/*
 * Plays Android's activity manager by hand under Robolectric. start() builds FeedsActivity from a
 * launcher intent and then loops: settle the loopers, then start the activity the top one asked
 * for, or finish the top one and hand back its result, or print and screenshot the top screen and
 * stop. stack and requestCodes are parallel lists, index by index, where -1 marks an activity not
 * started for a result. The loop also ends once the last activity finishes and the stack is empty.
 */
package ru.valrazo.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import ru.qualatix.myreader.feeds.FeedsActivity;
import ru.valrazo.stubs.StandIns;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program: the stand-in servers, then FeedsActivity as Android's launcher starts it.
 * The host part (activity stack, results, back) is done here; every screen is the app's own.
 * The device's part: the memory card is mounted.
 * Each screen shown is printed (title and visible texts) and saved as target/screens/NN-Name.png.
 * The run stops at the first screen that waits for a person (with no account: the accounts screen).
 * Run with: mvn -B test -Dtest=Launcher (not part of the test suite).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	/**
	 * Controllers of the live activities, oldest first; the last entry is the screen on top.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Integer> requestCodes = new ArrayList<>();
	/**
	 * Incremented before use, so the first screenshot is numbered 01.
	 */
	private int shot;

	@Test
	public void start() throws Exception {
		StandIns.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		System.out.println("-> start FeedsActivity");
		push(Robolectric.buildActivity(FeedsActivity.class, main), -1);
		// The 40-step cap stops activities that keep starting each other from looping forever.
		for (int steps = 0; steps < 40 && !stack.isEmpty(); steps++) {
			settle();
			Activity top = top();
			// A pending start is handled before a finishing top; only when neither applies is the
			// screen shown.
			if (startNext(top) || finishTop(top)) {
				continue;
			}
			show(top);
			break;
		}
	}

	private Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	/** Waits for the app's background work: the main looper idles and the screen stays as it is. */
	private void settle() throws InterruptedException {
		// quiet counts passes in a row that began with the main looper already idle, and any pass
		// that found work resets it to 0. A pending start or a finishing top sets it to 15 at once
		// so the caller can act. At 100 ms a pass, a settled screen takes at least 1.5 s.
		for (int quiet = 0; quiet < 15; ) {
			boolean busy = shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			Activity top = top();
			quiet = shadowOf(top).peekNextStartedActivity() != null || top.isFinishing() ? 15 : busy ? quiet + 1 : 0;
			Thread.sleep(100);
		}
	}

	private void push(ActivityController<? extends Activity> c, int requestCode) {
		if (!stack.isEmpty()) {
			// The old top is paused and stopped before the new one is set up, as on a real launch.
			stack.get(stack.size() - 1).pause().stop();
		}
		stack.add(c);
		requestCodes.add(requestCode);
		c.setup();
	}

	private boolean startNext(Activity top) throws ClassNotFoundException {
		ShadowActivity s = shadowOf(top);
		// getNextStartedActivity consumes the intent, so the next pass does not start it twice.
		Intent next = s.getNextStartedActivity();
		if (next == null) {
			return false;
		}
		ShadowActivity.IntentForResult forResult = s.peekNextStartedActivityForResult();
		int requestCode = -1;
		// A for-result entry is taken only when its intent equals the started one, so a plain
		// start never picks up a request code left from another.
		if (forResult != null && forResult.intent.filterEquals(next)) {
			requestCode = s.getNextStartedActivityForResult().requestCode;
		}
		// The intent must name an explicit component, because the class is loaded by its name.
		Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		System.out.println("-> start " + cls.getSimpleName());
		push(Robolectric.buildActivity(cls, next), requestCode);
		return true;
	}

	private boolean finishTop(Activity top) {
		if (!top.isFinishing()) {
			return false;
		}
		int i = stack.size() - 1;
		System.out.println("<- finish " + top.getClass().getSimpleName());
		ActivityController<? extends Activity> done = stack.remove(i);
		int requestCode = requestCodes.remove(i);
		// The result code and intent are read from this shadow after the activity has been
		// destroyed.
		ShadowActivity s = shadowOf(top);
		done.pause().stop().destroy();
		if (!stack.isEmpty()) {
			Activity caller = top();
			if (requestCode != -1) {
				// The result goes only to a caller that started the activity for a result, and it
				// arrives before the caller resumes.
				shadowOf(caller).receiveResult(new Intent().setComponent(top.getComponentName()), s.getResultCode(), s.getResultIntent());
			}
			// The caller goes through restart, start and resume, as when returning to a stopped
			// activity.
			stack.get(stack.size() - 1).restart().start().resume();
		}
		return true;
	}

	/** What a person reading the screen sees: its title and every visible text. */
	private void show(Activity a) throws Exception {
		StringBuilder out = new StringBuilder("== " + a.getClass().getSimpleName() + ": " + a.getTitle() + "\n");
		View root = a.getWindow().getDecorView();
		texts(root, out);
		System.out.print(out);
		File dir = new File("target/screens");
		dir.mkdirs();
		// createBitmap rejects zero sizes, so a view that has not been laid out still gets a 1×1
		// bitmap.
		Bitmap b = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		// For example, the third screen, shown by FeedsActivity, is saved as 03-FeedsActivity.png.
		File f = new File(dir, String.format("%02d-%s.png", ++shot, a.getClass().getSimpleName()));
		try (FileOutputStream o = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("   screenshot " + f.getPath());
	}

	private static void texts(View v, StringBuilder out) {
		// An invisible or gone view is skipped along with all its children.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			// Newlines become spaces so that each text takes one output line.
			out.append("   ").append(((TextView) v).getText().toString().replace('\n', ' ')).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
