/*
 * Opens a share chooser for an HTML message built from the intent's "link", "title" and "text"
 * extras, and finishes without showing a screen.
 */
package ru.valrazo.plugins.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;

import ru.valrazo.R;

public final class ShareTextActivity extends Activity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/html");
        final String link = getIntent().getStringExtra("link");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getIntent().getStringExtra("title"));
        // The body puts the link first, as an anchor whose text is the link itself, then a line
        // break and the "text" extra.
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<a href=\"" + link + "\">" + link + "</a><br/>"
                + getIntent().getStringExtra("text")));
        startActivity(Intent.createChooser(emailIntent, getString(R.string.label_menu_share)));
    }
}
