/*
 * Answers DISCOVER requests by announcing the built-in plugins. Each register method sends one
 * DISCOVERED intent, whose extras DiscoveredBroadcastReceiver reads back into a Plugin with the
 * same keys. Because the registry is a sorted set, the order of these calls does not affect list
 * order.
 */
package ru.valrazo.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.valrazo.ValraZo;
import ru.valrazo.R;

/** BroadcastReceiver for {@code ru.valrazo.plugins.DISCOVER} action. */
public final class PluginsBroadcastReceiver  extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String pkg = intent.getStringExtra("package");
        // Only requests whose "package" extra equals this app's package name, as set by
        // Plugins.discover, are answered; a missing extra is null and fails the check.
        if (ValraZo.getCtx().getPackageName().equals(pkg)) {
            registerCopyText(context);
            registerShareText(context);
            registerFacebook(context);
            registerBacklight(context);
            registerRotationLock(context);
        }
    }

    /**
     * Label and icon are resource ids in this package, later read with getIntExtra and resolved
     * against that package's resources.
     */
    public static void registerCopyText(final Context context) {
        final Intent intent = new Intent("ru.valrazo.plugins.DISCOVERED");
        intent.putExtra("pkg", context.getPackageName());
        intent.putExtra("id", "copy_text");
        intent.putExtra("label", R.string.plugin_copy_text_label);
        intent.putExtra("icon", R.drawable.plugin_copy_text);
        intent.putExtra("enabledByDefault", true);
        intent.putExtra("activity", "ru.valrazo.plugins.copy.CopyTextActivity");
        intent.putExtra("text", true);
        // This second enabledByDefault replaces the earlier true, so copy text starts disabled
        // unless the user saved a choice.
        intent.putExtra("enabledByDefault", false);
        context.sendBroadcast(intent);
    }

    /**
     * No notify or create extras are sent, so those Plugin fields end up null.
     */
    public static void registerShareText(final Context context) {
        final Intent intent = new Intent("ru.valrazo.plugins.DISCOVERED");
        intent.putExtra("pkg", context.getPackageName());
        intent.putExtra("id", "share_text");
        intent.putExtra("label", R.string.plugin_share_text_label);
        intent.putExtra("icon", R.drawable.plugin_share);
        intent.putExtra("activity", "ru.valrazo.plugins.share.ShareTextActivity");
        intent.putExtra("text", true);
        intent.putExtra("enabledByDefault", false);
        context.sendBroadcast(intent);
    }

    public static void registerBacklight(final Context context) {
        final Intent intent = new Intent("ru.valrazo.plugins.DISCOVERED");
        intent.putExtra("pkg", context.getPackageName());
        intent.putExtra("id", "backlight");
        intent.putExtra("label", R.string.plugin_backlight_label);
        intent.putExtra("icon", R.drawable.plugin_backlight);
        intent.putExtra("activity", "ru.valrazo.plugins.backlight.BacklightActivity");
        // This action string becomes Plugin.create for the backlight plugin.
        intent.putExtra("create", "ru.valrazo.plugins.backlight.CREATE");
        intent.putExtra("text", false);
        intent.putExtra("enabledByDefault", true);
        context.sendBroadcast(intent);
    }

    /**
     * Rotation lock starts disabled by default.
     */
    public static void registerRotationLock(final Context context) {
        final Intent intent = new Intent("ru.valrazo.plugins.DISCOVERED");
        intent.putExtra("pkg", context.getPackageName());
        intent.putExtra("id", "rotlock");
        intent.putExtra("label", R.string.plugin_rotlock_label);
        intent.putExtra("icon", R.drawable.plugin_rotlock);
        intent.putExtra("activity", "ru.valrazo.plugins.rotlock.RotationLockActivity");
        intent.putExtra("create", "ru.valrazo.plugins.rotlock.CREATE");
        intent.putExtra("text", false);
        intent.putExtra("enabledByDefault", false);
        context.sendBroadcast(intent);
    }

    /**
     * No "text" extra is sent, so needText reads as the getBooleanExtra default of false; notify
     * supplies the Plugin.notify action.
     */
    public static void registerFacebook(final Context context) {
        final Intent intent = new Intent("ru.valrazo.plugins.DISCOVERED");
        intent.putExtra("pkg", context.getPackageName());
        intent.putExtra("id", "facebook");
        intent.putExtra("label", R.string.plugin_facebook_label);
        intent.putExtra("icon", R.drawable.plugin_facebook);
        intent.putExtra("activity", "ru.valrazo.plugins.facebook.FacebookShareActivity");
        intent.putExtra("notify", "ru.valrazo.plugins.facebook.NOTIFY");
        intent.putExtra("enabledByDefault", true);
        context.sendBroadcast(intent);
    }
}
