/*
 * Adds one round close target to the window manager on create, and shows, hides or highlights it
 * in response to four broadcast actions. setHighlighted is the only place that sets its fill and
 * scale, and hiding also clears the highlight, so the next show starts plain. The window cannot
 * take focus or touches, so drags pass through to the player windows beneath it. onDestroy
 * unregisters the receiver and removes the view.
 */
package com.music.foryt3.helper;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import unnamed.AppUtils;

/**
 * The "drop here to close" target of the floating players: a round overlay at the bottom of the
 * screen. The players send show.delete.fl when a drag starts, move.to.fl / remove.to.fl when the
 * window reaches or leaves the bottom, and hidden.delete.fl when the drag ends; the player itself
 * closes when dropped there.
 */
public class ServiceFloating extends Service {

    private WindowManager windowManager;
    private TextView closeView;
    private GradientDrawable closeBackground;

    /**
     * Registered only at the end of onCreate, after closeView and closeBackground exist, because
     * every action uses them.
     */
    private final BroadcastReceiver dragReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action.music.ytfor.show.delete.fl".equals(action)) {
                closeView.setVisibility(View.VISIBLE);
            } else if ("action.music.ytfor.hidden.delete.fl".equals(action)) {
                setHighlighted(false);
                closeView.setVisibility(View.GONE);
            } else if ("action.music.ytfor.move.to.fl".equals(action)) {
                setHighlighted(true);
            } else if ("action.music.ytfor.remove.to.fl".equals(action)) {
                setHighlighted(false);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // 64 dp in pixels; for example, density 3.0 gives 192 px per side.
        int size = (int) (64 * getResources().getDisplayMetrics().density);
        closeBackground = new GradientDrawable();
        closeBackground.setShape(GradientDrawable.OVAL);
        closeView = new TextView(this);
        closeView.setText("X");
        closeView.setTextColor(Color.WHITE);
        closeView.setGravity(Gravity.CENTER);
        closeView.setBackground(closeBackground);
        // Sets the plain colour and scale before the first show, since the drawable has no colour
        // of its own yet.
        setHighlighted(false);
        closeView.setVisibility(View.GONE);

        // Not focusable and not touchable, so the target never takes input away from the player
        // being dragged.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size,
                AppUtils.overlayType(WindowManager.LayoutParams.TYPE_PHONE),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // Lifts the target by half its own size above the bottom edge; for example, a 192 px
        // target sits 96 px up.
        params.y = size / 2;
        windowManager.addView(closeView, params);

        IntentFilter filter = new IntentFilter();
        filter.addAction("action.music.ytfor.show.delete.fl");
        filter.addAction("action.music.ytfor.hidden.delete.fl");
        filter.addAction("action.music.ytfor.move.to.fl");
        filter.addAction("action.music.ytfor.remove.to.fl");
        AppUtils.registerAppReceiver(this, dragReceiver, filter);
    }

    private void setHighlighted(boolean highlighted) {
        // Red while a player is over the target, otherwise a translucent black; the 1.2 scale
        // enlarges it by a fifth at the same time.
        closeBackground.setColor(highlighted ? Color.RED : 0x99000000);
        closeView.setScaleX(highlighted ? 1.2f : 1f);
        closeView.setScaleY(highlighted ? 1.2f : 1f);
    }

    @Override
    public void onDestroy() {
        // Undoes both registrations made in onCreate.
        unregisterReceiver(dragReceiver);
        windowManager.removeView(closeView);
        super.onDestroy();
    }
}
