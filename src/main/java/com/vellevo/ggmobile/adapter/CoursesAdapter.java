/*
 * Lists products as rows showing name, description and an icon looked up by product family, and
 * decides for each row what a tap does. Rows for products the user neither owns nor has as
 * current, and every row when nobody is logged in, switch the current product in settings and open
 * WelcomeActivity. Other rows switch the current product, keep the old one as previous, and call
 * the ResetBridge so the host can react.
 */
package com.vellevo.ggmobile.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vellevo.ggmobile.VellevoSettings;
import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.activity.WelcomeActivity;
import com.vellevo.ggmobile.api.json.ConfigJson;
import com.vellevo.ggmobile.utils.When;
import com.vellevo.ggmobile.viewholder.CoursesViewHolder;

import java.util.ArrayList;

public class CoursesAdapter extends RecyclerView.Adapter<CoursesViewHolder> {

    /**
     * Notified after the current product has been switched to an owned one.
     */
    public interface ResetBridge {
        void onBridgeCalled();
    }

    /**
     * Kept as given, without copying; getItemCount and binding read it directly.
     */
    public ArrayList<ConfigJson> mDataset;
    private boolean isLoggedIn;
    private Context context;
    private VellevoSettings settings;
    private ResetBridge bridge;

    public CoursesAdapter(final ArrayList<ConfigJson> products, final VellevoSettings settings, final ResetBridge bridge) {
        this.bridge = bridge;
        mDataset = products;
        this.settings = settings;
    }

    @Override
    public CoursesViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // context and isLoggedIn are set when a holder is created and used by later binds and
        // taps. A login change is therefore only picked up once a new holder is created.
        context = parent.getContext();
        final View view = LayoutInflater.from(context).inflate(R.layout.courses_list_item, parent, false);
        // A stored login or a valid session from settings both count as logged in.
        isLoggedIn = When.notNull(settings.getLogin()) || settings.getIsValid();

        final CoursesViewHolder viewHolder = new CoursesViewHolder(view);
        viewHolder.setProductDescription((TextView) view.findViewById(R.id.product_description));
        viewHolder.setProductName((TextView) view.findViewById(R.id.product_name));
        viewHolder.setProductImage((ImageView) view.findViewById(R.id.product_image));

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final CoursesViewHolder holder, final int position) {
        final ConfigJson product = mDataset.get(position);
        holder.getProductName().setText(product.getAppName());
        holder.getProductDescription().setText(product.getAppDescription());

        final String imageName = "ic_" + product.getProductFamily();
        // The drawable is looked up by name, for example family 3 gives "ic_3". A family with no
        // matching drawable gives id 0, and the row shows no image.
        final int resID = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
        holder.getProductImage().setImageDrawable(resID != 0 ? context.getResources().getDrawable(resID) : null);

        View.OnClickListener listener;

        // && binds tighter than ||, so this reads (not owned and not current) or not logged in.
        // For example, a logged-in user tapping the current product, owned or not, opens it
        // directly, while a visitor always gets the welcome screen.
        if (!product.getIsOwned() && product.getProductFamily() != settings.getCurrentProduct() || !isLoggedIn) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    viewProduct(product.getProductFamily());
                }
            };
        } else {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    openProduct(product.getProductFamily());
                }
            };
        }
        holder.itemView.setOnClickListener(listener);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public long getItemId(final int position) {
        return 0;
    }

    /**
     * Only a logged-in user has the current product saved as previous before the switch; a
     * visitor's previous product is left as it was. WelcomeActivity reads the new product in
     * onCreate.
     */
    private void viewProduct(final int family) {
        if (isLoggedIn) {
            settings.setPreviousProduct(settings.getCurrentProduct());
        }
        settings.setCurrentProduct(family);
        final Intent intent = new Intent(context, WelcomeActivity.class);
        context.startActivity(intent);
    }

    /**
     * The previous product is saved before the switch, and the bridge is told afterwards so its
     * listener sees the new current product.
     */
    private void openProduct(final int family) {
        settings.setPreviousProduct(settings.getCurrentProduct());
        settings.setCurrentProduct(family);
        bridge.onBridgeCalled();
    }
}
