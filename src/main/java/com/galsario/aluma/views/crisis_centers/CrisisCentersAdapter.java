/*
 * Shows a list of crisis centers in a RecyclerView, one row per entity, with the name, the
 * description and up to four contact actions. The fragment owns the adapter, pushes lists in
 * through setData or clearData, and receives taps through the UserInteraction callbacks passed to
 * the constructor. On each bind, a contact row is shown only when the matching entity field is
 * non-empty, and its tap is wired to the matching callback with that value.
 */
package com.galsario.aluma.views.crisis_centers;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galsario.aluma.R;
import com.galsario.aluma.database.entities.general_info.CrisisCentersEntity;

import java.util.ArrayList;
import java.util.List;

public class CrisisCentersAdapter extends RecyclerView.Adapter<CrisisCentersAdapter.ViewHolder> {
    /**
     * The adapter owns this list, and setData copies into it instead of keeping the caller's list,
     * so later changes to that list don't alter the rows until setData is called again.
     */
    private List<CrisisCentersEntity> data = new ArrayList<>();
    /**
     * May be null; each click handler checks it before calling, so a tap then does nothing.
     */
    private UserInteraction interactionListener;

    CrisisCentersAdapter(UserInteraction interactionListener) {
        this.interactionListener = interactionListener;
    }

    /**
     * A null list is ignored and leaves the current rows in place; an empty list clears them, the
     * same as clearData.
     */
    void setData(List<CrisisCentersEntity> data) {
        if (data != null) {
            this.data.clear();
            this.data.addAll(data);
            notifyDataSetChanged();
        }
    }

    void clearData(){
        data.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_crisis_center, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bindData(position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvCallCenterName, tvCenterDescription;
        LinearLayout llCrisisCall, llCrisisText, llCrisisWeb, llCrisisEmail;

        ViewHolder(View itemView) {
            super(itemView);
            tvCallCenterName = itemView.findViewById(R.id.tv_response_center_name);
            tvCenterDescription = itemView.findViewById(R.id.tv_centers_description);
            llCrisisCall = itemView.findViewById(R.id.ll_crisis_call);
            llCrisisText = itemView.findViewById(R.id.ll_crisis_text);
            llCrisisWeb = itemView.findViewById(R.id.ll_crisis_web);
            llCrisisEmail = itemView.findViewById(R.id.ll_crisis_email);

        }

        void bindData(int position) {
            // The click lambdas below capture this item, so a tap reports the values of the center
            // this holder was last bound to.
            CrisisCentersEntity item = data.get(position);
            tvCallCenterName.setText(item.getName());
            tvCenterDescription.setText(item.getDescription());

            // The else branch sets the row VISIBLE again because holders are recycled: a holder
            // hidden for one center would otherwise stay hidden for the next. A hidden row keeps
            // its old listener, but a GONE view receives no taps.
            if (TextUtils.isEmpty(item.getWeb_site())) {
                llCrisisWeb.setVisibility(View.GONE);
            } else {
                llCrisisWeb.setVisibility(View.VISIBLE);
                llCrisisWeb.setOnClickListener(v -> {
                    if (null != interactionListener) {
                        interactionListener.onWebSite(item.getWeb_site());
                    }
                });
            }

            if (TextUtils.isEmpty(item.getPhone_number_for_calling())) {
                llCrisisCall.setVisibility(View.GONE);
            } else {
                llCrisisCall.setVisibility(View.VISIBLE);
                llCrisisCall.setOnClickListener(v -> {
                    if (null != interactionListener) {
                        interactionListener.onPhoneCall(item.getPhone_number_for_calling());
                    }
                });
            }

            if (TextUtils.isEmpty(item.getPhone_number_for_sms())) {
                llCrisisText.setVisibility(View.GONE);
            } else {
                llCrisisText.setVisibility(View.VISIBLE);
                llCrisisText.setOnClickListener(v -> {
                    if (null != interactionListener) {
                        interactionListener.onSMS(item.getPhone_number_for_sms());
                    }
                });
            }

            if (TextUtils.isEmpty(item.getEmail())) {
                llCrisisEmail.setVisibility(View.GONE);
            } else {
                llCrisisEmail.setVisibility(View.VISIBLE);
                llCrisisEmail.setOnClickListener(v -> {
                    if (null != interactionListener) {
                        interactionListener.onEmail(item.getEmail());
                    }
                });
            }

        }
    }

    /**
     * Callbacks for the four contact actions, each given the raw string from the entity; for
     * example, onPhoneCall gets getPhone_number_for_calling() and onSMS gets
     * getPhone_number_for_sms().
     */
    interface UserInteraction {
        void onEmail(String email);

        void onSMS(String text);

        void onPhoneCall(String phoneNumber);

        void onWebSite(String url);
    }
}
