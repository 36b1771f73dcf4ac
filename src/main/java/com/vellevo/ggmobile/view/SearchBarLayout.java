package com.vellevo.ggmobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Side index of a long module list: one letter per starting letter of its titles; a tap on a
 * letter scrolls the list to the first module with that letter.
 */
public class SearchBarLayout extends LinearLayout {

    private SearchBar<?> searchBar;
    private ListView moduleList;

    public SearchBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAttachedSearchBar(SearchBar<?> searchBar) {
        this.searchBar = searchBar;
    }

    public void setModuleToScroll(ListView moduleList) {
        this.moduleList = moduleList;
    }

    /**
     * Needs the search bar and list set first; each call rebuilds the letters from the current
     * titles.
     */
    public void setClickListeners() {
        removeAllViews();
        for (final char letter : searchBar.getLetters()) {
            TextView letterView = new TextView(getContext());
            letterView.setText(String.valueOf(letter));
            letterView.setGravity(Gravity.CENTER);
            letterView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is looked up at tap time, so it follows the list's current
                    // order.
                    moduleList.setSelection(searchBar.getPositionForLetter(letter));
                }
            });
            // Zero height with weight 1 splits the height equally among the letters.
            addView(letterView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
    }
}
