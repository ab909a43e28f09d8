/*
 * Shows one card per subscription plan, with yearly and monthly price buttons and a nested list of
 * that plan's features. setData stores the plan list and the store's SkuDetails side by side.
 * Binding picks a feature list and tint colour from the plan name. A tap on a price looks up the
 * SkuDetails whose SKU matches the plan's yearly or monthly id and passes it to the
 * SubscriptionListener. The three feature lists and the nested adapter are fields of the outer
 * adapter, shared by every row and refreshed each time a row is set up or bound.
 */
package com.galsario.aluma.views.subscription;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.galsario.aluma.KatanaApp;
import com.galsario.aluma.R;
import com.galsario.aluma.models.Subscriptions;
import com.galsario.aluma.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionDetailsAdapter extends RecyclerView.Adapter<SubscriptionDetailsAdapter.ViewHolder> {

    /**
     * Plans in display order; getItemCount and bindData index it by position.
     */
    private List<Subscriptions> data = new ArrayList<>();
    /**
     * Searched on each price tap; matching is by exact SKU string, not by position.
     */
    private List<SkuDetails> skuDetails = new ArrayList<>();
    /**
     * Receives the SkuDetails for a tapped price. Taps are ignored while it is null.
     */
    private SubscriptionListener listener;
    private List<String> premierFeatures = new ArrayList<>();
    private List<String> premiumFeatures = new ArrayList<>();
    private List<String> basicFeatures = new ArrayList<>();
    /**
     * Holds the most recently created nested adapter, which belongs to whichever row was set up
     * last.
     */
    private SubscriptionFeaturesAdapter adapter;

    interface SubscriptionListener {
        void onSubscriptionItemClicked(SkuDetails detail);
    }

    SubscriptionDetailsAdapter(SubscriptionListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing if either list is null. Otherwise it replaces both lists together and rebinds
     * every card.
     */
    void setData(List<Subscriptions> list, List<SkuDetails> skuDetailsList) {
        if (list != null && skuDetailsList != null) {
            skuDetails.clear();
            data.clear();
            skuDetails.addAll(skuDetailsList);
            data.addAll(list);
            notifyDataSetChanged();
        }
    }

    /**
     * Removes the cards but keeps skuDetails; a later setData replaces that list anyway.
     */
    void clearData() {
        data.clear();
        notifyDataSetChanged();
    }

    /**
     * Clearing before adding keeps the three lists at their fixed contents across repeated calls.
     * Each call also builds a new feature adapter and attaches it with a fresh
     * LinearLayoutManager.
     */
    private void setUpRecyclerView(RecyclerView recyclerView) {

        premierFeatures.clear();
        premierFeatures.add("All Premium Features");
        premierFeatures.add("7 Emergency Circle Members");
        premierFeatures.add("Custom Alert Tones");
        premierFeatures.add("Free Device Upgrade Annually!");

        premiumFeatures.clear();
        premiumFeatures.add("All Basic Features");
        premiumFeatures.add("3 Emergency Circle Members");
        premiumFeatures.add("Circle Conference Call");
        premiumFeatures.add("Unlimited Walk With Me");

        basicFeatures.clear();
        basicFeatures.add("24/7 Response Center");
        basicFeatures.add("Emergency Dispatch");
        basicFeatures.add("1 Emergency Circle Member");

        adapter = new SubscriptionFeaturesAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(KatanaApp.getContext()));
        recyclerView.setAdapter(adapter);
    }

    @Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_subscription_details_card, parent, false));
    }

    @Override public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bindData(position);
    }

    @Override public int getItemCount() {
        return data.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout clYearlyPrice;
        ConstraintLayout clMonthlyPrice;
        TextView tvSubscriptionTitle;
        TextView tvSubscriptionPriceYearly;
        TextView tvSubscriptionTypeYearly;
        TextView tvSubscriptionTypeMonthly;
        TextView tvSubscriptionPriceMonthly;
        RecyclerView rvFeatures;

        ViewHolder(View itemView) {
            super(itemView);
            clYearlyPrice = itemView.findViewById(R.id.cl_yearly_price);
            clMonthlyPrice = itemView.findViewById(R.id.cl_monthly_price);
            tvSubscriptionTitle = itemView.findViewById(R.id.tv_subscription_title);
            tvSubscriptionPriceYearly = itemView.findViewById(R.id.tv_subscription_price_yearly);
            tvSubscriptionTypeYearly = itemView.findViewById(R.id.tv_subscription_type_yearly);
            tvSubscriptionPriceMonthly = itemView.findViewById(R.id.tv_subscription_price_monthly);
            tvSubscriptionTypeMonthly = itemView.findViewById(R.id.tv_subscription_type_monthly);
            rvFeatures = itemView.findViewById(R.id.rv_features);
            setUpRecyclerView(rvFeatures);
        }

        void bindData(int position) {
            // Re-running setup here makes the shared adapter field refer to this row's nested
            // adapter before adapter.setData below. Without it, a recycled row could fill the
            // adapter that belongs to another row.
            setUpRecyclerView(rvFeatures);
            Subscriptions subscriptions = data.get(position);
            tvSubscriptionPriceYearly.setText(Tools.getSuperscriptedPrice(itemView.getContext(), subscriptions.yearly_price, true));
            tvSubscriptionPriceMonthly.setText(Tools.getSuperscriptedPrice(itemView.getContext(), subscriptions.monthly_price, false));
            // A null or empty name leaves the title text unchanged.
            if (!TextUtils.isEmpty(subscriptions.name)) {
                tvSubscriptionTitle.setText(String.format("%s Subscription", subscriptions.name));
            }

            // The premium_plus_sub_activity match is checked first, then basic, and anything else
            // gets the premium list. Each branch tints both price areas with Color.parseColor of
            // the plan colour, which throws IllegalArgumentException on a string it cannot parse.
            if (subscriptions.name.contains(itemView.getContext().getString(R.string.premium_plus_sub_activity))) {
                clYearlyPrice.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(subscriptions.color)));
                clMonthlyPrice.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(subscriptions.color)));
                adapter.setData(premierFeatures, subscriptions.color);
            } else if (subscriptions.name.contains(itemView.getContext().getString(R.string.basic))) {
                clYearlyPrice.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(subscriptions.color)));
                clMonthlyPrice.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(subscriptions.color)));
                adapter.setData(basicFeatures, subscriptions.color);
            } else {
                clYearlyPrice.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(subscriptions.color)));
                clMonthlyPrice.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(subscriptions.color)));
                adapter.setData(premiumFeatures, subscriptions.color);
            }


            // The lambda captures this position's plan, and binding again replaces it. Every
            // SkuDetails whose SKU equals id_monthly is passed on, so duplicates notify more than
            // once and no match does nothing.
            clMonthlyPrice.setOnClickListener(view -> {
                if (listener != null) {
                    for (SkuDetails details : skuDetails) {
                        if (subscriptions.id_monthly.equals(details.getSku())) {
                            listener.onSubscriptionItemClicked(details);
                        }
                    }
                }
            });

            // Same lookup, matched against id_yearly.
            clYearlyPrice.setOnClickListener(view -> {
                if (listener != null) {
                    for (SkuDetails details : skuDetails) {
                        if (subscriptions.id_yearly.equals(details.getSku())) {
                            listener.onSubscriptionItemClicked(details);
                        }
                    }
                }
            });
        }
    }
}
