/*
 * Shows subscription plans as list rows, each with a yearly and a monthly price panel, and turns a
 * tap on a panel into a callback carrying the matching store product. setData fills two lists: the
 * plan models that drive the rows, and the SkuDetails that are used only at click time to find the
 * product whose SKU equals the plan's monthly or yearly id. Each bind colours the row from the
 * plan's color string. For plans named neither premium nor base, it also shows a best-value label
 * and paints a drawn chevron background once the chevron view has been laid out.
 */
package com.galsario.aluma.views.subscription;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.galsario.aluma.R;
import com.galsario.aluma.models.Subscriptions;
import com.galsario.aluma.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionPlansAdapter extends RecyclerView.Adapter<SubscriptionPlansAdapter.ViewHolder> {

    /**
     * Plan rows in display order; getItemCount and bindData both read from this list by position.
     */
    private List<Subscriptions> data = new ArrayList<>();
    /**
     * Store products that are searched by SKU when a price panel is tapped; they are not tied to
     * row positions.
     */
    private List<SkuDetails> skuDetails = new ArrayList<>();
    private SubscriptionListener listener;

    SubscriptionPlansAdapter(SubscriptionListener listener) {
        this.listener = listener;
    }

    /**
     * Both lists are replaced together only when neither argument is null; if either is null the
     * call is ignored and the previous rows stay. Elements are added to the adapter's own lists,
     * so later additions to or removals from the caller's lists do not reach the adapter.
     */
    void setData(List<Subscriptions> list, List<SkuDetails> details) {
        if (list != null && details != null) {
            this.skuDetails.clear();
            this.data.clear();
            this.skuDetails.addAll(details);
            this.data.addAll(list);
            notifyDataSetChanged();
        }
    }

    /**
     * Empties the rows only; skuDetails keeps its entries until the next setData.
     */
    void clearData() {
        data.clear();
        notifyDataSetChanged();

    }

    @NonNull
    @Override
    public SubscriptionPlansAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SubscriptionPlansAdapter.ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_horizontal_buttons, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SubscriptionPlansAdapter.ViewHolder holder,
                                 int position) {
        holder.bindData(position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Receives the SkuDetails whose SKU matched the id of the tapped panel's plan.
     */
    interface SubscriptionListener{
        void onSubscriptionItemClicked(SkuDetails details);
    }

    class ViewHolder extends RecyclerView.ViewHolder{

        TextView tvPlanName;
        TextView tvSubscriptionPriceYearly;
        TextView tvSubscriptionPriceMonthly;
        TextView tvBestValue;
        ConstraintLayout clYearlyPrice;
        ConstraintLayout clMonthlyPrice;
        RelativeLayout rlChevron;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvPlanName = itemView.findViewById(R.id.tv_plan_name);
            tvSubscriptionPriceYearly = itemView.findViewById(R.id.tv_subscription_price_yearly);
            tvSubscriptionPriceMonthly = itemView.findViewById(R.id.tv_subscription_price_monthly);
            tvBestValue = itemView.findViewById(R.id.tv_best_value);
            clYearlyPrice = itemView.findViewById(R.id.cl_yearly_price);
            clMonthlyPrice = itemView.findViewById(R.id.cl_monthly_price);
            rlChevron = itemView.findViewById(R.id.rl_chevron);
        }

        /**
         * Reads the plan at position and sets the prices, name, colours and click listeners.
         * setOnClickListener replaces any earlier listener, so a reused holder reports taps for
         * the plan it was last bound to.
         */
        void bindData(int position ) {
            Subscriptions subscriptions = data.get(position);

            tvSubscriptionPriceYearly.setText(Tools.getSuperscriptedPrice(itemView.getContext(),
                    subscriptions.yearly_price, true));
            tvSubscriptionPriceMonthly.setText(
                    Tools.getSuperscriptedPrice(itemView.getContext(),
                            subscriptions.monthly_price,
                            false));

            if(!TextUtils.isEmpty(subscriptions.name)){
                // Example: "Premium Plus" gives index 7 and the label "Premium"; a name with no
                // space gives -1 and is shown whole.
                int index = subscriptions.name.indexOf(" ");

                // Show only the first word of the plan name
                tvPlanName.setText(index >= 0 ? subscriptions.name.substring(0, index) : subscriptions.name);
                // color must be a string that Color.parseColor accepts, such as "#1ABC9C";
                // otherwise it throws IllegalArgumentException and the bind fails.
                tvPlanName.setTextColor(Color.parseColor(subscriptions.color));
            }
            // Plan names are matched case-insensitively against localized strings, so "PREMIUM"
            // and "premium" take the same branch.
            if(subscriptions.name.equalsIgnoreCase(itemView.getContext().
                    getString(R.string.premium))){
                clYearlyPrice.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(subscriptions.color)));
                clMonthlyPrice.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(subscriptions.color)));
            } else if(subscriptions.name.equalsIgnoreCase(itemView.getContext().
                    getString(R.string.base))){
                clYearlyPrice.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(subscriptions.color)));
                clMonthlyPrice.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(subscriptions.color)));
            } else {
                // Any name other than the premium and base strings takes this branch.
                if(tvBestValue.getVisibility() != View.VISIBLE) {
                    tvBestValue.setVisibility(View.VISIBLE);
                }
                // The chevron's width and height are zero until layout, so drawing waits for the
                // first global layout pass after this bind.
                rlChevron.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // Gets called after measurement
                                rlChevron.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                // The listener has already removed itself, so this drawable is
                                // built once per registration rather than on every later layout
                                // pass.
                                Drawable arrowUp = new Drawable() {
                                    @Override
                                    public void draw(@NonNull Canvas canvas) {
                                        // A new Paint uses the default FILL style, so the path is
                                        // filled in the turquoise resource colour.
                                        Paint paint = new Paint();
                                        paint.setColor(rlChevron.getResources()
                                                .getColor(R.color.turquoise));
                                        Path path = new Path();
                                        // Traced for a 100×40 view: (0,0) down to (0,20), then to
                                        // the bottom-centre point (50,40), up to (100,20), to
                                        // (100,0), then closed along the top edge. This gives a
                                        // band whose lower edge comes to a point in the middle.
                                        path.moveTo(0, 0);
                                        path.lineTo(0, rlChevron.getHeight()/2f);
                                        path.lineTo(rlChevron.getWidth()/2f, rlChevron.getHeight());
                                        path.lineTo(rlChevron.getWidth(), rlChevron.getHeight()/2f);
                                        path.lineTo(rlChevron.getWidth(),0);
                                        path.close();
                                        canvas.drawPath(path, paint);
                                    }

                                    // Alpha and colour filters are ignored, so the chevron always
                                    // draws in its paint colour.
                                    @Override
                                    public void setAlpha(int alpha) {

                                    }

                                    @Override
                                    public void setColorFilter(@Nullable ColorFilter colorFilter) {

                                    }

                                    @Override
                                    public int getOpacity() {
                                        return 0;
                                    }
                                };
                                rlChevron.setBackground(arrowUp);
                            }
                        });
                // In this branch the name and best-value label use fixed white text, replacing the
                // plan colour set above.
                tvPlanName.setTextColor(ContextCompat.getColor(tvPlanName.getContext(), R.color.tw__composer_white));
                tvBestValue.setTextColor(ContextCompat.getColor(tvPlanName.getContext(),
                        R.color.tw__composer_white));
                clYearlyPrice.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(subscriptions.color)));
                clMonthlyPrice.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(subscriptions.color)));
            }

            // Scans every stored SkuDetails and calls back for each one whose SKU equals
            // id_monthly. No match gives no callback, and duplicates give several; id_monthly must
            // be non-null.
            clMonthlyPrice.setOnClickListener(view -> {
                if(listener != null) {
                    for (SkuDetails skuDetails1 : skuDetails) {
                        if(subscriptions.id_monthly.equals(skuDetails1.getSku())) {
                            listener.onSubscriptionItemClicked(skuDetails1);
                        }
                    }
                }
            });

            // Same search as the monthly panel, keyed on id_yearly.
            clYearlyPrice.setOnClickListener(view -> {
                if(listener != null) {
                    for (SkuDetails skuDetails1 : skuDetails) {
                        if(subscriptions.id_yearly.equals(skuDetails1.getSku())) {
                            listener.onSubscriptionItemClicked(skuDetails1);
                        }
                    }
                }
            });
        }
    }
}
