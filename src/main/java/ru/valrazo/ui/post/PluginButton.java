/*
 * Shows one plugin as a button in the post menu and keeps its label text in sync with that plugin.
 * The constructor loads the icon and label from the plugin's own package and sends its `create`
 * broadcast. `onPostChanged` records the current post and asks the plugin for fresh text. The
 * plugin's reply arrives through `pluginReceiver`, which checks the reply's post and plugin ids
 * before showing the text. A click opens the plugin's activity for the current post, first
 * fetching the page HTML when the plugin needs it.
 */
package ru.valrazo.ui.post;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import ru.seldalin.browser.MyWebView;
import ru.valrazo.R;
import ru.valrazo.model.Article;
import ru.valrazo.plugins.Plugin;
import ru.valrazo.ui.AppActivity;

public final class PluginButton extends TextImageButton implements View.OnClickListener {
    public final Plugin plugin;

    private final PostFragment fragment;

    private Article currentPost;
    private final boolean register;

    /**
     * Listens for the "ru.valrazo.plugins.COMPLETED" action. Plugins answer through it with a
     * "text" extra that becomes the button's caption.
     */
    private final BroadcastReceiver pluginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // проверяем, что ответ именно нам
            long postId = intent.getLongExtra("postId", 0);
            // A postId of 0 (or no extra) matches whatever post is shown, so a plugin can update
            // the caption without naming a post. Any other id must equal the current post's id, or
            // the reply is for an earlier post and is dropped.
            if ((currentPost != null && postId == currentPost.id) || postId == 0) {
                String pkg = intent.getStringExtra("pkg");
                String id = intent.getStringExtra("id");
                // Every plugin button gets the same broadcast, so both id and package must match
                // this plugin.
                if (plugin.id.equals(id) && plugin.pkg.equals(pkg)) {
                    setImageText(intent.getStringExtra("text"));
                }
            }
        }
    };

    public PluginButton(Context context, PostFragment fragment, Plugin plugin, boolean register) {
        super(context);
        this.plugin = plugin;
        this.fragment = fragment;

        // Icon and label are resource ids inside the plugin's package, so they must be read from
        // that package's Resources, not from this app's.
        try {
            // получаем данные для отображения информации в меню
            Resources res = context.getPackageManager().getResourcesForApplication(plugin.pkg);
            setImageDrawable(res.getDrawable(plugin.icon));
            setText(res.getString(plugin.label));
        } catch (PackageManager.NameNotFoundException e) {
            // If the plugin package is no longer installed, construction fails with an unchecked
            // exception.
            throw new RuntimeException(e);
        }

        // посылаем плагину, что приложение активировано.
        if (plugin.create != null) {
            getContext().sendBroadcast(new Intent(plugin.create));
        }

        // With `register` true, the receiver is bound here for the button's whole life and the
        // owner must call `unregister`. With it false, the receiver follows window attach and
        // detach instead.
        this.register = register;
        if (register) {
            register();
        }

        setOnClickListener(this);
    }

    @Override
    protected void init(AttributeSet attrs, int defStyle) {
        super.init(attrs, defStyle);
        text.setTextColor(Color.WHITE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!register) { // связываемся только если нет слушателя
            register();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!register) {
            unregister();
        }
    }

    /**
     * производит регистрацию приемника.
     */
    public void register() {
        // A plugin with neither a `create` nor a `notify` action never replies, so no receiver is
        // bound. `unregister` checks the same condition, so the two calls stay paired.
        if ((plugin.create != null || plugin.notify != null))
            getContext().registerReceiver(pluginReceiver, new IntentFilter("ru.valrazo.plugins.COMPLETED"));
    }

    /**
     * производит отмену регистрации приемника.
     */
    public void unregister() {
        if ((plugin.create != null || plugin.notify != null))
            getContext().unregisterReceiver(pluginReceiver);
    }

    /**
     * производит обновление состояния кнопки
     * @param post посылаемый пост
     */
    public void onPostChanged(Article post) {
        currentPost = post;
        // Sends the post id and link to the plugin and shows "..." until the plugin's reply
        // reaches `pluginReceiver`.
        if (plugin.notify != null) {
            Intent i = new Intent(plugin.notify);
            i.putExtra("postId", post.id);
            i.putExtra("link", post.link);
            getContext().sendBroadcast(i);
            setImageText("...");
        }
    }

    // получение страницы и отсыл ее плагину
    @Override
    public void onClick(View view) {
        // Assumes the button lives in an `AppActivity`; the cast happens before the try, so it is
        // not caught there.
        final AppActivity ctx = (AppActivity) getContext();
        // Any failure from here on, such as no current post yet or a missing plugin activity, is
        // logged and shown as the plugin error toast.
        try {
            final Intent intent = new Intent();
            intent.setClassName(plugin.pkg, plugin.activity);
            intent.putExtra("link", currentPost.link);
            intent.putExtra("title", currentPost.title);
            intent.putExtra("rotation", ctx.getCurrentRotation());
            // When the plugin needs the text, the launch waits for the browser's HTML to be
            // delivered asynchronously. If there is no browser, nothing is launched.
            if (plugin.needText) {
                PostBrowser b = fragment.getBrowser();
                if (b != null) b.getHtmlContent(new MyWebView.HtmlListener() {
                    @Override
                    public void onReady(String html) {
                        intent.putExtra("text", html);
                        ctx.startActivity(intent);

                        if (ctx instanceof PostActivity)
                            ((PostActivity) ctx).hideMenu();
                    }
                });
            } else {
                ctx.startActivity(intent);

                if (ctx instanceof PostActivity)
                    ((PostActivity) ctx).hideMenu();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(ctx, R.string.plugin_error, Toast.LENGTH_LONG).show();
        }
    }
}
