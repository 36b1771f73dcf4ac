/*
 * Lists the modules of one chosen category in a ListView by title. The adapter has no data until
 * setDataSet receives a non-null category, which replaces the whole array. A category with no
 * modules is shown as a single disabled row carrying the localized "no modules" text. Only rows of
 * type 0 can be tapped.
 */
package com.vellevo.ggmobile.adapter;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.api.json.ModulesJson;
import com.vellevo.ggmobile.module.ModuleCategory;
import com.vellevo.ggmobile.utils.When;

public class ModuleListAdapter extends BaseAdapter {

    private ModulesJson[] dataSet;
    private final LayoutInflater inflater;
    /**
     * Read once from resources when the adapter is built.
     */
    private final String noModules;

    public ModuleListAdapter(FragmentActivity context) {
        super();
        inflater = LayoutInflater.from(context);
        Resources resources = context.getResources();
        noModules = resources.getString(R.string.no_modules);
    }

    @Override
    public int getCount() {
        // dataSet stays null until setDataSet gets a non-null category, so that call has to come
        // before the list asks for a count.
        return dataSet.length;
    }

    @Override
    public Object getItem(int position) {
        return dataSet[position];
    }

    /**
     * Lets callers read a title by position without casting the result of getItem.
     */
    public String getDataTitle(int position) {
        return dataSet[position].getTitle();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override public int getItemViewType(int position) {
        return dataSet[position].getType();
    }

    @Override public boolean isEnabled(int position) {
        // Type 0 marks a tappable module; any other type, such as the placeholder's 1, is
        // disabled.
        return getItemViewType(position) == 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = new ViewHolder();

        if(When.isNull(convertView)) {
            convertView = inflater.inflate(R.layout.module_list_item, parent, false);

            holder.setTitleView((TextView) convertView.findViewById(R.id.module_item));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.getTitleView().setText(dataSet[position].getTitle());

        return convertView;
    }

    public void setDataSet(ModuleCategory category) {
        if (When.notNull(category)) {
            // The array is replaced rather than appended to. An empty module array becomes a
            // one-row array, so the list still shows the message instead of going blank.
            if (category.getModules().length == 0)
                dataSet = new ModulesJson[] { new ModulesJson(noModules, 1) }; // set item to header so it's not clickable
            else
                dataSet = category.getModules();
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
