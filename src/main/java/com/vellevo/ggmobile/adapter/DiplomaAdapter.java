/*
 * Feeds a ListView with one row per certificate from an array given at construction. Each row
 * shows a description and begin and end dates, each date after a localized label. Its button
 * passes the certificate's PDF URL and a localized title to the owning fragment's goTo. Row views
 * are inflated once and then reused through a holder kept on the view's tag, so the binding code
 * runs again on every scroll.
 */
package com.vellevo.ggmobile.adapter;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.api.json.CertificateJson;
import com.vellevo.ggmobile.fragment.PortfolioAndDiplomaFragment;
import com.vellevo.ggmobile.utils.When;

public class DiplomaAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * Set only by the constructor. The count, the items and the click targets all index into this
     * array, so it must not be null.
     */
    private CertificateJson[] dataSet;
    private FragmentActivity activity;

    private PortfolioAndDiplomaFragment portfolioAndDiplomaFragment;

    public DiplomaAdapter(FragmentActivity context, CertificateJson[] dataSet, PortfolioAndDiplomaFragment portfolioAndDiplomaFragment) {
        inflater = LayoutInflater.from(context);
        this.activity = context;
        this.dataSet = dataSet;
        this.portfolioAndDiplomaFragment = portfolioAndDiplomaFragment;
    }

    @Override
    public int getCount() {
        return dataSet.length;
    }

    @Override
    public Object getItem(int position) {
        return dataSet[position];
    }

    @Override
    public long getItemId(int position) {
        // The row index also serves as its id.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // ListView passes null when it has no recycled row. The layout is then inflated against
        // the parent without being attached, and the child views are cached in a holder on the tag
        // so later rebinds skip findViewById.
        if(When.isNull(convertView)) {
            convertView = inflater.inflate(R.layout.diploma_item, parent, false);

            holder = new ViewHolder();
            holder.setDiplomaDescription((TextView) convertView.findViewById(R.id.diploma_description));
            holder.setDiplomaBeginDate((TextView) convertView.findViewById(R.id.diploma_begin_date));
            holder.setDiplomaEndDate((TextView) convertView.findViewById(R.id.diploma_end_date));
            holder.setDiplomaButton((Button) convertView.findViewById(R.id.diploma_button));

            convertView.setTag(holder);
        } else {
            // A reused row carries the holder set in the branch above, since every view this
            // adapter returns is created there.
            holder = (ViewHolder) convertView.getTag();
        }

        Resources resources = activity.getResources();

        holder.getDiplomaDescription().setText(dataSet[position].getDescription());
        // Label and value are joined directly, so any space between them must come from the string
        // resource.
        holder.getDiplomaBeginDate().setText(resources.getString(R.string.diploma_begin_date) + dataSet[position].getBeginDate());
        holder.getDiplomaEndDate().setText(resources.getString(R.string.diploma_end_date) + dataSet[position].getEndDate());

        // A new listener replaces the old one on each bind. It captures this call's position, so a
        // recycled row opens the certificate it now shows, not the one it showed before.
        holder.getDiplomaButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                portfolioAndDiplomaFragment.goTo(dataSet[position].getPdfUrl(), activity.getString(R.string.diploma_title));
            }
        });

        return convertView;
    }

    /**
     * Caches the four child views of one row.
     */
    private class ViewHolder {

        private TextView diplomaDescription;
        private TextView diplomaBeginDate;
        private TextView diplomaEndDate;
        private Button diplomaButton;

        public TextView getDiplomaDescription() {
            return diplomaDescription;
        }

        public void setDiplomaDescription(TextView diplomaDescription) {
            this.diplomaDescription = diplomaDescription;
        }

        public TextView getDiplomaBeginDate() {
            return diplomaBeginDate;
        }

        public void setDiplomaBeginDate(TextView diplomaBeginDate) {
            this.diplomaBeginDate = diplomaBeginDate;
        }

        public TextView getDiplomaEndDate() {
            return diplomaEndDate;
        }

        public void setDiplomaEndDate(TextView diplomaEndDate) {
            this.diplomaEndDate = diplomaEndDate;
        }

        public Button getDiplomaButton() {
            return diplomaButton;
        }

        public void setDiplomaButton(Button diplomaButton) {
            this.diplomaButton = diplomaButton;
        }
    }
}
