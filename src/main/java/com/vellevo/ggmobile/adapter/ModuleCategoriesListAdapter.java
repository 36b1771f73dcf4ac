/*
 * Shows module categories in a ListView mixed with section headers. Each entry's type serves both
 * as its row kind and as the ListView view type. Category rows read "name (count)" and can be
 * tapped. Header rows use their own layout and a mostly opaque white background, are disabled, and
 * getItem returns null for them. Entries are only ever appended, either in bulk or one at a time.
 */
package com.vellevo.ggmobile.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.module.ModuleCategory;
import com.vellevo.ggmobile.utils.When;

import java.util.ArrayList;
import java.util.List;

public class ModuleCategoriesListAdapter extends BaseAdapter implements ListAdapter {

    private List<ModuleCategory> dataSet =  new ArrayList<>();
    private final LayoutInflater inflater;

    public ModuleCategoriesListAdapter(FragmentActivity context) {
        super();
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        ModuleCategory item = dataSet.get(position);

        if(When.isNull(convertView)) {
            // ListView recycles views only within the same view type, so a reused convertView
            // already has the layout that matches this entry's type.
            if (item.getType() == ModuleCategory.ITEM) // Module
                convertView = inflater.inflate(R.layout.module_list_item, parent, false);
            else if (item.getType() == ModuleCategory.SECTION) // Module section
                convertView = inflater.inflate(R.layout.module_section_list_item, parent, false);

            holder = new ViewHolder();
            // Both layouts use the module_item id for their title, so one holder type serves both.
            holder.setTitleView((TextView) convertView.findViewById(R.id.module_item));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String title = item.getCategory();
        // For example, "Grammar" with 4 modules shows as "Grammar (4)", while header titles are
        // shown as they are.
        if (item.getType() == ModuleCategory.ITEM) // Module
            title += " ("+item.getModules().length+")";
        else if (item.getType() == ModuleCategory.SECTION) { // Module section
            convertView.setBackgroundColor(Color.WHITE);
            // An alpha of 230 out of 255 leaves the white about 90% opaque.
            convertView.getBackground().setAlpha(230);
        }
        holder.getTitleView().setText(title);

        return convertView;
    }

    // BaseAdapter
    @Override
    public boolean isEnabled(int position) {
        // Only category rows respond to taps; headers stay disabled.
        return getItemViewType(position) == ModuleCategory.ITEM;
    }
    @Override
    public Object getItem(int position) {
        // The row at this position, or null for a section header.
        return (getItemViewType(position) == ModuleCategory.ITEM ? dataSet.get(position) : null);
    }
    @Override
    public long getItemId(int position) {
        // All headers share the id 0.
        return (getItemViewType(position) == ModuleCategory.ITEM ? position : 0);
    }
    @Override
    public boolean areAllItemsEnabled() {
        // Otherwise, the header would be enabled by ListView...
        return false;
    }
    @Override
    public int getCount() {
        return dataSet.size();
    }

    // ListAdapter
    @Override
    public int getViewTypeCount() {
        // ListView requires getItemViewType to return a value from 0 to this count minus one, so
        // ITEM and SECTION must both fall in that range.
        return 2;
    }
    @Override
    public int getItemViewType(int position) {
        return dataSet.get(position).getType();
    }

    /**
     * Null is ignored. Otherwise the entries are added after the existing ones and the list
     * redraws.
     */
    public void addDataSet(List<ModuleCategory> datas) {
        if (When.notNull(datas)) {
            this.dataSet.addAll(datas);
            notifyDataSetChanged();
        }
    }

    /**
     * Builds an entry holding only a name and a type, such as a section header, and appends it.
     */
    public void addItem(String name, int type) {
        if (When.notNull(dataSet)) {
            ModuleCategory item = new ModuleCategory();
            item.setCategory(name);
            item.setType(type);
            dataSet.add(item);
            notifyDataSetChanged();
        }
    }

    private class ViewHolder {
        private TextView titleView;

        public TextView getTitleView() {
            return titleView;
        }

        public void setTitleView(TextView titleView) {
            this.titleView = titleView;
        }
    }
}
