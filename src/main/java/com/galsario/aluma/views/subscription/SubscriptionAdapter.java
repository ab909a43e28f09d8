/*
 * Fills a RecyclerView with a fixed table of subscription features, one row per feature, with
 * check marks in three tier columns. setData or setDataStripe rebuilds the shared data list from
 * hard-coded entries and triggers a full rebind. Each ViewHolder then reads its row from that list
 * in bindData. A feature's feature_available list picks its columns: 0 is the basic column, 1
 * premium and 2 premier. The isFromStripe flag, set by setDataStripe, is read during binding to
 * switch fonts, tint colours and the member-count text.
 */
package com.galsario.aluma.views.subscription;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galsario.aluma.R;
import com.galsario.aluma.models.SubscriptionFeatures;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SubscriptionAdapter extends RecyclerView.Adapter<SubscriptionAdapter.ViewHolder> {

    /**
     * Backing list read by getItemCount and by every ViewHolder.bindData. It is emptied and
     * refilled in place, never reassigned, so a position always indexes the current contents.
     */
    private List<SubscriptionFeatures> data = new ArrayList<>();
    /**
     * Only ever set to true, by setDataStripe. bindData reads it for every row, so it affects all
     * rows bound after that call.
     */
    private boolean isFromStripe = false;

    /**
     * Clearing first keeps repeated calls from duplicating rows, and notifyDataSetChanged makes
     * the list rebind against the new contents.
     */
    void setData() {
        data.clear();
        addFeatures();
        notifyDataSetChanged();
    }

    /**
     * The flag is set before notifyDataSetChanged so the rebind it triggers already sees the
     * Stripe styling.
     */
    void setDataStripe(){
        isFromStripe = true;
        data.clear();
        addStripeFeatures();
        notifyDataSetChanged();
    }

    /**
     * After this, getItemCount returns 0 and no rows are shown.
     */
    void clearData() {
        data.clear();
        notifyDataSetChanged();
    }

    /**
     * Seven rows in display order; the number lists name the columns that get a mark. For example,
     * Arrays.asList(1,2) on Unlimited Walk With Me leaves the basic column blank and marks premium
     * and premier, while singletonList(2) marks premier only.
     */
    private void addFeatures() {
        data.add(new SubscriptionFeatures("24/7 Response Center", Arrays.asList(0,1,2)));
        data.add(new SubscriptionFeatures("Emergency Dispatch", Arrays.asList(0,1,2)));
        data.add(new SubscriptionFeatures("Emergency Circle Members", Arrays.asList(0,1,2)));
        data.add(new SubscriptionFeatures("Unlimited Walk With Me", Arrays.asList(1,2)));
        data.add(new SubscriptionFeatures("Circle Conference Call", Arrays.asList(1,2)));
        data.add(new SubscriptionFeatures("Custom Alert Tones", Collections.singletonList(2)));
        data.add(new SubscriptionFeatures("FREE Device Upgrade Annually!", Collections.singletonList(2)));
    }

    /**
     * Same seven features, each available only in column 1, so bindData shows just the premium
     * column for every row.
     */
    private void addStripeFeatures() {
        data.add(new SubscriptionFeatures("24/7 Response Center", Collections.singletonList(1)));
        data.add(new SubscriptionFeatures("Emergency Dispatch", Collections.singletonList(1)));
        data.add(new SubscriptionFeatures("Emergency Circle Members", Collections.singletonList(1)));
        data.add(new SubscriptionFeatures("Unlimited Walk With Me", Collections.singletonList(1)));
        data.add(new SubscriptionFeatures("Circle Conference Call", Collections.singletonList(1)));
        data.add(new SubscriptionFeatures("Custom Alarm Tones", Collections.singletonList(1)));
        data.add(new SubscriptionFeatures("FREE Device Upgrade Annually!", Collections.singletonList(1)));
    }

    /**
     * Every row uses the same layout; viewType is not consulted.
     */
    @Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_subscription_card, parent, false));
    }

    /**
     * The holder looks its row up in data by this position.
     */
    @Override public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bindData(position);
    }

    @Override public int getItemCount() {
        return data.size();
    }

    /**
     * Holds the views of one row. Because RecyclerView reuses holders, bindData sets the
     * visibility of each check mark and count view on every branch, so nothing from a previous row
     * carries over.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvSubscriptionFeatureName;
        TextView numberOfUsersBasic;
        TextView numberOfUsersPremium;
        TextView numberOfUsersPremier;
        ImageView ivBaseCheckmark;
        ImageView ivPremiumCheckmark;
        ImageView ivPremierCheckmark;
        /**
         * Background of the premier check mark as inflated, captured before any binding. Middle
         * rows restore it after a recycled holder has had a rounded background set.
         */
        private Drawable defaultPremierBackground;

        ViewHolder(View itemView) {
            super(itemView);
            tvSubscriptionFeatureName = itemView.findViewById(R.id.tv_subscription_feature_name);
            ivBaseCheckmark = itemView.findViewById(R.id.iv_base_checkmark);
            ivPremiumCheckmark = itemView.findViewById(R.id.iv_premium_checkmark);
            ivPremierCheckmark = itemView.findViewById(R.id.iv_premier_checkmark);
            defaultPremierBackground = ivPremierCheckmark.getBackground();
            numberOfUsersBasic = itemView.findViewById(R.id.tv_number_of_users_basic);
            numberOfUsersPremium = itemView.findViewById(R.id.tv_number_of_users_premium);
            numberOfUsersPremier = itemView.findViewById(R.id.tv_number_of_users_premier);
        }

        void bindData(int position) {
            // Position comes from onBindViewHolder, so it lies within 0 to data.size() - 1 for the
            // current list.
            SubscriptionFeatures features = data.get(position);
//            setting the features and their fonts
            if (features.name.contains(itemView.getContext().getString(R.string.free_device)) || isFromStripe) {
                // Rows whose name contains the free_device string, and every row when isFromStripe
                // is set, use gotham_medium; all others fall through to gotham_book below.
                tvSubscriptionFeatureName.setText(features.name);
                tvSubscriptionFeatureName.setTypeface(ResourcesCompat.getFont(tvSubscriptionFeatureName.getContext(), R.font.gotham_medium));
            } else {
                tvSubscriptionFeatureName.setText(features.name);
                tvSubscriptionFeatureName.setTypeface(ResourcesCompat.getFont(tvSubscriptionFeatureName.getContext(), R.font.gotham_book));
            }

//            show the checks in the proper place depending on what feature is available
            if (features.feature_available.contains(0)) {
                // In the emergency circle row the basic column shows the count view instead of a
                // check. Other rows that list 0 show the check and hide the count.
                if (features.name.contains(itemView.getContext().getString(R.string.emergency_circle))) {
                    ivBaseCheckmark.setVisibility(View.INVISIBLE);
                    numberOfUsersBasic.setVisibility(View.VISIBLE);
                } else {
                    ivBaseCheckmark.setVisibility(View.VISIBLE);
                    numberOfUsersBasic.setVisibility(View.INVISIBLE);
                }
            } else {
                // Both views are hidden explicitly so a recycled holder does not keep a previous
                // row's check.
                ivBaseCheckmark.setVisibility(View.INVISIBLE);
                numberOfUsersBasic.setVisibility(View.INVISIBLE);
            }

            // In the premium column, isFromStripe chooses turquoise_sub over premier_sub, and the
            // tint is set even where the check is hidden. For example, the Stripe emergency circle
            // row hides the check, colours the count turquoise and sets its text to
            // R.string.seven.
            if (features.feature_available.contains(1)) {
//                the premium check is present when explicitly stated
                if (features.name.contains(itemView.getContext().getString(R.string.emergency_circle))) {
                    ivPremiumCheckmark.setVisibility(View.INVISIBLE);
                    if (isFromStripe){
                        ivPremiumCheckmark.setColorFilter(ContextCompat.getColor(ivPremiumCheckmark.getContext(), R.color.turquoise_sub));
                        numberOfUsersPremium.setTextColor(ContextCompat.getColor(ivPremiumCheckmark.getContext(), R.color.turquoise_sub));
                        numberOfUsersPremium.setText(R.string.seven);
                    } else {
                        ivPremiumCheckmark.setColorFilter(ContextCompat.getColor(ivPremiumCheckmark.getContext(), R.color.premier_sub));
                    }
                    numberOfUsersPremium.setVisibility(View.VISIBLE);
                } else {
                    ivPremiumCheckmark.setVisibility(View.VISIBLE);
                    if (isFromStripe){
                        ivPremiumCheckmark.setColorFilter(ContextCompat.getColor(ivPremiumCheckmark.getContext(), R.color.turquoise_sub));
                    } else {
                        ivPremiumCheckmark.setColorFilter(ContextCompat.getColor(ivPremiumCheckmark.getContext(), R.color.premier_sub));
                    }
                    numberOfUsersPremium.setVisibility(View.INVISIBLE);
                }
            } else {
                // Column 1 absent: both premium views are hidden.
                ivPremiumCheckmark.setVisibility(View.INVISIBLE);
                numberOfUsersPremium.setVisibility(View.INVISIBLE);
            }

            if (features.feature_available.contains(2)) {
//                the first and last rows get rounded backgrounds on the premier column
                if (features.name.contains(itemView.getContext().getString(R.string.emergency_circle))) {
                    ivPremierCheckmark.setVisibility(View.INVISIBLE);
                    numberOfUsersPremier.setVisibility(View.VISIBLE);
                } else if (features.name.contains(itemView.getContext().getString(R.string._24_7))) {
                    ivPremierCheckmark.setVisibility(View.VISIBLE);
                    ivPremierCheckmark.setBackground(ContextCompat.getDrawable(ivPremierCheckmark.getContext(), R.drawable.bg_top_rounded));
                    ivPremierCheckmark.setColorFilter(ContextCompat.getColor(ivPremierCheckmark.getContext(), R.color.turquoise_sub));
                    numberOfUsersPremier.setVisibility(View.INVISIBLE);
                } else if (features.name.contains(itemView.getContext().getString(R.string.free_device))) {
                    ivPremierCheckmark.setVisibility(View.VISIBLE);
                    ivPremierCheckmark.setBackground(ContextCompat.getDrawable(ivPremierCheckmark.getContext(), R.drawable.bg_bottom_rounded));
                    ivPremierCheckmark.setColorFilter(ContextCompat.getColor(ivPremierCheckmark.getContext(), R.color.turquoise_sub));
                    numberOfUsersPremier.setVisibility(View.INVISIBLE);
                } else {
                    ivPremierCheckmark.setVisibility(View.VISIBLE);
                    // Restores the captured background so a holder that last showed a first or
                    // last row loses its rounded shape.
                    ivPremierCheckmark.setBackground(defaultPremierBackground);
                    ivPremierCheckmark.setColorFilter(ContextCompat.getColor(ivPremierCheckmark.getContext(), R.color.turquoise_sub));
                    numberOfUsersPremier.setVisibility(View.INVISIBLE);
                }
            } else {
                // Column 2 absent: both premier views are hidden.
                ivPremierCheckmark.setVisibility(View.INVISIBLE);
                numberOfUsersPremier.setVisibility(View.INVISIBLE);
            }
        }
    }
}
