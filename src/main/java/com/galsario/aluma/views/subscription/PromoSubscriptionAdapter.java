/*
 * Turns a list of strings into a fixed list of feature labels and shows one text row per label.
 * setData copies the list, picks the labels, then refreshes the list. The row count comes from
 * features, not from data, so the rows always show the chosen labels.
 */
package com.galsario.aluma.views.subscription;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galsario.aluma.R;

import java.util.ArrayList;
import java.util.List;

public class PromoSubscriptionAdapter extends RecyclerView.Adapter<PromoSubscriptionAdapter.ViewHolder> {

    private List<String> data = new ArrayList<>();
    List<String> features = new ArrayList<>();

    /**
     * A null list is ignored and the current rows stay. A non-null list replaces data, rebuilds
     * features and redraws.
     */
    void setData(List<String> list) {
        if (list != null) {
            data.clear();
            data.addAll(list);
            getFeatureList();
            notifyDataSetChanged();
        }
    }

    void clearData() {
        data.clear();
        notifyDataSetChanged();
    }

    /**
     * The tiers are checked in order: "circle_of_7" first, then "circle_of_3", so a list holding
     * both gets the 7-entry set. Any other list gets the 3-entry basic set, and so does an empty
     * list. Each branch clears features before filling it, so the count is exactly 7, 5 or 3.
     */
    private void getFeatureList() {
        if (data.contains("circle_of_7")) {
            features.clear();
            features.add("24/7 Response Center");
            features.add("Emergency Dispatch");
            features.add("7 Emergency Circle Members");
            features.add("Circle Conference Call");
            features.add("Unlimited Walk With Me");
            features.add("Custom Alarm Tones");
            features.add("Free Device Upgrade Annually!");
        } else if (data.contains("circle_of_3")) {
            features.clear();
            features.add("24/7 Response Center");
            features.add("Emergency Dispatch");
            features.add("3 Emergency Circle Members");
            features.add("Circle Conference Call");
            features.add("Unlimited Walk With Me");
        } else {
            features.clear();
            features.add("24/7 Response Center");
            features.add("Emergency Dispatch");
            features.add("1 Emergency Circle Member");
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_promo_card, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bindData(position);
    }

    @Override
    public int getItemCount() {
        return features.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvPromoFeature;

        ViewHolder(View itemView) {
            super(itemView);
            tvPromoFeature = itemView.findViewById(R.id.tv_promo_feature);
        }

        void bindData(int position) {
            // position comes from getItemCount, so it always indexes within features.
            String feature = features.get(position);
            tvPromoFeature.setText(feature);
        }
    }
}
