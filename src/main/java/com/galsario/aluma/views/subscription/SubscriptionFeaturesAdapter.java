/*
 * Shows a list of plan feature strings, one row per string, each with an icon and a label. setData
 * copies the given strings, stores a plan color and refreshes the list. Each ViewHolder then picks
 * its look in bindData: the row whose text equals the free-device-upgrade string gets a star icon
 * and red text, and every other row gets a dot icon tinted with the plan color and dark gray text.
 */
package com.galsario.aluma.views.subscription;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.galsario.aluma.R;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class SubscriptionFeaturesAdapter extends RecyclerView.Adapter<SubscriptionFeaturesAdapter.ViewHolder> {

    /**
     * The adapter's own list of rows. setData and clearData change it in place, and setData copies
     * the caller's elements into it rather than keeping the caller's list.
     */
    private List<String> data = new ArrayList<>();
    /**
     * Parsed with Color.parseColor for every non-highlighted row, so it must hold a string that
     * method accepts, such as #RRGGBB.
     */
    private String planColor;

    void setData(List<String> data, String color) {
        // A null list is ignored, so the previous rows and color stay as they were.
        if (data == null) {
            return;
        }
        planColor=color;
        this.data.clear();
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Empties the rows but keeps planColor for the next setData.
     */
    void clearData() {
        data.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_features, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        viewHolder.bindData(i);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView ivSubscriptionIcon;
        TextView tvFeature;
        ConstraintLayout clFeatures;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivSubscriptionIcon = itemView.findViewById(R.id.iv_subscription_icon);
            tvFeature = itemView.findViewById(R.id.tv_feature);
            clFeatures = itemView.findViewById(R.id.cl_features);
        }

        void bindData(int i) {
            String currentData = data.get(i);
            Timber.d("DATA %s",data);
            clFeatures.setVisibility(View.VISIBLE);
            if (currentData.equals(itemView.getContext().getString(R.string.free_device_upgrade_annually))) {
                // A recycled holder may still carry the plan tint from an earlier row, so the tint
                // is cleared before the star is shown. The else branch sets the tint again for the
                // same reason.
                ivSubscriptionIcon.clearColorFilter();
                ivSubscriptionIcon.setImageDrawable(ivSubscriptionIcon.getContext().getDrawable(R.drawable.subcription_red_star_icon));
                tvFeature.setTextColor(tvFeature.getContext().getResources().getColor(R.color.red_base));

            } else {
                ivSubscriptionIcon.setColorFilter(Color.parseColor(planColor));
                ivSubscriptionIcon.setImageDrawable(ivSubscriptionIcon.getContext().getDrawable(R.drawable.subcription_red_dot_icon));
                tvFeature.setTextColor(tvFeature.getContext().getResources().getColor(R.color.gray_dark));

            }
            tvFeature.setText(currentData);
            ivSubscriptionIcon.setVisibility(View.VISIBLE);
            clFeatures.setVisibility(View.VISIBLE);
        }
    }
}
