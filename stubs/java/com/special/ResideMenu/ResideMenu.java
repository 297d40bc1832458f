// Stand-in for com.special.ResideMenu.ResideMenu, a third-party side-menu library this machine
// cannot have. Written from the app's calls (MainActivity, MainActivityFloating,
// MainActivityFloatingWebview); not the library's code.
package com.special.ResideMenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A slide-in menu. attachToActivity moves the activity's content into this view; opening shows the
 * item list on the left and shrinks the content to the right; a tap on the shrunk content closes
 * the menu.
 */
public class ResideMenu extends FrameLayout {

    public interface OnMenuListener {
        void openMenu();

        void closeMenu();
    }

    private final ScrollView menuScroll;
    private final LinearLayout itemList;
    private final View shadow;
    private View content;
    private OnMenuListener menuListener;
    private float scaleValue = 0.5f;
    private boolean shadowVisible = true;
    private boolean opened = false;

    public ResideMenu(Context context) {
        super(context);
        itemList = new LinearLayout(context);
        itemList.setOrientation(LinearLayout.VERTICAL);
        itemList.setGravity(Gravity.CENTER_VERTICAL);
        menuScroll = new ScrollView(context);
        menuScroll.setFillViewport(true);
        menuScroll.addView(itemList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        menuScroll.setVisibility(View.GONE);
        addView(menuScroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        shadow = new View(context);
        shadow.setBackgroundColor(0x66000000);
        shadow.setVisibility(View.GONE);
        addView(shadow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Attaches the menu to the activity: this view takes the place of the decor view's content. */
    public void attachToActivity(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        content = decor.getChildAt(0);
        decor.removeViewAt(0);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        decor.addView(this, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenuListener(OnMenuListener listener) {
        this.menuListener = listener;
    }

    public void setScaleValue(float scaleValue) {
        this.scaleValue = scaleValue;
    }

    public void setShadowVisible(boolean visible) {
        this.shadowVisible = visible;
        shadow.setVisibility(visible && opened ? View.VISIBLE : View.GONE);
    }

    /** The menu's background colour (a colour, not a resource id). */
    public void setBackground(int color) {
        setBackgroundColor(color);
    }

    /** Adds an item to the menu's list. Only the left side (0) is used by the app. */
    public void addMenuItem(ResideMenuItem item, int direction) {
        itemList.addView(item);
    }

    /** Opens the menu. */
    public void openMenu(int direction) {
        opened = true;
        menuScroll.setVisibility(View.VISIBLE);
        transform(content, scaleValue, 0);
        transform(shadow, scaleValue, getWidth() / 30f);
        shadow.setVisibility(shadowVisible ? View.VISIBLE : View.GONE);
        if (menuListener != null) {
            menuListener.openMenu();
        }
    }

    /** Closes the menu. */
    public void closeMenu() {
        opened = false;
        menuScroll.setVisibility(View.GONE);
        shadow.setVisibility(View.GONE);
        transform(content, 1f, 0);
        transform(shadow, 1f, 0);
        if (menuListener != null) {
            menuListener.closeMenu();
        }
    }

    /** Whether the menu is open. */
    public boolean isOpened() {
        return opened;
    }

    /** Clears the views that would not open the menu; the app never adds any, so there is none. */
    public void clearIgnoredViewList() {
    }

    private void transform(View view, float scale, float extraShift) {
        if (view == null) {
            return;
        }
        view.setPivotX(0);
        view.setPivotY(getHeight() / 2f);
        view.setScaleX(scale);
        view.setScaleY(scale);
        view.setTranslationX(scale < 1f ? getWidth() * 0.55f + extraShift : 0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (opened && content != null) {
            Rect contentRect = new Rect();
            content.getHitRect(contentRect);
            if (contentRect.contains((int) ev.getX(), (int) ev.getY())) {
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    closeMenu();
                }
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
