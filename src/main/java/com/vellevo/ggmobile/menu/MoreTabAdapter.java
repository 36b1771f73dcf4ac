/*
 * Shows a list of MoreTabListItems as RecyclerView rows and sends clicks back to the hosting
 * activity. Each row's title comes from its string resource, with overrides that depend on
 * VellevoConfig and Utils.isMemorable and on icon glyphs drawn in an asset font. The adapter
 * itself is the click listener for every row: it maps the clicked view to a position through the
 * RecyclerView given to the constructor and passes that item's action to MainActivity. The context
 * must therefore be a MainActivity, and the RecyclerView must be the one showing this adapter.
 */
package com.vellevo.ggmobile.menu;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vellevo.ggmobile.VellevoConfig;
import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.activity.MainActivity;
import com.vellevo.ggmobile.utils.Utils;
import com.vellevo.ggmobile.viewholder.MenuViewHolder;

import java.util.ArrayList;

public class MoreTabAdapter extends RecyclerView.Adapter<MenuViewHolder> implements View.OnClickListener {

    private Context context;

    private final LayoutInflater inflater;

    private ArrayList<MoreTabListItems> tabItems;

    private RecyclerView mRecyclerView;

    private VellevoConfig config;

    private Typeface font;

    /**
     * The icon font and VellevoConfig are loaded once here and reused on every bind.
     */
    public MoreTabAdapter(Context context, ArrayList<MoreTabListItems> tabItems, RecyclerView recyclerView) {
        this.context = context;
        font = Typeface.createFromAsset(context.getAssets(), "fonts/fontawesome-webfont.ttf");
        inflater = LayoutInflater.from(context);
        this.tabItems = tabItems;
        mRecyclerView = recyclerView;
        config = new VellevoConfig(context);
    }

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View itemView = inflater.inflate(R.layout.sliding_menu_list_item, parent, false);
        // One listener instance serves all rows, so onClick must recover the row from the view's
        // layout position.
        itemView.setOnClickListener(this);
        MenuViewHolder menuViewHolder = new MenuViewHolder(itemView);
        menuViewHolder.setTitleView((TextView) itemView.findViewById(com.vellevo.ggmobile.R.id.menu_item_text));
        menuViewHolder.setMenuListSeparator(itemView.findViewById(R.id.menu_list_separator));
        return menuViewHolder;
    }

    @Override
    public void onBindViewHolder(MenuViewHolder holder, int position) {
        MoreTabListItems item = tabItems.get(position);
        String title = context.getString(item.getTitleResId());
        // Checks run in order: a non-empty configured dessert name replaces the desserts title;
        // recommend gets a gift icon unless isMemorable; shop becomes the fixed text "Abonnement"
        // when isMemorable and otherwise gets an external-link icon.
        if (!config.getConf().getDessertMenuName().equals("") && item.getTitleResId() == R.string.desserts) //replace dessert name
            holder.getTitleView().setText(config.getConf().getDessertMenuName());
        else if (item.getTitleResId() == R.string.recommend_title){ //add gift icon
            if (Utils.isMemorable())
                holder.getTitleView().setText(title);
            else
                holder.getTitleView().setText(Utils.buildStringWithIcon(title, context.getString(R.string.icon_gift), context, font));
        } else if (item.getTitleResId() == R.string.shop){//replace shop menu by "subscription" for memorable or add external link
            if (Utils.isMemorable()) holder.getTitleView().setText("Abonnement");
            else
                holder.getTitleView().setText(Utils.buildStringWithIcon(title, context.getString(R.string.icon_external_link), context, font));
        } else holder.getTitleView().setText(title);

        // The separator is hidden on the last row only. Recycled holders are set back to visible,
        // so a reused last-row holder shows it again on another row.
        if (position == getItemCount() - 1)
            holder.getMenuListSeparator().setVisibility(View.GONE);
        else
            holder.getMenuListSeparator().setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return tabItems.size();
    }

    @Override
    public void onClick(View view) {
        // The position comes from the layout, not from the holder, and it indexes tabItems
        // directly, so the list must not change without the adapter being notified.
        int itemPosition = mRecyclerView.getChildLayoutPosition(view);
        MoreTabListItems item = tabItems.get(itemPosition);

        // CONTACT_US opens the feedback dialog directly instead of going through
        // onMenuItemSelected.
        if (MoreTabAction.CONTACT_US == item.getAction())
            ((MainActivity) context).showFeedbackDialog();
        else  ((MainActivity) context).onMenuItemSelected(item.getAction());
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes whenever the list order changes.
        return position;
    }
}
