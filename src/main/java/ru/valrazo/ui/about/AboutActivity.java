/*
 * Shows a dialog-styled about screen. The title gets the installed version name appended, the two
 * site addresses in the main text become tappable links, and the two buttons open the store
 * listing or the feedback page. The activity is its own click listener for both buttons. Any touch
 * that lands outside the root view's bounds closes the screen.
 */
package ru.valrazo.ui.about;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.regex.Pattern;

import ru.melvono.common.logs.Logs;
import ru.valrazo.ValraZo;
import ru.valrazo.R;
import ru.valrazo.Settings;

public class AboutActivity extends Activity implements View.OnClickListener {
    private Button btnRate;
    private Button btnFeedback;

    /**
     * Asks PackageManager for this context's own package and returns its versionName. If the
     * lookup throws NameNotFoundException, the error is logged and null is returned, so callers
     * must check for null.
     */
    public static String getVersionName(Context ctx) {
        String versionName = null;
        final PackageManager pm = ctx.getPackageManager();
        try {
            final PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            Logs.d(null, "Error while getting version Name: " + e.toString(), e);
        }
        return versionName;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so the dialog theme reaches the window.
        // The title feature has to be requested before setContentView, because Android rejects
        // feature requests once content has been added.
        setTheme(Settings.getTheme().themeDialogResourceId);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about_dlg);
        // append version name to app name
        final String ver = getVersionName(this);
        // When the version is unknown, the title is left unchanged. For version "2.1", "AppName"
        // becomes "AppName v. 2.1".
        if (ver != null) {
            final TextView appName = (TextView) findViewById(R.id.lblAppName);
            appName.setText(appName.getText() + " v. " + ver);
        }
        // linkify site urls
        final TextView tv = (TextView) findViewById(R.id.lblMainText);
        Pattern pattern = Pattern.compile("www\\.app-site\\.example");
        Linkify.addLinks(tv, pattern, "http://");
        pattern = Pattern.compile("www\\.app-site-ru\\.example");
        Linkify.addLinks(tv, pattern, "http://");

        btnRate = (Button) findViewById(R.id.btnRateMe);
        btnFeedback = (Button) findViewById(R.id.btnFeedback);

        // One listener serves both buttons, and onClick tells them apart by comparing view
        // references.
        btnRate.setOnClickListener(this);
        btnFeedback.setOnClickListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View root = findViewById(R.id.root);
        // A coordinate below 0 or beyond the root's width or height counts as a tap outside the
        // dialog. The event is still passed to super either way.
        if (event.getX() < 0 || event.getX() > root.getWidth() || event.getY() < 0 || event.getY() > root.getHeight())
            finish();
        return super.onTouchEvent(event);
    }

    public void onClick(View view) {
        if (view == btnRate) {
            // Any package name containing "beta" opens the beta listing; every other name opens
            // the main listing.
            if(!ValraZo.getCtx().getPackageName().contains("beta")){
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.android.com/details?id=com.example.app")));
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.android.com/details?id=com.example.app.beta")));
            }
        } else if(view==btnFeedback){
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://feedback.example"));
            startActivity(browserIntent);
        }
    }
}
