package ru.valrazo.services;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import java.util.HashSet;
import java.util.Set;

import ru.valrazo.ValraZo;

public final class ValraZoService extends Service {
    private static final Set<Object> runningTasks = new HashSet<Object>();

    /**
     * Starts the service while any task is running and stops it when the last one finishes.
     *
     * @param task         the task
     * @param running      if the task started or finished
     * @param notification notification
     */
    public static void setRunning(Object task, boolean running, Notification notification) {
        if (running) {
            // The service is started only when the set goes from empty to non-empty. Adding the
            // same task twice keeps one entry.
            final boolean wasEmpty = runningTasks.size() == 0;
            runningTasks.add(task);
            if (wasEmpty) {
                // The first notification goes with the start too, since the broadcast below comes
                // before onCreate has registered the receiver.
                ValraZo.getCtx().startService(new Intent(ValraZo.getCtx(), ValraZoService.class).putExtra("notification", notification));
            }
            // Every start sends the notification on to the service, which goes into the foreground
            // with it.
            ValraZo.getCtx().sendBroadcast(new Intent(
                    "ru.valrazo.beta.prefix.SERVICE").putExtra("notification", notification));
        } else {
            // Removing an unknown task does nothing. The service stops only once the set is empty.
            runningTasks.remove(task);
            if (runningTasks.size() == 0) {
                ValraZo.getCtx().stopService(new Intent(ValraZo.getCtx(), ValraZoService.class));
            }
        }
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final Notification notification = intent != null ? intent.getParcelableExtra("notification") : null;
        if (notification != null) startForeground(5000, notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver is registered for exactly as long as this service instance lives.
        registerReceiver(receiver, new IntentFilter("ru.valrazo.beta.prefix.SERVICE"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final Notification notification = intent.getParcelableExtra("notification");
            // The fixed id 5000 makes each new notification replace the previous foreground one.
            startForeground(5000, notification);
        }
    };
}
