/*
 * Shows a welcome or "updated" dialog and decides when it should appear. checkInstall compares the
 * package's version code with the one stored in default shared preferences under
 * "last_version_code". On first run it only records the code. When the codes differ, it launches
 * this activity with an "update" extra and then stores the new code. onCreate picks the main text
 * from that extra, makes sure Init has run, and wires image buttons to the store, feedback, social
 * pages and two URLs taken from string resources. A touch outside the root view closes the dialog.
 */
package ru.valrazo.ui.about;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ru.melvono.common.logs.Logs;
import ru.valrazo.Init;
import ru.valrazo.ValraZo;
import ru.valrazo.R;
import ru.valrazo.Settings;

public class NewInstallActivity extends Activity{
    /**
     * Behaves like AboutActivity.getVersionName: returns the package's versionName, or null after
     * logging when the lookup fails.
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
    /**
     * Returns the package's versionCode, or 0 when the lookup throws.
     */
    public static int getVersionCode(Context ctx) {
        int versionCode = 0;
        final PackageManager pm = ctx.getPackageManager();
        try {
            final PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (final PackageManager.NameNotFoundException e) {
            Logs.d(null, "Error while getting version Name: " + e.toString(), e);
        }
        return versionCode;
    }

    /**
     * A stored value of 0 (the key missing, or a code of 0 saved earlier) is treated as a first
     * run. In that case the current code is saved and no dialog appears. For example, a stored 12
     * with a current 13 launches the dialog and saves 13. Equal codes do nothing.
     */
    public static void checkInstall(Activity ctx){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        int currentVersionCode = NewInstallActivity.getVersionCode(ctx);
        if(sp.getInt("last_version_code",0)==0){
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt("last_version_code",currentVersionCode);
            // commit writes synchronously. Its boolean result is not checked.
            edit.commit();
        } else if (sp.getInt("last_version_code",0)!=currentVersionCode){ // Если обновилось
            Intent intent = new Intent(ctx,NewInstallActivity.class);
            // Only the presence of the "update" key is checked in onCreate, so the value true
            // itself is never read.
            intent.putExtra("update",true);
            ctx.startActivity(intent);
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt("last_version_code",currentVersionCode);
            edit.commit();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        setTheme(Settings.getTheme().themeDialogResourceId);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Runs full initialisation only when Init.get() returns null, and does so before the
        // layout is built.
        if(Init.get()==null){
            Init.initFull();
        }
        setContentView(R.layout.new_install_dlg);
        // append version name to app name
        final String ver = getVersionName(this);
        if (ver != null) {
            final TextView appName = (TextView) findViewById(R.id.lblAppName);
            appName.setText(appName.getText() + " v. " + ver);
        }
        final TextView main = (TextView) findViewById(R.id.lblMainText);
        // The "update" key selects the Updated text. Having no extras at all, or extras without
        // that key, selects BetaWellcome.
        if(getIntent().getExtras()!=null&&getIntent().getExtras().containsKey("update")){
            main.setText(R.string.Updated);
        } else {
            main.setText(R.string.BetaWellcome);
        }
        final Button btnFeatures = (Button) findViewById(R.id.btnFeatures);
        final Button btnNew = (Button) findViewById(R.id.btnWhatsNew);
        final ImageView btnRate = (ImageView) findViewById(R.id.btnRate);
        btnRate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Picks the listing by whether the package name contains "beta", the same rule
                // AboutActivity uses.
                if (!ValraZo.getCtx().getPackageName().contains("beta")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.android.com/details?id=com.example.app")));
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.android.com/details?id=com.example.app.beta")));
                }
            }
        });
        final ImageView btnFeedback = (ImageView) findViewById(R.id.btnFeedback);
        btnFeedback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://feedback.example")));
            }
        });
        final ImageView btnTwitter = (ImageView) findViewById(R.id.btnTwitter);
        btnTwitter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.twitter.com/example_app")));
            }
        });
        final ImageView btnFacebook = (ImageView) findViewById(R.id.btnFacebook);
        btnFacebook.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/example_app")));
            }
        });

        btnFeatures.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The target URL is read from a string resource, so it can differ per resource
                // configuration.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.FeaturesForumUrl))));
            }
        });

        btnNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.NewsUrl))));
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final View root = findViewById(R.id.root);
        // Closes the screen when the touch falls outside 0..width and 0..height of the root view.
        // The event is then passed to super.
        if (event.getX() < 0 || event.getX() > root.getWidth() || event.getY() < 0 || event.getY() > root.getHeight())
            finish();
        return super.onTouchEvent(event);
    }
}
