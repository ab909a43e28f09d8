/*
 * Lists discovered key-fob beacons, labelling each row with its major number. It reuses the
 * my-devices row layout, with the id, icon and alarm-type views hidden and the name centred.
 * Setting or clearing replaces the whole list and refreshes every row. Tapping a row passes the
 * major, as the key-fob id with isNewKeyfob false, to the navigation listener given at
 * construction.
 */
package com.galsario.aluma.views.keyfob;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galsario.aluma.R;
import com.galsario.aluma.ibeacon.Beacon;

import java.util.ArrayList;
import java.util.List;

public class AvailableKeyFobsAdapter extends RecyclerView.Adapter<AvailableKeyFobsAdapter.KeyFobHolder> {

    /**
     * Holds its own copy, so later changes to the list passed to setKeyFobs do not reach the rows.
     */
    private List<Beacon> keyFobs = new ArrayList<>();
    /**
     * May be null, and clicks check for that before navigating.
     */
    private AvailableKeyfobsFragment.NavigateToKeyFobFragmentListener navigateToKeyFobFragmentListener;


    public AvailableKeyFobsAdapter(AvailableKeyfobsFragment.NavigateToKeyFobFragmentListener navigateToKeyFobFragmentListener) {
        this.navigateToKeyFobFragmentListener = navigateToKeyFobFragmentListener;
    }

    public void setKeyFobs(List<Beacon> keyFobs) {
        this.keyFobs.clear();
        this.keyFobs.addAll(keyFobs);
        notifyDataSetChanged();
    }

    public void clearKeyFobs() {
        keyFobs.clear();
        notifyDataSetChanged();
    }

    @Override
    public KeyFobHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new KeyFobHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.my_devices_item, parent, false));
    }

    @Override
    public void onBindViewHolder(KeyFobHolder holder, int position) {
        Beacon keyFob = keyFobs.get(position);

        holder.deviceName.setText(String.valueOf(keyFob.getMajor()));
        // The cast requires the name view to sit in a RelativeLayout. Adding the same rule on each
        // bind leaves it unchanged.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.deviceName.getLayoutParams();
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        holder.deviceName.setLayoutParams(layoutParams);

        holder.deviceID.setVisibility(View.GONE);
        holder.deviceIcon.setVisibility(View.GONE);
        holder.alarmType.setVisibility(View.GONE);

        // The lambda captures this bind's beacon, and a later bind of the holder replaces the
        // listener, so a tap always reports the row currently shown.
        holder.myDeviceItem.setOnClickListener(view -> {
            if (navigateToKeyFobFragmentListener != null) {
                navigateToKeyFobFragmentListener.onNavigateToKeyFobFragment(String.valueOf(keyFob.getMajor()), false);
            }
        });
    }

    @Override
    public int getItemCount() {
        return keyFobs.size();
    }

    /**
     * Caches the row's child views once per inflated row. The click target is the whole row
     * layout.
     */
    class KeyFobHolder extends RecyclerView.ViewHolder {
        TextView deviceName;
        TextView deviceID;
        ImageView deviceIcon;
        ImageView alarmType;
        View separator;
        RelativeLayout myDeviceItem;

        public KeyFobHolder(View itemView) {
            super(itemView);

            deviceName = itemView.findViewById(R.id.device_name);
            deviceID = itemView.findViewById(R.id.katana_device_id);
            deviceIcon = itemView.findViewById(R.id.my_devices_icon);
            alarmType = itemView.findViewById(R.id.iv_alarm_type);
            separator = itemView.findViewById(R.id.my_devices_separator);
            myDeviceItem = itemView.findViewById(R.id.rl_my_device_item);
        }
    }
}
