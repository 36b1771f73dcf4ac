/*
 * Drives a RecyclerView of module categories, each titled with its name and its module count. The
 * adapter itself is the click listener for every row. On a click it maps the tapped view back to
 * its layout position and passes the matching category to the fragment's onItemClick.
 */
package com.vellevo.ggmobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.fragment.ModuleCategoriesListFragment;
import com.vellevo.ggmobile.module.ModuleCategory;
import com.vellevo.ggmobile.viewholder.MenuViewHolder;

import java.util.List;

public class GrammarAndVocabularyAdapter extends RecyclerView.Adapter<MenuViewHolder> implements View.OnClickListener {

    private List<ModuleCategory> items;
    private final LayoutInflater inflater;
    /**
     * Needed by onClick to turn the clicked row view into a position.
     */
    private RecyclerView mRecyclerView;
    private ModuleCategoriesListFragment moduleCategoriesListFragment;

    /**
     * Only swaps the list reference; no change notification is sent from here.
     */
    public void setItems(List<ModuleCategory> items) { this.items = items; }

    public GrammarAndVocabularyAdapter(Context context, List<ModuleCategory> items, RecyclerView mRecyclerView, ModuleCategoriesListFragment moduleCategoriesListFragment) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.mRecyclerView = mRecyclerView;
        this.moduleCategoriesListFragment = moduleCategoriesListFragment;
    }

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.g_and_v_item, parent, false);

        // This one adapter instance handles clicks for all rows, so no per-bind listener is
        // needed.
        view.setOnClickListener(this);

        MenuViewHolder vh = new MenuViewHolder(view);
        vh.setTitleView((TextView) view.findViewById(R.id.category_name));
        vh.setMenuListSeparator(view.findViewById(R.id.divider));

        return vh;
    }

    @Override
    public void onBindViewHolder(MenuViewHolder holder, final int position) {
        ModuleCategory item = items.get(position);
        // For example, a category named Verbs with 3 modules shows "Verbs (3)".
        String title = item.getCategory() + " (" + item.getModules().length + ")";

        holder.getTitleView().setText(title);

        if (position == getItemCount() - 1) {//to not display the separator on the last item
            holder.getMenuListSeparator().setVisibility(View.GONE);
        } else {
            // A recycled holder may have been the last row before, so the separator must be shown
            // again here.
            holder.getMenuListSeparator().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields an empty list view instead of an exception.
        return items == null ? 0 : items.size();
    }

    @Override
    public void onClick(View v) {
        // The child's layout position is used directly as an index into items.
        ModuleCategory category = items.get(mRecyclerView.getChildLayoutPosition(v));
        moduleCategoriesListFragment.onItemClick(category);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
