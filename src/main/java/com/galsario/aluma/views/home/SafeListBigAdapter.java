/*
 * Shows a safe-list of users as rows with an avatar or initials, a name and a response status,
 * keeping the rows ordered by response. setSafeList replaces the whole list, and
 * updateSafeListInfo attaches alarm responses to the users already held. Both then re-sort by
 * responseRank and refresh every row. Because row views are recycled, onBindViewHolder resets
 * every field it may have set for an earlier user before filling it in.
 */
package com.galsario.aluma.views.home;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galsario.aluma.R;
import com.galsario.aluma.models.firebase.AlarmResponse;
import com.galsario.aluma.models.firebase.SafeListUser;
import com.galsario.aluma.models.firebase.SafeListUserResponse;
import com.galsario.aluma.utils.KatanaLogger;
import com.galsario.aluma.utils.Tools;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SafeListBigAdapter extends RecyclerView.Adapter<SafeListBigAdapter.ViewHolder> {

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivPersonAvatar;
        TextView  tvName;
        TextView  tvStatus;
        TextView  tvPersonInitials;
        View      vStatus;

        ViewHolder(View view) {
            super(view);

            tvPersonInitials = view.findViewById(R.id.txt_person_initials);
            ivPersonAvatar = view.findViewById(R.id.image);
            vStatus = view.findViewById(R.id.view_status);
            tvName = view.findViewById(R.id.name);
            tvStatus = view.findViewById(R.id.status);
        }
    }

    /**
     * The adapter owns this list. setSafeList copies entries into it, and getData hands out the
     * live list, so changes made by a caller show only after the next notify.
     */
    private List<SafeListUser> data;

    public SafeListBigAdapter() {
        this.data = new ArrayList<>();
    }

    /**
     * A null argument keeps the current rows untouched. An empty list clears them.
     */
    public void setSafeList(@Nullable List<SafeListUser> safeList) {
        if (safeList != null) {
            this.data.clear();
            this.data.addAll(safeList);
            sortResponses();

            notifyDataSetChanged();
        }
    }

    // Response type 1 comes first, then 2 before 0
    private void sortResponses() {
        // Users without a response, and types other than 0, 1 and 2, come after type 0 and compare
        // equal among themselves, as do equal types. Collections.sort is stable, so equal items
        // keep their incoming order.
        Collections.sort(data, new Comparator<SafeListUser>() {
            @Override
            public int compare(SafeListUser o1, SafeListUser o2) {
                // Subtraction cannot overflow here because every rank is between 0 and 3.
                return responseRank(o1) - responseRank(o2);
            }
        });
    }

    /**
     * Maps a user to a sort key, with lower values sorting first. For example, with users [type 0,
     * no response, type 1], the ranks are [2, 3, 0], so the list sorts to [type 1, type 0, no
     * response].
     */
    private static int responseRank(SafeListUser user) {
        SafeListUserResponse response = user.getResponse();
        if (response == null) {
            return 3;
        }
        switch (response.response_type) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 0:
                return 2;
            default:
                return 3;
        }
    }

    /**
     * Does nothing when the response is null or carries no user responses. Users with no matching
     * entry keep whatever response they had before.
     */
    public void updateSafeListInfo(@Nullable AlarmResponse alarmResponse) {
        KatanaLogger.log(KatanaLogger.Type.DEBUG, "SafeListBigAdapter - updateSafeListInfo - alarmResponse: " + alarmResponse);
        if (alarmResponse != null && alarmResponse.safe_list_user_response != null && !alarmResponse.safe_list_user_response.isEmpty()) {
            for (int i = 0; i < data.size(); i++) {
                for(SafeListUserResponse response : alarmResponse.safe_list_user_response) {
                    // A user matches when safe_list_user_id equals the user's local id passed
                    // through Integer.valueOf.
                    if(response.safe_list_user_id == Integer.valueOf(data.get(i).getLocalId())) {
                        data.get(i).setResponse(response);
                        // The first matching response wins for this user, and the inner scan stops
                        // there.
                        break;
                    }
                }
            }
            // Attached responses change the ranks, so the order must be rebuilt before refreshing.
            sortResponses();

            notifyDataSetChanged();
        }
    }

    public List<SafeListUser> getData() {
        return this.data;
    }

    public boolean isEmpty() {
        return data == null || data.isEmpty();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_safe_list_big, parent,
                false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        KatanaLogger.log(KatanaLogger.Type.DEBUG, "SafeListBigAdapter - onBindViewHolder");

        SafeListUser user = data.get(position);

        holder.tvPersonInitials.setText(getPersonInitials(Tools.unescapeEmoji(user.full_name)));

        holder.tvName.setText(Tools.unescapeEmoji(user.full_name));
        // The else branch cancels any load still pending for this recycled view, so that an
        // earlier user's picture cannot arrive later. It then blanks the image.
        if (!TextUtils.isEmpty(user.image)) {
            ImageLoader.getInstance().displayImage(user.image, holder.ivPersonAvatar);
        } else {
            ImageLoader.getInstance().cancelDisplayTask(holder.ivPersonAvatar);
            holder.ivPersonAvatar.setImageDrawable(null);
        }

        // With no response, or a type outside 0 to 2, the status text and background are cleared
        // in this bind.
        holder.tvStatus.setText("");
        holder.vStatus.setBackground(null);
        if (user.getResponse() != null) {
            switch (user.getResponse().response_type) {
                case 0:
                    holder.tvStatus.setText(holder.tvStatus.getContext().getString(R.string.did_not_respond));
                    holder.vStatus.setBackground(ContextCompat.getDrawable(holder.vStatus.getContext(),
                            R.drawable.home_alert_pending_icon));
                    break;
                case 1:
                    holder.tvStatus.setText(holder.tvStatus.getContext().getString(R.string.i_can_help));
                    holder.vStatus.setBackground(ContextCompat.getDrawable(holder.vStatus.getContext(),
                            R.drawable.home_alert_responded_icon));
                    break;
                case 2:
                    holder.tvStatus.setText(holder.tvStatus.getContext().getString(R.string.i_cannot_help));
                    holder.vStatus.setBackground(ContextCompat.getDrawable(holder.vStatus.getContext(),
                            R.drawable.home_alert_did_not_responded_icon));
                    break;
            }
        }
    }

    /**
     * Takes the first character of each word split on single spaces, skipping the empty pieces
     * that runs of spaces produce, and upper-cases the result. For example, "ana  maria lopez"
     * gives "AML", and an empty name gives "".
     */
    private String getPersonInitials(String fullName) {
        String[] tokens = fullName.split(" ");
        String personInitial = "";
        for (String token : tokens) {
            if (!TextUtils.isEmpty(token)) {
                personInitial = String.format("%s%s", personInitial, token.substring(0, 1));
            }
        }
        return personInitial.toUpperCase();
    }
}
