/*
 * Row holder that keeps only the noResultsImage view, found once by ID.
 */
package com.weldanix.sweat;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

public class NoImageViewHolder extends RecyclerView.ViewHolder{
    ImageView noImageView;

    public NoImageViewHolder(View itemView) {
        super(itemView);

        noImageView = (ImageView) itemView.findViewById(R.id.noResultsImage);
    }
}
