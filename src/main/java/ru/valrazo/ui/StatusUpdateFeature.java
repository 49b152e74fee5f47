/*
 * While its host is resumed, runs a single-thread scheduler that every 100 seconds, starting 100
 * seconds after resume, starts a SaveStatusesTask for the host's account if the app is online and
 * StatusCache.map holds entries. Pausing shuts the scheduler down and drops it, and the next
 * resume creates a new one.
 */
package ru.valrazo.ui;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.melvono.common.features.Feature;
import ru.valrazo.listeners.ModeManager;
import ru.valrazo.model.StatusCache;
import ru.valrazo.sync.newtasks.SaveStatusesTask;

public class StatusUpdateFeature extends Feature {
    public interface StatusUpdateHost {
        long getAccountId();
    }

    private final StatusUpdateHost host;

    public StatusUpdateFeature(StatusUpdateHost host) {
        this.host = host;
    }

    @Override
    public void onResume() {
        super.onResume();
        executor = new ScheduledThreadPoolExecutor(1);
        executor.scheduleAtFixedRate(saveStatuses, 100, 100, TimeUnit.SECONDS);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

    private ScheduledThreadPoolExecutor executor;

    private final Runnable saveStatuses = new Runnable() {
        @Override
        public void run() {
            if (ModeManager.isOnline() && StatusCache.map.size() > 0) {
                // The task receives this feature's scheduler as its executor.
                SaveStatusesTask t = new SaveStatusesTask(executor, host.getAccountId(), null, true, false, null, null);
                t.execute();
            }
        }
    };
}
