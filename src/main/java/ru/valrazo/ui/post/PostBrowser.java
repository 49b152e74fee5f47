package ru.valrazo.ui.post;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import ru.melvono.common.logs.Logs;
import ru.melvono.common.task.ModernAsyncTask;
import ru.seldalin.browser.MyWebView;
import ru.brisarex.ExceptionTools;
import ru.brisarex.StreamTools;
import ru.brisarex.string.StringContainer;
import ru.qualatix.greader.model.PostStatus;
import ru.valrazo.R;
import ru.valrazo.ValraZo;
import ru.valrazo.Settings;
import ru.valrazo.Theme;
import ru.valrazo.async.AsyncTools;
import ru.valrazo.data.StorageTools;
import ru.valrazo.mobilizers.Mobilizers;
import ru.valrazo.model.Article;
import ru.valrazo.model.ArticleAndTags;
import ru.valrazo.model.LoadStatus;
import ru.valrazo.model.StatusCache;
import ru.valrazo.text.processing.TextProcessor;
import ru.valrazo.text.processing.TextSettings;
import ru.valrazo.text.processing.TextSourceHelper;

public final class PostBrowser extends MyWebView {

    /**
     * Id of the post on display. It is 0 after onRecycle, and changeStatus does nothing while it
     * is 0. loadPost compares against it to skip a reload of the same post.
     */
    private long postId;

    /**
     * Position and count as given to loadPost. They are only stored, returned and saved in the
     * state bundle.
     */
    private int pos, total;

    /**
     * Receives the loading and progress updates. setLoading and setProgress call it with no null
     * check.
     */
    private BrowserContainer container;

    /**
     * Null until the lookup delivers a result. It is cleared again when loadPost switches posts
     * and when onRecycle runs.
     */
    private Article post;

    private HashSet<String> tags;

    /**
     * Replaced in loadWeb by the feed's own mobilizer or by a default, so the value set here is
     * only used when neither applies.
     */
    private Mobilizers mobilizer;

    /**
     * The single lookup in flight. loadPost and restoreFlowState cancel it if it has not finished.
     */
    private LoadInfoTask loadInfoTask;

    private PostFragment fragment;

    /**
     * Reads the post and its tags on a background thread, then hands both to the browser on
     * completion.
     */
    private class LoadInfoTask extends ModernAsyncTask<Void, Void, ArticleAndTags> {

        private final long postId;

        private final PostBrowser browser;

        public LoadInfoTask(long postId, PostBrowser browser) {
            this.postId = postId;
            this.browser = browser;
        }

        @Override
        protected ArticleAndTags doInBackground(Void... voids) {
            // Two separate DAO reads for the same id. They are combined into one result object.
            return new ArticleAndTags(ValraZo.getReadDao().getPost(postId), ValraZo.getReadDao().getTags(postId));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setLoading(true);
        }

        @Override
        protected void onPostExecute(ArticleAndTags post) {
            super.onPostExecute(post);
            // Delivers the result before the loading indicator is cleared. Listeners notified from
            // postLoaded therefore still see the loading state.
            browser.postLoaded(post.post, post.tags);
            setLoading(false);
        }

        @Override
        protected void onCancelled(ArticleAndTags articleAndTags) {
            super.onCancelled(articleAndTags);
            setLoading(false);
        }

        @Override
        public String toString() {
            // Prints the browser's current post id, which can differ from the task's own postId
            // after a switch.
            return "LoadInfoTask#" + browser.postId + "; " + getStatus();
        }

    }

    public PostBrowser(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PostBrowser(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMobilizer(Mobilizers mobilizer) {
        this.mobilizer = mobilizer;
    }

    /**
     * Builds the title bar. A bottom menu is made only when the host activity is a PostActivity.
     * The menu is registered before the fragment, so it hears each event first.
     */
    public void setFragment(PostFragment fragment) {
        this.fragment = fragment;

        PostTitleRenderer titleRenderer = new PostTitleRenderer(getContext(), this);
        setTopBar(titleRenderer.v);

        if (fragment.getActivity() instanceof PostActivity) {
            final BottomMenu menu = new BottomMenu((PostActivity) fragment.getActivity(), fragment, false);
            addListener(menu);
            setEmbeddedBottomBar(menu);
        }

        addListener(fragment);
    }

    public void setContainer(BrowserContainer container) {
        this.container = container;
    }

    public void setLoading(boolean loading) {
        container.setLoading(loading);
    }

    /**
     * Progress goes to both the superclass and the container.
     */
    @Override
    protected void setProgress(double progress) {
        super.setProgress(progress);
        container.setProgress(progress);
    }

    public PostFragment getFragment() {
        return fragment;
    }

    public int getPos() {
        return pos;
    }

    public int getTotal() {
        return total;
    }

    public Article getPost() {
        return post;
    }

    @Override
    public void onGeneralCreateContextMenu(ContextMenu menu) {
        super.onGeneralCreateContextMenu(menu);

        // Item id 10000 is the reload entry that onMenuItemClick checks for. The order argument
        // menu.size() puts it after all existing items.
        MenuItem fresh = menu.add(0, 10000, menu.size(), getString(R.string.reload_content));
        fresh.setOnMenuItemClickListener(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // The superclass gets the first chance at the item. This method returns true only when it
        // handled the reload item itself.
        boolean processed = super.onMenuItemClick(menuItem);
        boolean handled = false;

        if (!processed) {
            switch (menuItem.getItemId()) {
                case 10000:
                    clearDownloadFlags();

                    handled = true;
                    break;
            }
        }

        return handled;
    }

    public void openLink() {
        if (ValraZo.getSettings().openLinksInBrowser) {
            openLinkBrowser();
        } else {
            openLinkInternal();
        }
    }

    public void playPodcast() {
        final Intent intent = new Intent(Intent.ACTION_VIEW);

        Uri data = Uri.parse(post.enclosureLink);

        if (post.podcastCached == LoadStatus.OK) { // podcast already cached, so use internal file

            try {
                String postDir = StorageTools.getPostSdFolder(post.id);
                postDir += "/";

                data = Uri.parse("file://" + postDir + StorageTools.getFileName(new URL(post.enclosureLink)));
            } catch (MalformedURLException e) {
                // ignored
            }

        }

        // The MIME type comes from the post's enclosure type, so the system can pick a matching
        // player.
        intent.setDataAndType(data, post.enclosureType.str);

        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), R.string.no_player, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A feed's custom preferences override the global settings. Example: openWeb false and
     * openCached true give true only when contentCached is OK; otherwise the RSS view is used.
     * With no post loaded the result is false.
     */
    public boolean needWeb() {
        boolean rssPost = false;

        if (post != null) {
            boolean webPreferred, cachedPreferred;

            if (post.feedPreferences.custom) {
                webPreferred = post.feedPreferences.openWeb;
                cachedPreferred = post.feedPreferences.openCached;
            } else {
                webPreferred = ValraZo.getSettings().openWeb;
                cachedPreferred = ValraZo.getSettings().openCached;
            }

            if (webPreferred || (post.contentCached == LoadStatus.OK && cachedPreferred)) {
                rssPost = true;
            }
        }

        return rssPost;
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered here and unregistered on detach, so it is active only while the view is in a
        // window. The two calls must stay paired.
        getContext().registerReceiver(receiver, new IntentFilter("ru.valrazo.beta.prefix.PostStatusChange"));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getContext().unregisterReceiver(receiver);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra defaults to 0 when absent. Broadcasts for any other post are ignored.
            long statusChangePostId = intent.getLongExtra("postId", 0);

            if (Logs.enabled) {
                Logs.d("PostBrowser", "status change received id=" + statusChangePostId + "; current=" + postId);
            }

            if (statusChangePostId == postId) {
                final PostStatus status = (PostStatus) intent.getSerializableExtra("status");
                final boolean hasStatus = intent.getBooleanExtra("hasStatus", false);

                notifyPostStatusChanged(status, hasStatus);
            }
        }

    };

    public long getPostId() {
        return postId;
    }

    /**
     * When the id is the same, nothing happens, and pos and total are not updated either. A switch
     * clears the old post first, so listeners and getters never mix the new id with the old
     * article.
     */
    public void loadPost(long postId, int pos, int total) {
        if (Logs.enabled) {
            Logs.d("PostBrowser", "loadPost " + postId);
        }

        if (this.postId != postId) {
            post = null;

            this.postId = postId;

            this.pos = pos;
            this.total = total;

            // The lookup for the previous post is cancelled so it cannot deliver the old article
            // after the switch.
            if (loadInfoTask != null && loadInfoTask.getStatus() != ModernAsyncTask.Status.FINISHED) {
                loadInfoTask.cancel(true);
            }

            loadInfoTask = new LoadInfoTask(postId, this);
            loadInfoTask.execute();
        }
    }

    public void postLoaded(Article post, HashSet<String> tags) {
        if (Logs.enabled) {
            Logs.d("PostBrowser", "postLoaded post=" + post);
        }

        // True when either side is null or the ids differ. A second delivery of the same id only
        // refreshes the stored post and tags, without a reload or notification.
        boolean postChanged = ((post == null) || (this.post == null) || (post.id != this.post.id));

        this.tags = tags;
        this.post = post;

        if (post != null) {
            if (postChanged) {
                notifyPostChanged();

                if (needWeb()) {
                    loadWeb();
                } else {
                    loadRss();
                }
            }
        }
    }

    public boolean isRss() {
        return "file://article/rss.html".equals(getUrl());
    }

    /**
     * Uses the parent's width when the parent is a View, and the view's own width otherwise.
     */
    private int getParentWidth() {
        final ViewParent viewParent = this.getParent();

        return viewParent instanceof View ? ((View) viewParent).getWidth() : this.getWidth();
    }

    public void loadRss() {
        if (post != null) {
            int parentWidth = getParentWidth();

            // A width of 0, as before layout, leaves the last shared width in place.
            if (parentWidth != 0) {
                TextSettings.webViewWidth = parentWidth;
            }

            TextSettings.webViewScale = getScale();
            // The pseudo URL is caught by onUrlLoad and rendered by a UrlLoader. The static
            // TextSettings values above must be set before this call.
            loadUrl("file://article/rss.html");
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        if (Logs.enabled) Logs.d("PostBrowser", "onSizeChanged webViewWidth=" + w);
        // Keeps the shared render width in step with every resize.
        TextSettings.webViewWidth = w;
    }

    public void loadWeb() {
        final int parentWidth = getParentWidth();

        if (Logs.enabled) Logs.d("PostBrowser", "loadWeb webViewWidth=" + parentWidth);

        if (parentWidth != 0) {
            TextSettings.webViewWidth = parentWidth;
        }

        // Width and scale are written even when no post is loaded.
        TextSettings.webViewScale = getScale();

        if (post != null) {
            // A feed with custom preferences uses its own mobilizer. A null result falls back to a
            // fixed default.
            mobilizer = post.feedPreferences.custom ? post.feedPreferences.mobilizer : mobilizer;
            mobilizer = mobilizer == null ? Mobilizers.INSTAPAPER : mobilizer;

            // Content that is already cached wins over any mobilizer. ORIGINAL loads the article's
            // real link, and every other mobilizer goes through web.html.
            if (post.contentCached == LoadStatus.OK) {
                loadUrl("file://article/cached.html");
            } else if (mobilizer != Mobilizers.ORIGINAL) {
                loadUrl("file://article/web.html");
            } else {
                loadUrl(getPostLink(post));
            }
        }
    }

    private String getPostLink(Article post) {
        return post.link;
    }

    public void clearDownloadFlags() {
        // Marks the post fresh by id even when no article is loaded.
        AsyncTools.markFresh(postId);

        if (post != null) {
            // Copy of the post with its three LoadStatus arguments reset to NONE. The rest of the
            // fields are copied unchanged.
            post = new Article(post.id, post.title, post.feedTitle, post.link,
                    post.author, post.published, post.read, post.starred,
                    post.enclosureLink, post.enclosureType, LoadStatus.NONE, LoadStatus.NONE, LoadStatus.NONE, post.feedPreferences);

            // Reloads in the same mode that is on screen now.
            if (isRss()) {
                loadRss();
            } else {
                loadWeb();
            }
        }
    }

    /**
     * Switches between the RSS view and the web view.
     */
    public void loadWebRss() {
        if (isRss()) {
            loadWeb();
        } else {
            loadRss();
        }
    }

    @Override
    public void onPageFinished(String url) {
        if (url != null && !url.startsWith("file://article")) {
            // applying theme colors to web page
            Theme theme = Settings.getTheme();

            if (theme.applyThemeColors) {
                try {
                    // Sets the body colors, then gives every element the text color (links get the
                    // link color) and the background color. The theme values are placed inside
                    // single-quoted JavaScript strings. Any exception from the load is ignored.
                    loadUrl("javascript: " +
                            "function convertDom(textColor, backgroundColor, linksColor)\n" +
                            "{\n" +
                            "    var nodes = document.getElementsByTagName('*');\n" +
                            "\n" +
                            "    for(var i = 0; i < nodes.length; i++)\n" +
                            "    {\n" +
                            "        if(nodes[i].tagName == 'A')\n" +
                            "        {\n" +
                            "             nodes[i].style.color = linksColor;\n" +
                            "        }\n" +
                            "        else\n" +
                            "        {\n" +
                            "            nodes[i].style.color = textColor;\n" +
                            "        }\n" +
                            "\n" +
                            "        nodes[i].style.background = backgroundColor;\n" +
                            "        nodes[i].style.backgroundImage.src = \"\";\n" +
                            "    }\n" +
                            "}\n" +
                            "\n" +
                            "function convertBody(textColor, backgroundColor)\n" +
                            "{\n" +
                            "    document.body.style.color = textColor;\n" +
                            "    document.body.style.background =  backgroundColor;\n" +
                            "    document.body.style.backgroundImage.src = \"\";\n" +
                            "}" +
                            "convertBody('" + theme.textColor + "', '" + theme.backgroundColor + "');\n" +
                            "convertDom('" + theme.textColor + "', '" + theme.backgroundColor + "', '" + theme.linkColor + "');");
                } catch (Exception e) {
                    // ignored
                }
            }
        }

        notifyPageLoaded(url);
    }

    @Override
    protected String getLink() {
        // A real web page gives its own URL. A generated page gives the article link, or the
        // superclass link when no post is loaded.
        String link = null;

        String url = getUrl();

        if (url != null && !url.startsWith("file://article")) {
            link = url;
        } else if (post != null) {
            link = post.link;
        } else {
            link = super.getLink();
        }

        return link;
    }

    @Override
    public void saveFlowState(Bundle bundle) {
        // Saves the web view state together with the post fields. restoreFlowState reads back the
        // same keys.
        super.saveState(bundle);

        bundle.putSerializable("post", post);
        bundle.putLong("postId", postId);
        bundle.putInt("pos", pos);
        bundle.putInt("total", total);
        bundle.putSerializable("tags", tags);
    }

    @Override
    public void restoreFlowState(Bundle bundle) {
        super.restoreState(bundle);

        post = (Article) bundle.getSerializable("post");
        tags = (HashSet<String>) bundle.getSerializable("tags");

        postId = bundle.getLong("postId");
        pos = bundle.getInt("pos");
        total = bundle.getInt("total");

        if (Logs.enabled) Logs.d("PostBrowser", "restoreState " + postId + "; " + post + "; " + loadInfoTask);

        // The restored post stands in for any lookup still running, so that lookup is cancelled.
        if (loadInfoTask != null && loadInfoTask.getStatus() != ModernAsyncTask.Status.FINISHED) {
            loadInfoTask.cancel(true);
        }
    }

    @Override
    protected boolean loadUrlOnRestore() {
        return false;
    }

    /**
     * StatusCache takes precedence over the post's own flags. Without a post the result is false.
     * With a post, any status other than READ or STARRED throws.
     */
    public boolean getStatus(PostStatus status) {
        Boolean cachedStatus = StatusCache.getCached(postId, status);

        boolean cachedOrPostStatus;

        if (cachedStatus != null) {
            cachedOrPostStatus = cachedStatus;
        } else {
            cachedOrPostStatus = post == null ? false : (status == PostStatus.READ ? post.read : (status == PostStatus.STARRED ? post.starred : false));

            if (post != null && status != PostStatus.READ && status != PostStatus.STARRED) {
                throw new UnsupportedOperationException("Can't find post status: " + status);
            }
        }

        return cachedOrPostStatus;
    }

    public void markRead() {
        changeStatus(PostStatus.READ, true, false);
    }

    /**
     * Does nothing while postId is 0. With invert, the current value is flipped, e.g. starred true
     * becomes an update to false. Otherwise an update is sent only when the wanted value differs,
     * so markRead on a post already read sends nothing.
     */
    public void changeStatus(PostStatus status, boolean hasStatus, boolean invert) {
        if (postId != 0) {
            if (invert) {
                boolean newStatus = !getStatus(status);
                AsyncTools.updateStatus(postId, status, newStatus);
            } else if (hasStatus != getStatus(status)) {
                AsyncTools.updateStatus(postId, status, hasStatus);
            }
        }
    }

    @Override
    public void onRecycle() {
        super.onRecycle();

        postId = 0;
        post = null;

        try {
            stopLoading();

            scrollToJavascript(0, 0);

            clearView();
        } catch (Exception e) {
            // ingored
        }
    }

    /**
     * Renders one pseudo URL on a pool thread. Its priority makes the pool treat it as a
     * low-priority task.
     */
    public class UrlLoader implements Comparable<ModernAsyncTask.HasPriority>, Runnable, ModernAsyncTask.HasPriority {

        private final String url;
        // The post shown when the load started; the browser may move on to another post meanwhile.
        private final long postId = PostBrowser.this.postId;
        private final Article post = PostBrowser.this.post;

        public UrlLoader(String url) {
            this.url = url;
        }

        public void process() throws IOException {
            // Mobilized content is shown first and then written to the cache.
            if ("file://article/web.html".equals(url)) {

                StringContainer content = TextSourceHelper.getMobilizedContent(postId, mobilizer);

                loadDataWithBaseURL(url, content.toString(), url);

                saveToCache(content);

            } else if ("file://article/rss.html".equals(url)) {

                // Reads the captured post's imagesCached without a null check. loadRss and loadWeb
                // only load these URLs while a post is set. The true flag here and false for
                // cached.html choose the RSS or cached variant in TextProcessor.
                loadDataWithBaseURL(url, TextProcessor.getContent(true, postId, post.imagesCached.sql).toString(), url);

            } else if ("file://article/cached.html".equals(url)) {

                loadDataWithBaseURL(url, TextProcessor.getContent(false, postId, post.imagesCached.sql).toString(), url);

            }
        }

        /**
         * Creates the post folder if needed and writes post.html. Only after the write succeeds is
         * the content marked as loaded. IO errors are only logged, and the stream is closed in
         * every case.
         */
        public void saveToCache(StringContainer content) {
            FileOutputStream fos = null;
            try {
                File postFolder = new File(StorageTools.getPostSdFolder(postId));
                if (!postFolder.exists()) {
                    postFolder.mkdirs();
                }

                File target = new File(postFolder, "post.html");
                fos = new FileOutputStream(target);

                StreamTools.write(content, fos);

                ValraZo.getNewSyncDao().updateContentLoaded(postId, LoadStatus.OK);
            } catch (IOException e) {
                if (Logs.enabled) Logs.d("PostBrowser", "Error saving to cache", e);
            } finally {
                StreamTools.close(fos);
            }
        }

        @Override
        public void run() {
            try {
                process();
            } catch (Exception e) {
                if (Logs.enabled) Logs.d("PostBrowser", "Error while loading content", e);

                try {
                    loadDataWithBaseURL(url, "<html><body><pre>" + ExceptionTools.getStacktrace(e) + "</pre></body></html>", url);
                } catch (Exception exclusion) {
                    // ingore
                }
            }
        }

        @Override
        public int compareTo(ModernAsyncTask.HasPriority hasPriority) {
            // A higher priority compares as greater. For example, -20 against 0 gives -1, and -20
            // against -20 gives 0.
            return getTaskPriority() > hasPriority.getTaskPriority()
                    ? 1
                    : (getTaskPriority() == hasPriority.getTaskPriority() ? 0 : -1);
        }

        @Override
        public int getTaskPriority() {
            // Fixed priority shared by every UrlLoader.
            return -20;
        }

    }

    @Override
    public boolean onUrlLoad(String url) {
        boolean doLoad = true;

        if (url != null) {
            if (!url.startsWith("javascript")) {
                notifyPageChanged();

                if (url.startsWith("file://article")) {
                    setProgress(0.1);

                    ModernAsyncTask.THREAD_POOL_EXECUTOR.execute(new UrlLoader(url));
                    doLoad = false;
                }
            }
        }

        return doLoad;
    }

    @Override
    public String toString() {
        return "PostBrowser#" + postId + "; url=" + getUrl();
    }

    @Override
    protected void onTapLeft() {
        // Taps on the left or right side go to each listener in registration order.
        for (PostBrowserListener listener : listeners) {
            listener.onTapLeft();
        }
    }

    @Override
    protected void onTapRight() {
        for (PostBrowserListener listener : listeners) {
            listener.onTapRight();
        }
    }

    /**
     * Callbacks for page, post and status changes, finished loads and side taps.
     */
    public interface PostBrowserListener {

        void onPageChanged(String url, Article post, PostBrowser browser);

        void onPostChanged(Article post, PostBrowser browser);

        void onPostStatusChanged(long postId, PostStatus status, boolean value, PostBrowser browser);

        void onPageLoaded(String url, PostBrowser browser);

        void onTapLeft();

        void onTapRight();

    }

    /**
     * Nothing is sent while no post is loaded. The three notify methods below follow the same
     * rule.
     */
    public void notifyPostStatusChanged(PostStatus status, boolean hasStatus) {
        if (post != null) {
            if (Logs.enabled) Logs.d("PostBrowser", "notifyPostStatusChanged " + post);

            for (PostBrowserListener listener : listeners) {
                listener.onPostStatusChanged(postId, status, hasStatus, this);
            }
        }
    }

    public void notifyPageChanged() {
        if (post != null) {
            if (Logs.enabled) Logs.d("PostBrowser", "notifyPageChanged " + getUrl() + "; post=" + post);

            for (PostBrowserListener listener : listeners) {
                listener.onPageChanged(getUrl(), post, this);
            }
        }
    }

    public void notifyPostChanged() {
        if (post != null) {
            if (Logs.enabled) Logs.d("PostBrowser", "notifyPostChanged " + post);

            for (PostBrowserListener listener : listeners) {
                listener.onPostChanged(post, this);
            }
        }
    }

    @Override
    public String getTitle() {
        // Uses the article title once a post is loaded.
        return post != null ? post.title : super.getTitle();
    }

    /**
     * Unlike the other notifications, this one is sent even when no post is loaded.
     */
    public void notifyPageLoaded(String url) {
        for (PostBrowserListener listener : listeners) {
            listener.onPageLoaded(url, this);
        }
    }

    /**
     * Listeners in the order they were added. They are only ever added, never removed.
     */
    private List<PostBrowserListener> listeners = new ArrayList<PostBrowserListener>();

    public void addListener(PostBrowserListener listener) {
        listeners.add(listener);
    }

}
