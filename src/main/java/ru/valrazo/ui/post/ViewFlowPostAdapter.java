/*
 * Feeds a ViewFlow with post pages. A SyncPostContentProvider supplies a Cursor of posts, and the
 * nested Renderer turns each row into a BrowserContainer whose browser loads that post. On
 * ViewFlow state changes, the active page is made visible, handed to the fragment, marked read and
 * resumed; inactive pages are paused and detached ones are cleared. When the flow runs past the
 * last item, the toListAfterRead setting chooses between returning to the list and the base
 * behaviour.
 */
package ru.valrazo.ui.post;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;

import ru.melvono.common.content.MyContentRenderer;
import ru.melvono.common.logs.Logs;
import ru.seldalin.viewflow.LoadingFlowContentAdapter;
import ru.seldalin.viewflow.ViewFlow;
import ru.seldalin.viewflow.ViewFlowAdapter;
import ru.seldalin.viewflow.ViewState;
import ru.valrazo.ValraZo;
import ru.valrazo.data.dao.StreamInfo;
import ru.valrazo.model.Account;
import ru.valrazo.model.AccountPreferences;
import ru.valrazo.ui.preferences.AccountPreferencesActivity;

/**
 *
 * Adapter for {@link ru.seldalin.viewflow.ViewFlow} that shows posts in
 * browser views
 *
 */

public final class ViewFlowPostAdapter extends LoadingFlowContentAdapter<Cursor> implements ViewFlowAdapter
{

    /**
     * Creates and reuses browser pages; each new page gets the fragment and the mobilizer from the
     * account preferences given here.
     */
    private static class Renderer implements MyContentRenderer<Cursor>
    {

        private final AccountPreferences prefs;
        private final PostFragment fragment;

        private Renderer(final PostFragment fragment, final AccountPreferences prefs)
        {
            super();
            this.fragment = fragment;
            this.prefs = prefs;
        }

        @Override
        public View getView(final Context context, final int pos, final Cursor content, final View convertView, final boolean isLoading)
        {
            final View view;
            final BrowserContainer tag;
            // A recycled view must carry its BrowserContainer as tag, since the cast below reads
            // it back.
            if (convertView == null)
            {
                tag = newView(context);
                view = tag.browserLayout;
            }
            else
            {
                view = convertView;
                tag = (BrowserContainer) view.getTag();
            }

            // While the row is loading, the page only switches to its loading state and no content
            // is bound.
            if (isLoading)
            {
                tag.setLoading(true);
            }
            else
            {
                tag.setLoading(false);
                bindView(view, content);
            }

            return view;
        }

        /**
         * Creates a new view
         *
         * @return view container
         */
        public BrowserContainer newView(final Context context)
        {
            final BrowserContainer postView = new BrowserContainer(context);
            postView.postBrowser.setMobilizer(prefs.mobilizer);
            postView.postBrowser.setFragment(fragment);
            return postView;
        }

        /**
         * Show post in the post container
         *
         */
        public void bindView(final View view, final Cursor content)
        {
            final Object tag = view.getTag();

            // Nothing is bound when the tag is not a BrowserContainer or the cursor is null.
            // Column 0 is read as the post id, and the total count comes from the provider of the
            // adapter currently set on the fragment's ViewFlow.
            if (tag instanceof BrowserContainer && content != null)
            {
                ((BrowserContainer) tag).postBrowser.loadPost(content.getLong(0), content.getPosition(), ((ViewFlowPostAdapter) fragment.getViewFlow().getAdapter()).getProvider().getCount());
            }
        }
    }

    private final PostFragment fragment;

    /**
     * Constructor
     *
     * @param context
     *            context
     * @param fragment
     *            post fragment
     * @param stream
     *            stream
     * @param newToOld
     *            posts direction
     * @param account
     *            account
     * @param asyncWork
     *            passed to the content provider and the base adapter
     */
    public ViewFlowPostAdapter(final Activity context, final PostFragment fragment, final StreamInfo stream, final boolean newToOld, final Account account, boolean asyncWork)
    {
        // Account preferences are looked up once here and shared by every page the renderer
        // creates.
        super(context, new SyncPostContentProvider(context, stream, newToOld, asyncWork),
                new Renderer(fragment, AccountPreferencesActivity.getPreferences(account.id, context)), asyncWork);
        this.fragment = fragment;
    }

    @Override
    public void onChangeViewState(final View view, final ViewState state, final int pos)
    {
        // The base class handles the state change first; the tag cast assumes the page view came
        // from the renderer.
        super.onChangeViewState(view, state, pos);

        final BrowserContainer container = (BrowserContainer) view.getTag();
        switch (state)
        {
            case ACTIVE:
            {
                if (!container.postBrowser.isVisible())
                {
                    container.postBrowser.setVisible(true);
                }
                fragment.setBrowser(container.postBrowser);
                // Posts listed in PostFragment.ignoredPosts are shown and resumed but not marked
                // read.
                if (!PostFragment.ignoredPosts.contains(container.postBrowser.getPostId()))
                {
                    if (Logs.enabled) {Logs.d("PostAdapter", "markRead from ViewFlowPostAdapter");}

                    container.postBrowser.markRead();
                }
                // Exceptions from myOnResume are discarded, so the ACTIVE handling finishes either
                // way.
                try
                {
                    container.postBrowser.myOnResume();
                }
                catch (final Exception ignored)
                {
                }
                break;
            }
            case INACTIVE:
            {
                try
                {
                    container.postBrowser.myOnPause();
                }
                catch (final Exception ignored)
                {
                }
                break;
            }
            case DETACHED:
            {
                try
                {
                    // A detached page is blanked and scrolled to 0,0; if clearView throws, the
                    // scroll is skipped and the exception is discarded.
                    container.postBrowser.clearView();
                    container.postBrowser.scrollToJavascript(0, 0);
                }
                catch (final Exception ignored)
                {

                }
                break;
            }
        }
    }

    // move to the list after the last item if necessary
    @Override
    protected void onNoMoreItems( ViewFlow view, int realPos )
    {
        // With toListAfterRead on, running past the end returns the fragment to the list instead
        // of calling the base behaviour.
        if (ValraZo.getSettings().toListAfterRead)
			fragment.back();
        else {
            super.onNoMoreItems(view, realPos);
        }
    }
}
