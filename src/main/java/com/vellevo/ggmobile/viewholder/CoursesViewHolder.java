/*
 * Holds the name, description and image views of one course row. The constructor keeps only the
 * row's root view, so each getter returns null until its setter has been called.
 */
package com.vellevo.ggmobile.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A course row: the product's name, description and image.
 */
public class CoursesViewHolder extends RecyclerView.ViewHolder {

    private TextView productName;
    private TextView productDescription;
    private ImageView productImage;

    /**
     * Looks up no child views itself, so the setters must run before any getter is used.
     */
    public CoursesViewHolder(View itemView) {
        super(itemView);
    }

    public TextView getProductName() {
        return productName;
    }

    public void setProductName(TextView productName) {
        this.productName = productName;
    }

    public TextView getProductDescription() {
        return productDescription;
    }

    public void setProductDescription(TextView productDescription) {
        this.productDescription = productDescription;
    }

    public ImageView getProductImage() {
        return productImage;
    }

    public void setProductImage(ImageView productImage) {
        this.productImage = productImage;
    }
}
