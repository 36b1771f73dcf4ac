/*
 * setViewPager registers this view on the pager, builds one ImageView per page from the adapter's
 * icon ids and selects the current page's icon; after that onPageSelected moves the selection.
 * Each of the pager's three callbacks is passed on to the listener set with
 * setOnPageChangeListener, when there is one. The icons sit in a horizontal LinearLayout, the
 * scroll view's only child.
 */
package com.vellevo.ggmobile.view.pager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * A row with one icon per page of a ViewPager (the adapter must be an IconPagerAdapter); the
 * current page's icon is selected. Page changes are passed on to the listener set here.
 */
public class IconPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

    private final LinearLayout iconsLayout;
    private ViewPager.OnPageChangeListener listener;

    public IconPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        iconsLayout = new LinearLayout(context);
        // A HorizontalScrollView holds a single direct child, so the icons go into iconsLayout
        // rather than straight into this view.
        addView(iconsLayout, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        pager.addOnPageChangeListener(this);
        // The pager needs its adapter before this call, and that adapter must implement
        // IconPagerAdapter, since it is cast and read here.
        IconPagerAdapter adapter = (IconPagerAdapter) pager.getAdapter();
        // Cleared first so a second call rebuilds the row instead of appending to it.
        iconsLayout.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(adapter.getIconResId(i));
            iconsLayout.addView(icon);
        }
        // onPageSelected fires only on changes, so the starting page is selected here by hand.
        setCurrentItem(pager.getCurrentItem());
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    private void setCurrentItem(int item) {
        // setSelected lets a state-list icon show its selected look; a position outside the row
        // leaves every icon unselected.
        for (int i = 0; i < iconsLayout.getChildCount(); i++)
            iconsLayout.getChildAt(i).setSelected(i == item);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The listener is optional; without one these callbacks do nothing here.
        if (listener != null)
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        setCurrentItem(position);
        if (listener != null)
            listener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null)
            listener.onPageScrollStateChanged(state);
    }
}
