/*
 * Shows a list of Days entries as rows, each with a title and a check-box icon. getView inflates
 * or reuses a row, writes the day's text, and picks a checked or empty square from isActive. The
 * adapter keeps the list passed to its constructor rather than a copy, so counts and rows follow
 * that list's contents whenever the list view asks again.
 */
package com.vellevo.ggmobile.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.menu.Days;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.ArrayList;

/**
 * Custom layout adapter that lists reception days.
 */
public class ReceptionDaysAdapter extends BaseAdapter {

    /**
     * The inflater of this adapter's activity.
     */
    private LayoutInflater inflater = null;
    Activity context;
    ArrayList<Days> days;

    /**
     * Return reception days adapter.
     *
     * @param context Activity context
     * @param days    list of days
     */
    public ReceptionDaysAdapter(Activity context, ArrayList<Days> days) {
        this.context = context;
        this.days = days;
        // Obtained once from the activity and reused by every getView call.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return days.size();
    }

    @Override
    public Object getItem(int position) {
        return days.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows the list view hands back are reused, so inflating runs only for new rows. A new row
        // is inflated with no parent, so its root layout parameters are ignored. Every field below
        // is rewritten because a recycled row still shows its previous day.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.reception_days_list_item, null);
        TextView title = (TextView) convertView.findViewById(R.id.reception_day_title);
        ImageView checkView = (ImageView) convertView.findViewById(R.id.reception_day_check_image);

        Days day = days.get(position);
        title.setText(day.getDay());

        IconDrawable icon;
        // Inactive days get the empty square and active ones the checked square; both are tinted
        // and sized the same way below.
        if (!day.isActive()) {
            icon = new IconDrawable(context, FontAwesomeIcons.fa_square_o);
        } else {
            icon = new IconDrawable(context, FontAwesomeIcons.fa_check_square);
        }
        // A new 20dp drawable is built for each row, so no icon carries over from a recycled row.
        icon.colorRes(R.color.bg_intro).sizeDp(20);
        checkView.setImageDrawable(icon);
        return convertView;
    }
}
