/*
 * Lists Bluetooth devices in a RecyclerView and reports taps to a DeviceAdapterInteraction.
 * Callers fill the list through setDeviceList, addDevice or clearData, and each of these notifies
 * the view. Binding shows each device name in upper case, or a fallback string when the device has
 * no name, and highlights the row whose name matches the last device name kept in shared
 * preferences. A tap hands the device at the row's current position to the listener and records
 * that position as selected.
 */
package com.galsario.aluma.adapters;

import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galsario.aluma.R;
import com.galsario.aluma.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.ViewHolder> {

    /**
     * Owned by the adapter; getData returns this same list, so edits made through it skip the
     * change notifications.
     */
    private List<BluetoothDevice> data = new ArrayList<>();
    /**
     * Row index of the last tapped device, or -1 for none.
     */
    private int selectedDevice = -1;
    private DeviceAdapterInteraction listener;
    /**
     * Set only by setDeviceList and read on every bind, so setDeviceList has to run before rows
     * are bound; filling the list through addDevice alone leaves it null.
     */
    private Context mContext;

    /**
     * The fragment must implement DeviceAdapterInteraction, or the cast throws ClassCastException;
     * the same holds for the Context constructor below.
     */
    public DeviceListAdapter(Fragment fragment) {
        listener = (DeviceAdapterInteraction) fragment;
    }

    public DeviceListAdapter(Context context) {
        listener = (DeviceAdapterInteraction) context;
    }

    /**
     * Leaves the listener null, so taps do nothing until setListener is called.
     */
    public DeviceListAdapter() {}

    public void setDeviceList(List<BluetoothDevice> data, Context context) {
        this.data.clear();
        this.data.addAll(data);
        this.mContext = context;
        notifyDataSetChanged();
    }

    public void addDevice(BluetoothDevice device) {
        data.add(device);
        // The new device is always appended, so its index is the last one.
        notifyItemInserted(data.size() - 1);
    }

    public void clearData() {
        this.data.clear();
        notifyDataSetChanged();
    }

    public void setSelectedDevice(int selectedDevice) {
        this.selectedDevice = selectedDevice;
        notifyItemChanged(selectedDevice);
    }

    public void removeSelected() {
        this.selectedDevice = -1;
        notifyDataSetChanged();
    }

    public void setListener(DeviceAdapterInteraction listener) {
        this.listener = listener;
    }

    public List<BluetoothDevice> getData() {
        return data;
    }

    public boolean isEmpty() {
        return data == null || data.isEmpty();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DeviceListAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_list, parent, false));
    }

    @Override
    public void onBindViewHolder(DeviceListAdapter.ViewHolder holder, int position) {
        BluetoothDevice device = data.get(position);

        String deviceName;
        if (!TextUtils.isEmpty(device.getName())) {
            deviceName = device.getName().toUpperCase();
            holder.tvDeviceName.setText(deviceName);
        } else {
            String noNameDevice = holder.tvDeviceName.getContext().getString(R.string.no_name_device);
            holder.tvDeviceName.setText(noNameDevice);
        }

        // The stored name is compared against the raw device name, not the upper-cased text shown:
        // a device named "abc" displays as "ABC" and matches only a stored value of "abc".
        String lastDeviceName = Tools.getSharedPreferences(mContext).getCustomString("lastDeviceName");

        // The highlight needs three things: a name equal to the stored one, more than one device
        // listed, and a non-empty stored name. With a single
        // device, no row is marked.
        if (TextUtils.equals(device.getName(), lastDeviceName) && data.size() > 1 && !TextUtils.isEmpty(lastDeviceName)) {
            holder.vSelected.setVisibility(View.VISIBLE);
            holder.tvDeviceName.setTextColor(mContext.getResources().getColor(android.R.color.white));
            holder.tvLastPairedDevice.setVisibility(View.VISIBLE);
            holder.tvLastPairedDevice.setTextColor(mContext.getResources().getColor(android.R.color.white));
        } else {
            // Every attribute set in the highlight branch is reset here, since a recycled holder
            // may still carry a previous row's highlight.
            holder.tvDeviceName.setTextColor(mContext.getResources().getColor(android.R.color.black));
            holder.tvLastPairedDevice.setTextColor(mContext.getResources().getColor(android.R.color.black));
            holder.vSelected.setVisibility(View.INVISIBLE);
            holder.tvLastPairedDevice.setVisibility(View.GONE);
        }

        holder.btnItem.setOnClickListener(view -> {
            if (listener != null) {
                // The position is read at tap time rather than captured at bind time, so rows
                // inserted by addDevice after binding do not shift which device is reported. The
                // listener hears of the tap before the selection is recorded.
                listener.onDeviceClicked(data.get(holder.getAdapterPosition()));
                selectedDevice = holder.getAdapterPosition();
                setSelectedDevice(selectedDevice);
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        View vSelected;
        TextView tvDeviceName;
        Button btnItem;
        TextView tvLastPairedDevice;

        ViewHolder(View itemView) {
            super(itemView);
            vSelected = itemView.findViewById(R.id.selected_device_bg);
            tvDeviceName = itemView.findViewById(R.id.tv_device_name);
            btnItem = itemView.findViewById(R.id.btn_item);
            tvLastPairedDevice = itemView.findViewById(R.id.tv_last_device);
        }
    }

    public interface DeviceAdapterInteraction {
        void onDeviceClicked(BluetoothDevice device);
    }
}
