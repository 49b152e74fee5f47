/*
 * Inflates the post_browser layout for one post page and holds its browser, progress bar and
 * loading spinner. The constructor links the layout and the browser to each other and tags the
 * layout with this container, so code holding either view can reach the others.
 */
package ru.valrazo.ui.post;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import ru.melvono.common.styles.StyleHelper;
import ru.melvono.common.widgets.SimpleProgressBar;
import ru.valrazo.R;

public final class BrowserContainer {

    public final PostBrowser postBrowser;
    private final SimpleProgressBar progress;
    private final ProgressBar loading;
    public final BrowserRelativeLayout browserLayout;

    public BrowserContainer(Context context) {
        browserLayout = (BrowserRelativeLayout) View.inflate(context, R.layout.post_browser, null);
        postBrowser = (PostBrowser) browserLayout.findViewById(R.id.webViewRollUp);
        progress = (SimpleProgressBar) browserLayout.findViewById(R.id.progressBar);
        loading = (ProgressBar) browserLayout.findViewById(R.id.loading);
        browserLayout.setBrowser(postBrowser);
        postBrowser.setContainer(this);
        browserLayout.setTag(this);
        progress.setColor(StyleHelper.getColor(R.attr.postProgressColor, 0));
    }

    public void setLoading(boolean value) {
        // Loading shows the spinner in place of the browser; this method never leaves both
        // visible.
        loading.setVisibility(value ? View.VISIBLE : View.GONE);
        postBrowser.setVisibility(value ? View.GONE : View.VISIBLE);
    }

    /**
     * Exactly 1 counts as finished and hides the bar. Any other value, for example 0.4, is drawn
     * and the bar is shown.
     */
    public void setProgress(double value) {
        if (value != 1) {
            progress.setProgress(value);
            progress.setVisibility(View.VISIBLE);
        } else {
            progress.setVisibility(View.GONE);
        }
    }

}
