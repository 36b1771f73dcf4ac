/*
 * Holds one menu row's title view and the separator view under it. The constructor keeps only the
 * root view, so both getters return null until their setters have been given the row's child
 * views.
 */
package com.vellevo.ggmobile.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A menu row: its title and the separator under it.
 */
public class MenuViewHolder extends RecyclerView.ViewHolder {

    private TextView titleView;
    private View menuListSeparator;

    public MenuViewHolder(View itemView) {
        super(itemView);
    }

    public TextView getTitleView() {
        return titleView;
    }

    public void setTitleView(TextView titleView) {
        this.titleView = titleView;
    }

    public View getMenuListSeparator() {
        return menuListSeparator;
    }

    public void setMenuListSeparator(View menuListSeparator) {
        this.menuListSeparator = menuListSeparator;
    }
}
