/*
 * Wraps one receiver that its owner registers and later unregisters through the context given at
 * construction. onReceive maps the reason extra "homekey" to onHomePressed and "recentapps" to
 * onRecentAppsPressed.
 */
package com.music.foryt3.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import unnamed.AppUtils;

/**
 * Reports the Home and Recent-apps keys to its listener. The system announces both with
 * ACTION_CLOSE_SYSTEM_DIALOGS and a "reason" extra.
 */
public class HardwareReceiver extends BroadcastReceiver {

    public interface HardwareEventListener {
        void onRecentAppsPressed();

        void onHomePressed();
    }

    private final Context context;
    private HardwareEventListener listener;

    public HardwareReceiver(Context context) {
        this.context = context;
    }

    public void setListener(HardwareEventListener listener) {
        this.listener = listener;
    }

    public void register() {
        AppUtils.registerAppReceiver(context, this, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    public void unregister() {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String reason = intent.getStringExtra("reason");
        // Broadcasts that arrive before a listener is set, or without a reason, are dropped; any
        // other reason is ignored.
        if (listener == null || reason == null) {
            return;
        }
        if (reason.equals("homekey")) {
            listener.onHomePressed();
        } else if (reason.equals("recentapps")) {
            listener.onRecentAppsPressed();
        }
    }
}
