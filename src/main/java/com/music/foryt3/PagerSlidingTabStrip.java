/*
 * Builds one TextView tab per adapter page inside a horizontal LinearLayout, and draws an
 * underline, a sliding indicator and dividers over that row. setViewPager must be called after the
 * pager has its adapter. It hooks a page-change listener that records position and offset for
 * onDraw and forwards every callback to the optional delegate, then creates the tabs. selectTab
 * marks one tab selected and scrolls it into view, and updateTabStyles reapplies layout, colour
 * and caps when a style setter changes. The drawing setters only store a value and invalidate,
 * because onDraw reads the fields on each pass.
 */
package com.music.foryt3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one per page title of a ViewPager's adapter. Tapping a tab shows its page; the
 * indicator under the tabs follows the pager as it scrolls. Heights and widths are in pixels.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * Holds the tab views in adapter order, so a child's index equals its page index; selectTab
     * and onDraw both rely on that.
     */
    private final LinearLayout tabsContainer;
    /**
     * One Paint is reused for every rectangle in onDraw, so its colour is set again before each
     * shape.
     */
    private final Paint paint = new Paint();
    private ViewPager pager;
    /**
     * Receives each pager callback after the strip has handled it; setOnPageChangeListener
     * replaces any earlier one.
     */
    private ViewPager.OnPageChangeListener delegateListener;

    /**
     * Page index and fraction toward the next page (0 up to but not including 1) that onDraw uses
     * to place the indicator.
     */
    private int currentPosition = 0;
    private float currentOffset = 0f;

    private boolean shouldExpand = false;
    private boolean allCaps = true;
    /**
     * These defaults are raw pixels and are not scaled by density, unlike the tab padding.
     */
    private int indicatorHeight = 8;
    private int underlineHeight = 2;
    private int dividerWidth = 1;
    private int indicatorColor = Color.WHITE;
    private int underlineColor = Color.WHITE;
    private int dividerColor = Color.WHITE;
    private int textColor = Color.WHITE;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stretches the container to the strip's width, so expanded tabs with weight 1 can share
        // the full width.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // Without this, onDraw would not run for this view, since a plain scroll view skips its
        // own drawing.
        setWillNotDraw(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager viewPager) {
        this.pager = viewPager;
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Invalidating on every scroll frame makes the indicator follow the finger; for
                // example, position 1 with offset 0.25 puts it a quarter of the way from tab 1
                // toward tab 2.
                currentPosition = position;
                currentOffset = positionOffset;
                invalidate();
                if (delegateListener != null) {
                    delegateListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
                if (delegateListener != null) {
                    delegateListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (delegateListener != null) {
                    delegateListener.onPageScrollStateChanged(state);
                }
            }
        });

        // Drops tabs from an earlier call so the row matches the adapter now set.
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // The adapter must already be set on the pager, since getCount is called on it directly.
        for (int i = 0; i < adapter.getCount(); i++) {
            // A final copy, so each click listener keeps its own tab's index.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            // 16 dp of side padding converted to pixels; for example, density 2.0 gives 32 px.
            int padding = (int) (16 * getResources().getDisplayMetrics().density);
            tab.setPadding(padding, 0, padding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            tabsContainer.addView(tab);
        }
        currentPosition = pager.getCurrentItem();
        currentOffset = 0f;
        // Styles are applied only after all tabs exist, because updateTabStyles touches only the
        // current children.
        updateTabStyles();
        selectTab(currentPosition);
    }

    private void selectTab(int position) {
        currentPosition = position;
        // Resetting the offset snaps the indicator fully under the chosen tab until the next
        // scroll callback.
        currentOffset = 0f;
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            tabsContainer.getChildAt(i).setSelected(i == position);
        }
        View tab = tabsContainer.getChildAt(position);
        // Null when the position has no child, for example with an empty adapter; then the strip
        // only redraws.
        if (tab != null) {
            // Scrolls until the tab's left edge is at the strip's left edge.
            smoothScrollTo(tab.getLeft(), 0);
        }
        invalidate();
    }

    private void updateTabStyles() {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            // Expanded tabs get width 0 and weight 1, so they split the width equally; otherwise
            // each tab is as wide as its text plus padding.
            tab.setLayoutParams(shouldExpand
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            tab.setTextColor(textColor);
            tab.setAllCaps(allCaps);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = tabsContainer.getChildCount();
        // Nothing is drawn before setViewPager has added tabs.
        if (count == 0) {
            return;
        }
        int height = getHeight();

        paint.setColor(underlineColor);
        // The underline spans the whole container, which can be wider than the visible strip when
        // the tabs scroll.
        canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, paint);

        View current = tabsContainer.getChildAt(currentPosition);
        float left = current.getLeft();
        float right = current.getRight();
        // Both edges move toward the next tab by the offset; for example, tab 0 at 0..100, tab 1
        // at 100..260 and offset 0.5 give 50..180. The last tab has no next tab, so this step is
        // skipped for it.
        if (currentOffset > 0f && currentPosition < count - 1) {
            View next = tabsContainer.getChildAt(currentPosition + 1);
            left += currentOffset * (next.getLeft() - left);
            right += currentOffset * (next.getRight() - right);
        }
        paint.setColor(indicatorColor);
        canvas.drawRect(left, height - indicatorHeight, right, height, paint);

        paint.setColor(dividerColor);
        // Dividers leave a quarter of the height free above and below; for example, a height of 48
        // draws them from 12 to 36.
        int inset = height / 4;
        // Draws count - 1 dividers, one at the right edge of every tab except the last.
        for (int i = 0; i < count - 1; i++) {
            int x = tabsContainer.getChildAt(i).getRight();
            canvas.drawRect(x, inset, x + dividerWidth, height - inset, paint);
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.delegateListener = listener;
    }

    public void setShouldExpand(boolean shouldExpand) {
        this.shouldExpand = shouldExpand;
        updateTabStyles();
    }

    public void setAllCaps(boolean allCaps) {
        this.allCaps = allCaps;
        updateTabStyles();
    }

    public void setIndicatorHeight(int indicatorHeightPx) {
        this.indicatorHeight = indicatorHeightPx;
        invalidate();
    }

    public void setUnderlineHeight(int underlineHeightPx) {
        this.underlineHeight = underlineHeightPx;
        invalidate();
    }

    public void setDividerWidth(int dividerWidthPx) {
        this.dividerWidth = dividerWidthPx;
        invalidate();
    }

    public void setIndicatorColor(int color) {
        this.indicatorColor = color;
        invalidate();
    }

    public void setUnderlineColor(int color) {
        this.underlineColor = color;
        invalidate();
    }

    public void setDividerColor(int color) {
        this.dividerColor = color;
        invalidate();
    }

    public void setTextColor(int color) {
        this.textColor = color;
        updateTabStyles();
    }

    public void setTextColorResource(int resId) {
        // Turns the resource id into a colour value before storing it, so the tabs are restyled
        // exactly as with setTextColor.
        setTextColor(getResources().getColor(resId));
    }
}
