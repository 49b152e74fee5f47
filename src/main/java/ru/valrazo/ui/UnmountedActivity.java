/*
 * Notice shown by AppActivity when external storage is unusable; its OK button closes it and sets
 * the static closed flag.
 */
package ru.valrazo.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import ru.valrazo.R;

public final class UnmountedActivity extends Activity implements View.OnClickListener {
    /**
     * Shared with AppActivity and MainActivity: true stops AppActivity from reopening this screen,
     * and both reset it to false once storage is usable or the main screen is created.
     */
    private static boolean closed = false;

    static boolean isClosed() {
        return closed;
    }

    static void setClosed(boolean closed) {
        UnmountedActivity.closed = closed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.unmounted);
        Button ok = (Button) findViewById(R.id.um_ok);
        ok.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        closed = true;
        finish();
    }
}
