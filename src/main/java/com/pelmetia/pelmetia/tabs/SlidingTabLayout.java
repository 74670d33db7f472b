/*
 * Builds one tab per adapter page inside an inner LinearLayout that also draws the selection bar.
 * setCustomTabView and setDistributeEvenly must be called before setViewPager, because that method
 * uses their values to inflate and size the tabs. setViewPager registers an internal listener that
 * moves the bar when a page is selected and forwards every pager event to the caller's listener.
 * The bar jumps to its new position on selection; it does not follow the swipe.
 */
package com.pelmetia.pelmetia.tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one per page of a ViewPager, with a bar under the selected one. Each tab is
 * inflated from a custom layout and shows its page's title; tapping it selects the page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final TabStrip mTabStrip;
    private int mTabViewLayoutId;
    private int mTabViewTextViewId;
    private boolean mDistributeEvenly;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill-viewport stretches the strip to the full width when the tabs are narrower than the
        // view, which even distribution needs.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabView(int layoutResId, int textViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    /**
     * Only the first colour is used; calling with no colours throws.
     */
    public void setSelectedIndicatorColors(int... colors) {
        mTabStrip.mPaint.setColor(colors[0]);
        mTabStrip.invalidate();
    }

    /**
     * The listener gets the pager's page events.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // It is read on each event, so it can be set before or after setViewPager.
        mViewPagerPageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        // Clearing first means that a second call rebuilds the tabs instead of adding to them.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(new InternalViewPagerListener());

        // The pager must already have its adapter; otherwise getCount is called on null.
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing mTabStrip as the parent without attaching gives the view LinearLayout
            // parameters, which the cast below relies on.
            View tabView = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip, false);
            ((TextView) tabView.findViewById(mTabViewTextViewId)).setText(adapter.getPageTitle(i));
            if (mDistributeEvenly) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                // Width 0 with weight 1 gives every tab an equal share of the strip.
                lp.width = 0;
                lp.weight = 1;
            }
            // A final copy of the loop index lets each click listener capture its own page.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            mTabStrip.addView(tabView);
        }
        // Set without an explicit redraw; the strip's next draw, after layout, places the bar.
        mTabStrip.mSelectedPosition = viewPager.getCurrentItem();
    }

    public int getNumTabs() {
        return mTabStrip.getChildCount();
    }

    public View getTabView(int position) {
        return mTabStrip.getChildAt(position);
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // The strip must be redrawn so that the bar moves under the new tab.
            mTabStrip.mSelectedPosition = position;
            mTabStrip.invalidate();
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    /**
     * Holds the tabs and draws the bar under the selected one.
     */
    private static class TabStrip extends LinearLayout {
        final Paint mPaint = new Paint();
        final int mThickness;
        int mSelectedPosition;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default, so without this the bar would never appear.
            setWillNotDraw(false);
            // 3 dp in pixels: at density 2.0 this is 6 px.
            mThickness = (int) (3 * getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // getChildAt returns null for an index with no tab, such as before any tabs are added,
            // and then no bar is drawn.
            View selected = getChildAt(mSelectedPosition);
            if (selected != null) {
                canvas.drawRect(selected.getLeft(), getHeight() - mThickness, selected.getRight(), getHeight(), mPaint);
            }
        }
    }
}
