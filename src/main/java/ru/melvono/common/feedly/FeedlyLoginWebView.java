/*
 * WebView that runs an OAuth authorization-code login and reports the outcome through
 * LoginListener. init enables JavaScript, installs a client that watches page starts for the
 * redirect to localhost, and loads the authorization page. The listener must be set before that
 * redirect arrives.
 */
package ru.melvono.common.feedly;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

public class FeedlyLoginWebView extends WebView {

    private LoginListener listener;
    /**
     * Set after the first matching redirect, so the listener is called at most once per view.
     */
    private boolean listenerUsed = false;

    public FeedlyLoginWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public FeedlyLoginWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);

        WebViewClient client = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                if (listenerUsed)
                    return;


                // The redirect is recognised by its localhost prefix plus the state value sent in
                // the request.
                if (url != null && url.contains("state=login") && url.startsWith("http://localhost")) {

                    int i = url.indexOf('?');
                    String[] args = url.substring(i + 1).split("&");
                    Map<String, String> result = new HashMap<String, String>();

                    for (String arg : args) {
                        int j = arg.indexOf('=');
                        result.put(arg.substring(0, j), arg.substring(j + 1));
                    }

                    // Without a code parameter the error parameter is passed on, which is null
                    // when it is absent too.
                    if (result.containsKey("code"))
                        listener.onSuccess(result.get("code"));
                    else
                        listener.onError(result.get("error"));

                    listenerUsed = true;
                }
            }
        };
        setWebViewClient(client);

        /**
         * Load page
         */
        loadUrl("https://cloud.feedly.com/v3/auth/auth?response_type=code&client_id=YOUR_CLIENT_ID&redirect_uri=http://localhost&scope=https://cloud.feedly.com/subscriptions&state=login");
    }

    public interface LoginListener {

        void onSuccess(String code);

        void onError(String error);

    }
}
