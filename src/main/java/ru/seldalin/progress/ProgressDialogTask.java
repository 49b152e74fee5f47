/*
 * Base for work with a run step and an onPostExecute step, each given an Activity. processText
 * hides the TextView by default.
 */
package ru.seldalin.progress;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

public abstract class ProgressDialogTask {
    public abstract void run(Activity ctx);

    public abstract void onPostExecute(Activity ctx);

    public void processText(TextView tv) {
        tv.setVisibility(View.GONE);
    }
}
