package com.vellevo.ggmobile.view.pager;

/**
 * A pager adapter that gives the icon shown for each page by IconPageIndicator.
 */
public interface IconPagerAdapter {

    /**
     * Drawable resource id of the icon for the page at index.
     */
    int getIconResId(int index);

    int getCount();
}
