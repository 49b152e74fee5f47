/*
 * Copies the intent's "text" extra, converted from HTML to styled text, to the clipboard and shows
 * a toast; the activity finishes without showing a screen.
 */
package ru.valrazo.plugins.copy;

import android.app.Activity;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.widget.Toast;

import ru.valrazo.R;

public final class CopyTextActivity extends Activity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() only schedules the close, so the copy and the toast below still run.
        finish();
        final ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        //noinspection deprecation
        cm.setText(Html.fromHtml(getIntent().getStringExtra("text")));
        Toast.makeText(this, R.string.toast_text_copied, Toast.LENGTH_LONG).show();
    }
}
