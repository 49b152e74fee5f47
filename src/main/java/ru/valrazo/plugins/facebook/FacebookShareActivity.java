/*
 * Invisible share step: it reads the link extra and opens Facebook's web share page for it through
 * a view intent, in whatever app handles that.
 */
package ru.valrazo.plugins.facebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public final class FacebookShareActivity extends Activity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is called first, so the activity closes as the view intent launches and shows no
        // screen of its own.
        finish();
        // Facebook's web share page for the post's link.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sharer/sharer.php?u="
                + Uri.encode(getIntent().getStringExtra("link")))));
    }
}
