/*
 * Shows safe-list contacts as rows, each with a name, an avatar, and either alert icons or a
 * warning icon. A tap on a row is passed to the SafetyCircleInteraction given to the constructor.
 * setSafeList replaces the adapter's own copy of the list together with the plan value, which
 * decides whether the walk-with-me icon may show.
 */
package com.galsario.aluma.views.my_katana_safety_circle;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.galsario.aluma.R;
import com.galsario.aluma.models.firebase.SafeListUser;
import com.galsario.aluma.subscription.FeatureKey;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.utils.views.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class MySafetyCircleAdapter extends RecyclerView.Adapter<MySafetyCircleAdapter.ViewHolder> {

    private SafetyCircleInteraction listener;
    /**
     * The adapter's own list, filled by setSafeList, so later changes to the caller's list don't
     * appear until the next call.
     */
    private List<SafeListUser> data = new ArrayList<>();
    /**
     * Compared with the CIRCLE_OF_1 key in onBindViewHolder; empty until the first setSafeList.
     */
    private String safetyCircleNumber = "";

    public MySafetyCircleAdapter(SafetyCircleInteraction listener) {
        this.listener = listener;
    }

    public void setSafeList(List<SafeListUser> list, String numberOfcircle) {
        // A null list is ignored and leaves both the rows and the plan value as they were.
        if (list != null) {
            data.clear();
            data.addAll(list);
            safetyCircleNumber = numberOfcircle;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_circle_list_item,
                parent, false);

        return new ViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        SafeListUser safeListUser = data.get(position);
        // Falls back to the first and last name joined by a space; for example, first_name "A" and
        // last_name "B" show "A B".
        if (!TextUtils.isEmpty(safeListUser.full_name)) {
            holder.tvSSNName.setText(Tools.unescapeEmoji(safeListUser.full_name));
        } else {
            holder.tvSSNName.setText(String.format("%s %s", Tools.unescapeEmoji(safeListUser.first_name),
                    Tools.unescapeEmoji(safeListUser.last_name)));
        }

        if (!TextUtils.isEmpty(safeListUser.image)) {
            ImageLoader.getInstance().displayImage(safeListUser.image, holder.ivSSNAvatar);
        } else {
            // The placeholder is set explicitly because a recycled holder may still show the
            // previous contact's avatar.
            holder.ivSSNAvatar.setImageDrawable(holder.ivSSNAvatar.getResources().getDrawable(R.drawable.user_placeholder));
        }

        // The warning shows when no channel is on, when email is off and mobile_number is empty,
        // or when SMS is off and email is empty. Example: is_sms true, is_email false and an empty
        // mobile_number shows the warning.
        if ((!safeListUser.is_email && !safeListUser.is_sms)
                || ((!safeListUser.is_email && safeListUser.mobile_number.isEmpty()) || (!safeListUser.is_sms && safeListUser.email.isEmpty()))) {
            holder.ivRejectionWarning.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the icons' space in the row.
            holder.ivAudibleAlert.setVisibility(View.INVISIBLE);
            holder.ivSilentAlert.setVisibility(View.INVISIBLE);
            holder.ivWalkWithMe.setVisibility(View.INVISIBLE);

        } else {
            // Each branch sets every icon's visibility because holders are reused across rows.
            holder.ivRejectionWarning.setVisibility(View.GONE);

            if (safeListUser.is_panic) {
                holder.ivAudibleAlert.setImageDrawable(holder.ivSSNAvatar.getResources().getDrawable(R.drawable.safety_circle_audible_alert_icon));
                holder.ivAudibleAlert.setVisibility(View.VISIBLE);
            } else {
                holder.ivAudibleAlert.setVisibility(View.GONE);
            }

            if (safeListUser.is_silent) {
                holder.ivSilentAlert.setImageDrawable(holder.ivSSNAvatar.getResources().getDrawable(R.drawable.safety_circle_silent_alert_icon));
                holder.ivSilentAlert.setVisibility(View.VISIBLE);
            } else {
                holder.ivSilentAlert.setVisibility(View.GONE);
            }

            // Walk-with-me shows only for flagged contacts on a plan other than CIRCLE_OF_1.
            if (safeListUser.is_walk_with_me && !safetyCircleNumber.equals(FeatureKey.CIRCLE_OF_1.toString())) {
                holder.ivWalkWithMe.setVisibility(View.VISIBLE);
            } else {
                holder.ivWalkWithMe.setVisibility(View.GONE);
            }
        }

        // Re-set on each bind so the tap passes this position's contact, not the one a reused
        // holder was last bound to.
        holder.clParentLayout.setOnClickListener(view -> {
            if (listener != null) {
                listener.onUserClicked(safeListUser);
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        ConstraintLayout clParentLayout;
        CircleImageView ivSSNAvatar;
        TextView tvSSNName;
        ImageView ivWalkWithMe;
        ImageView ivSilentAlert;
        ImageView ivAudibleAlert;
        ImageView ivRejectionWarning;

        ViewHolder(View view) {
            super(view);
            // Views are looked up once per inflated row and reused at each bind.
            clParentLayout = view.findViewById(R.id.cl_safety_circle_parent_layout);
            ivSSNAvatar = view.findViewById(R.id.iv_ssn_avatar);
            tvSSNName = view.findViewById(R.id.tv_ssn_name);
            ivWalkWithMe = view.findViewById(R.id.iv_walk_with_me);
            ivSilentAlert = view.findViewById(R.id.iv_silent_alert);
            ivAudibleAlert = view.findViewById(R.id.iv_audible_alert);
            ivRejectionWarning = view.findViewById(R.id.iv_rejection_warning);
        }
    }

    public interface SafetyCircleInteraction {
        void onUserClicked(SafeListUser safeListUser);
    }
}
