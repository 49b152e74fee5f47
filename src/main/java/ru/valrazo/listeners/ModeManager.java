/*
 * Keeps a static online flag derived from the current sync mode and tells registered listeners
 * when the flag flips. Listeners are held through SoftReferences, so registering does not keep
 * them strongly reachable. init sets the flag without notifying anyone. checkAndNotify, which runs
 * on every broadcast this receiver gets, recomputes the flag and notifies listeners only on a
 * change, dropping references that have been cleared.
 */
package ru.valrazo.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ru.melvono.common.WiFiTools;
import ru.seldalin.browser.OnlineMode;
import ru.valrazo.ValraZo;
import ru.valrazo.Settings;

public class ModeManager extends BroadcastReceiver {
	private static boolean online;

	/**
	 * SoftReference keeps Object identity equality, so adding the same listener twice stores two
	 * entries, and both are notified.
	 */
	private final static Set<SoftReference<ModeListener>> listeners = new HashSet<SoftReference<ModeListener>>();

	public static void addModeListener(ModeListener listener) {
		listeners.add(new SoftReference<ModeListener>(listener));
	}

	/**
	 * Compares each referent by identity and removes every entry that points to the listener.
	 */
	public static void removeModeListener(ModeListener listener) {
		for (Iterator<SoftReference<ModeListener>> it = listeners.iterator(); it.hasNext(); )
			if (it.next().get() == listener)
				it.remove();
	}
	
	/**
	 * WIFI counts as available only while Wi-Fi is connected, ONLINE always counts as available,
	 * and any other mode gives false.
	 */
	public static boolean isNetworkAvailable(OnlineMode mode) {
        boolean result = false;

        switch (mode) {
            case WIFI:
                result = WiFiTools.isWifiConnected(ValraZo.getCtx());
                break;
            case ONLINE:
                result = true;
                break;

        }

        return result;
    }
	
	public static void init() {		
		// Sets the starting state silently, so listeners hear only changes that come after it.
		online = isNetworkAvailable(Settings.getSyncMode());
	}
	
	public static boolean isOnline() {
		return online;
	}
	
	public static void checkAndNotify() {
		// Keeps the old value before overwriting it, so checkModeAndNotify can compare the two
		// states.
		boolean oldOnline = online;
		online = isNetworkAvailable(Settings.getSyncMode());

        checkModeAndNotify(online, oldOnline, listeners);
    }

	
	/**
	 * oldOnline is the previous state. Listeners hear only real changes. Cleared
	 * references are collected first and removed after the loop, so the set is not changed while
	 * it is being iterated.
	 */
	private static void checkModeAndNotify(boolean newOnline, boolean oldOnline, Set<SoftReference<ModeListener>> listeners) {
		if (newOnline != oldOnline) {
            List<SoftReference<ModeListener>> toDel = new ArrayList<SoftReference<ModeListener>>();
            for (SoftReference<ModeListener> reference : listeners) {
                ModeListener listener = reference.get();
                if (listener != null) {
                    listener.onModeChange(newOnline);
                } else {
                    toDel.add(reference);
                }
            }
            for (SoftReference<ModeListener> aToDel : toDel) {
                ModeManager.listeners.remove(aToDel);
            }
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {	
		checkAndNotify();
	}

}
