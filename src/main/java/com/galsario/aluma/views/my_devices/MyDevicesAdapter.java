/*
 * Shows a sectioned list of the user's devices: a paired section and a history section, each under
 * a header, with placeholder rows when a section is empty. setDevices counts paired and history
 * entries and sorts paired entries first. getItemCount, getItemViewType and the index mapping in
 * DevicesViewHolder all derive row positions from those two counts, so the counts and the stored
 * list must always come from the same setDevices call. User actions are passed back through
 * MyDevicesFragmentListener.
 */
package com.galsario.aluma.views.my_devices;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.galsario.aluma.R;
import com.galsario.aluma.database.entities.MyDevicesEntity;
import com.galsario.aluma.utils.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyDevicesAdapter extends RecyclerView.Adapter<MyDevicesAdapter.BaseViewHolder> {

    /**
     * When true, an empty list still shows both headers, each with its own "no devices" row. When
     * false, an empty list shows only the header and one buy row.
     */
    private boolean isFromMain;
    private MyDevicesFragmentListener listener;
    /**
     * True when any entity in the last list given to setDevices has device type "katana_keyfob".
     * It is passed to the listener when the add button is pressed.
     */
    private boolean isKeyFobAvailable;
    /**
     * Only affects paired wallet rows, where it adds a warning icon.
     */
    private boolean deviceNeedsUpdate;

    /**
     * Row kinds returned by getItemViewType. onCreateViewHolder picks a holder class from them.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_DEVICES = 1;
    private static final int VIEW_TYPE_BUY_ARC = 2;
    private static final int VIEW_TYPE_NO_DEVICES = 3;

    /**
     * Recomputed by settingFlags on every setDevices call. Every position calculation in this
     * class reads them.
     */
    private int pairedDevicesNumber;
    private int historyDevicesNumber;

    /**
     * Holds the paired entities first, then the history entities, which is the order the
     * position-to-index mapping in DevicesViewHolder relies on.
     */
    private List<MyDevicesEntity> devices = new ArrayList<>();


    @SuppressWarnings("WeakerAccess")
    public MyDevicesAdapter(boolean isFromMain, MyDevicesFragmentListener listener) {
        this.isFromMain = isFromMain;
        this.listener = listener;
    }

    /**
     * The caller's list is sorted in place before its contents are copied, so the caller sees the
     * new order too.
     */
    public void setDevices(List<MyDevicesEntity> devices) {

        // The counts must be set before notifyDataSetChanged, because the rebind reads them to lay
        // out rows.
        settingFlags(devices);

        // Sorting descending on is_paired puts true before false. For example [history A, paired
        // B, history C] becomes [B, A, C], which matches the paired-then-history row layout.
        Collections.sort(devices, (o1, o2) -> o2.is_paired.compareTo(o1.is_paired));

        this.devices.clear();
        this.devices.addAll(devices);

        notifyDataSetChanged();
    }

    /**
     * Triggers a full rebind so wallet rows can show or hide their warning icon.
     */
    public void setDeviceNeedsUpdate(boolean deviceNeedsUpdate) {
        this.deviceNeedsUpdate = deviceNeedsUpdate;

        notifyDataSetChanged();
    }

    public boolean getDeviceNeedsUpdate() { return this.deviceNeedsUpdate; }

    /**
     * Resets both counters so repeated calls do not add up. It also tells the listener whether at
     * least one paired device exists.
     */
    private void settingFlags(List<MyDevicesEntity> devices){
        pairedDevicesNumber = 0;
        historyDevicesNumber = 0;
        boolean isDevicePaired = false;
        boolean isKeyFobAvailable = false;

        for (MyDevicesEntity myDevice : devices){
            // is_paired is unboxed here and compared in the sort, so every entity needs a non-null
            // value.
            if (myDevice.is_paired)
                pairedDevicesNumber++;
            else
                historyDevicesNumber++;

            if("katana_keyfob".equals(myDevice.device_type))
                isKeyFobAvailable = true;
        }

        // With no listener, the counts and the key fob flag are still set; only the callback is
        // skipped.
        if(listener != null){
            isDevicePaired = pairedDevicesNumber != 0;
            listener.onDeviceAvailable(isDevicePaired);
        }

        // The local flag shadows the field and is copied into it once the whole list has been
        // scanned.
        this.isKeyFobAvailable = isKeyFobAvailable;
    }

    /**
     * The three non-header types all inflate the same item layout and differ only in how their
     * holder binds it.
     */
    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        switch (viewType) {
            case VIEW_TYPE_HEADER:
                View viewHeader = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.my_device_header_layout, parent, false);
                return new HeaderViewHolder(viewHeader);
            case VIEW_TYPE_DEVICES:
                View viewDevice = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.my_devices_item, parent, false);
                return new DevicesViewHolder(viewDevice);
            case VIEW_TYPE_NO_DEVICES:
                View viewNoDevice = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.my_devices_item, parent, false);
                return new NoDevicesViewHolder(viewNoDevice);
            case VIEW_TYPE_BUY_ARC:
                View viewBuyArc = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.my_devices_item, parent, false);
                return new BuyArcViewHolder(viewBuyArc);
                // A type of -1 from getItemViewType reaches this branch and yields null.
                default:
                    return null;
        }

    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // Each holder type decides from the position alone what to show. It reads the adapter's
        // counts and list directly.
        holder.bindData(position);
    }

    @Override
    public int getItemCount() {
        // Example: with no devices and isFromMain false, the rows are header plus buy row, which
        // gives 2.
        if (pairedDevicesNumber == 0 && historyDevicesNumber == 0 && !isFromMain)
            return 2;
        else {
            // Each section shows at least one row (a device or a "no devices" row), plus two headers
            int itemCount = 0;
            // Example: 3 paired and 0 history gives 3 + 1 + 2 = 6 rows. These are the header,
            // three devices, the history header and one "no history" row.
            itemCount += (pairedDevicesNumber != 0) ? pairedDevicesNumber : 1;
            itemCount += (historyDevicesNumber != 0) ? historyDevicesNumber : 1;
            itemCount += 2;
            return itemCount;
        }
    }

    /**
     * The checks run in a fixed order that matters. isHistoryDevice only tests "after the paired
     * block", so the history header must be matched first. The placeholder branches are reached
     * only by rows that none of the four position tests claim.
     */
    @Override
    public int getItemViewType(int position) {
        if(isPairedHeader(position))
            return VIEW_TYPE_HEADER;
        else if(isPairedDevice(position))
            return VIEW_TYPE_DEVICES;
        else if(isHistoryHeader(position))
            return VIEW_TYPE_HEADER;
        else if(isHistoryDevice(position))
            return VIEW_TYPE_DEVICES;
        else if(pairedDevicesNumber == 0 && historyDevicesNumber == 0 && !isFromMain)
            return VIEW_TYPE_BUY_ARC;
        else if(pairedDevicesNumber == 0 || historyDevicesNumber == 0)
            return VIEW_TYPE_NO_DEVICES;

        return -1;
    }

    /**
     * With 3 paired devices this holds for positions 1 to 3. With none it is always false, so
     * position 1 becomes a placeholder row.
     */
    private boolean isPairedDevice(int position){
        return pairedDevicesNumber != 0 && position > 0 && position < pairedDevicesNumber + 1;
    }

    private boolean isPairedHeader(int position){
        return position == 0;
    }

    /**
     * When there are no paired devices this also matches position 2. That position is caught
     * earlier as the history header, so history devices start at 3.
     */
    private boolean isHistoryDevice(int position){
        return historyDevicesNumber != 0 && position > (pairedDevicesNumber+1);
    }

    /**
     * Example: 3 paired devices put this header at 4. With none, the "no paired devices" row takes
     * position 1, so the header moves to 2.
     */
    private boolean isHistoryHeader(int position){

        int history_header_position;

        if(pairedDevicesNumber == 0)
            history_header_position = 2;
        else
            history_header_position = pairedDevicesNumber + 1;

        return position == history_header_position;
    }


    /**
     * Lets onBindViewHolder bind any row type through one call that receives the adapter position.
     */
    abstract class BaseViewHolder extends RecyclerView.ViewHolder {

        BaseViewHolder(View itemView)
        {
            super(itemView);
        }

        public abstract void bindData(int position);
    }

    class HeaderViewHolder extends BaseViewHolder {

        TextView title;
        ConstraintLayout addDeviceLayout;
        Button addDevice;

        HeaderViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.devices_header);
            addDevice = view.findViewById(R.id.btn_add_device);
            addDeviceLayout = view.findViewById(R.id.add_device_layout);
        }

        /**
         * Header holders can be reused for either header, so both branches set the title and the
         * visibility of the add layout. INVISIBLE keeps the space the add layout takes.
         */
        @Override
        public void bindData(int position) {
            if(isPairedHeader(position)){
                title.setText(R.string.my_devices);
                addDeviceLayout.setVisibility(View.VISIBLE);
                // The flag is read when the button is clicked, not when the row is bound, so it
                // reflects the latest setDevices call.
                addDevice.setOnClickListener( v ->{
                    if(listener != null)
                        listener.onAddDeviceButtonPressed(isKeyFobAvailable);
                });
            } else if(isHistoryHeader(position)){
                title.setText(R.string.history);
                addDeviceLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    class DevicesViewHolder extends BaseViewHolder {

        TextView deviceName;
        TextView deviceID;
        ImageView deviceIcon;
        ImageView alarmType;
        View separator;
        RelativeLayout myDeviceItem;


        DevicesViewHolder(View view) {
            super(view);
            deviceName = view.findViewById(R.id.device_name);
            deviceID = view.findViewById(R.id.katana_device_id);
            deviceIcon = view.findViewById(R.id.my_devices_icon);
            alarmType = view.findViewById(R.id.iv_alarm_type);
            separator = view.findViewById(R.id.my_devices_separator);
            myDeviceItem = view.findViewById(R.id.rl_my_device_item);
        }

        @Override
        public void bindData(int position) {
            // Map the adapter position to the index in the device list, skipping header and placeholder rows
            int device_position;
            // Rows before the device are subtracted from its position. With no paired devices that
            // is 3 rows (header, placeholder, history header). For a paired device it is the
            // header only. For a history device after paired ones it is both headers. Example: 2
            // paired and 1 history puts the history device at position 4, which maps to index 2.
            if(pairedDevicesNumber == 0 && historyDevicesNumber != 0)
                device_position = position - 3;
            else if(isPairedDevice(position))
                device_position = position - 1;
            else
                device_position = position - 2;

            MyDevicesEntity deviceEntity = devices.get(device_position);

            myDeviceItem.setClickable(true);
            // The listener callback is chosen when the row is clicked, from the entity's
            // is_paired.
            myDeviceItem.setOnClickListener(v -> {
                if(deviceEntity.is_paired){
                    if(listener != null)
                        listener.onPairedDeviceClicked(deviceEntity);
                }
                else{
                    if(listener != null)
                        listener.onHistoryDeviceClicked(deviceEntity);
                }
            });

            // Placeholder and buy rows inflate the same layout and center the name. Device rows
            // remove that rule so the name sits in its normal place.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) deviceName.getLayoutParams();
            layoutParams.removeRule(RelativeLayout.CENTER_IN_PARENT);

            deviceName.setLayoutParams(layoutParams);

            deviceName.setText(Tools.unescapeEmoji(deviceEntity.device_name));

            // Arc and wallet IDs are shown upper-cased, while key fob IDs are shown as stored.
            if("katana_keyfob".equals(deviceEntity.device_type)){
                deviceID.setText(deviceEntity.id);
                deviceIcon.setImageResource(R.drawable.my_devices_keyfob_icon);

            }
            else if("katana_arc".equals(deviceEntity.device_type)){
                deviceID.setText(deviceEntity.id.toUpperCase());
                deviceIcon.setImageResource(R.drawable.my_devices_arc_icon);
            }
            else if("katana_wallet".equals(deviceEntity.device_type)){
                deviceID.setText(deviceEntity.id.toUpperCase());
                deviceIcon.setImageResource(R.drawable.my_devices_wallet_icon);
            }

            deviceIcon.setVisibility(View.VISIBLE);
            deviceID.setVisibility(View.VISIBLE);

            // Only paired devices can show an icon. Key fobs show their alarm mode. Arcs and
            // wallets show a warning if the stored "isLinkLoss" flag is set or the Bluetooth
            // adapter exists but is off, and wallets also when deviceNeedsUpdate is set.
            if(deviceEntity.is_paired){

                if("katana_keyfob".equals(deviceEntity.device_type)){

                    // alarm_type 1, 2 and 3 select the silent, audible and walk-with-me icons.
                    if(deviceEntity.alarm_type == 2){
                        alarmType.setImageResource(R.drawable.my_devices_audible_alarm_off_icon);
                    } else if(deviceEntity.alarm_type == 1){
                        alarmType.setImageResource(R.drawable.my_devices_silent_alert_off_icon);
                    } else if(deviceEntity.alarm_type == 3){
                        alarmType.setImageResource(R.drawable.my_devices_walk_with_me_off_icon);
                    }

                    alarmType.setVisibility(View.VISIBLE);
                } else if ("katana_arc".equals(deviceEntity.device_type) &&
                        (Tools.getSharedPreferences(alarmType.getContext()).getCustomBoolean("isLinkLoss") ||
                                (BluetoothAdapter.getDefaultAdapter() != null && !BluetoothAdapter.getDefaultAdapter().isEnabled()) ) ) {
                    alarmType.setImageResource(R.drawable.warning_sign_small_icon);
                    alarmType.setVisibility(View.VISIBLE);
                } else if ("katana_wallet".equals(deviceEntity.device_type) &&
                        (Tools.getSharedPreferences(alarmType.getContext()).getCustomBoolean("isLinkLoss")
                                || (BluetoothAdapter.getDefaultAdapter() != null && !BluetoothAdapter.getDefaultAdapter().isEnabled())
                                || deviceNeedsUpdate)) {
                    alarmType.setImageResource(R.drawable.warning_sign_small_icon);
                    alarmType.setVisibility(View.VISIBLE);
                } else{
                    // GONE rather than INVISIBLE, so a paired row without an icon takes no space
                    // for one.
                    alarmType.setVisibility(View.GONE);
                }

            } else
                alarmType.setVisibility(View.GONE);

            // Hide the separator below the last device of each section
            if(position == pairedDevicesNumber ||(pairedDevicesNumber == 0 && position == historyDevicesNumber+2) ||
                    (pairedDevicesNumber != 0 && position == pairedDevicesNumber + historyDevicesNumber + 1))
                separator.setVisibility(View.INVISIBLE);
            else
                separator.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Fills the empty-section row with a centered message and no icon, ID or click handling.
     */
    class NoDevicesViewHolder extends BaseViewHolder {

        TextView deviceName;
        TextView deviceID;
        ImageView deviceIcon;
        ImageView alarmType;
        View separator;
        RelativeLayout myDeviceItem;


        NoDevicesViewHolder(View view) {
            super(view);
            deviceName = view.findViewById(R.id.device_name);
            deviceID = view.findViewById(R.id.katana_device_id);
            deviceIcon = view.findViewById(R.id.my_devices_icon);
            alarmType = view.findViewById(R.id.iv_alarm_type);
            separator = view.findViewById(R.id.my_devices_separator);
            myDeviceItem = view.findViewById(R.id.rl_my_device_item);
        }

        @Override
        public void bindData(int position) {

            alarmType.setVisibility(View.GONE);
            deviceID.setVisibility(View.GONE);
            deviceIcon.setVisibility(View.GONE);
            // Turning off clicks keeps the placeholder from reacting like a device row.
            myDeviceItem.setClickable(false);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) deviceName.getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            deviceName.setLayoutParams(layoutParams);

            // Position 1 is the only row in the paired section that can be a placeholder. Any
            // other placeholder belongs to the history section.
            if(position == 1){
                deviceName.setTextColor(deviceName.getContext().getResources().getColor(R.color.gray_dark));
                deviceName.setText(R.string.error_no_paired_devices);
            } else {
                deviceName.setTextColor(deviceName.getContext().getResources().getColor(R.color.gray_dark));
                deviceName.setText(R.string.error_no_history_device);
            }

            // The placeholder is always the only row in its section, so no separator is drawn
            // below it.
            separator.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * Used only when there are no devices and isFromMain is false. It shows a sentence with a
     * tappable link in place of a device.
     */
    class BuyArcViewHolder extends BaseViewHolder {

        TextView deviceName;
        TextView deviceID;
        ImageView deviceIcon;
        ImageView alarmType;
        View separator;


        BuyArcViewHolder(View view) {
            super(view);
            deviceName = view.findViewById(R.id.device_name);
            deviceID = view.findViewById(R.id.katana_device_id);
            deviceIcon = view.findViewById(R.id.my_devices_icon);
            alarmType = view.findViewById(R.id.iv_alarm_type);
            separator = view.findViewById(R.id.my_devices_separator);
        }

        @Override
        public void bindData(int position) {

            alarmType.setVisibility(View.GONE);
            deviceID.setVisibility(View.GONE);
            deviceIcon.setVisibility(View.GONE);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) deviceName.getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            deviceName.setLayoutParams(layoutParams);

            deviceName.setGravity(Gravity.CENTER);
            deviceName.setText(createBuyArcLink());
            // LinkMovementMethod is what lets the TextView pass taps on to the ClickableSpan.
            // Without it the link would draw but not respond.
            deviceName.setMovementMethod(LinkMovementMethod.getInstance());


            separator.setVisibility(View.INVISIBLE);
        }

        /**
         * Builds the message text with a clickable span that calls openBuyKATANAURL on the
         * listener.
         */
        private SpannableString createBuyArcLink(){
            Context context = deviceName.getContext();
            SpannableString buyArcSpannable = new SpannableString(context.getString(R.string.no_history_buy_arc));

            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    if(listener != null){
                        listener.openBuyKATANAURL();
                    }
                }

                @Override
                public void updateDrawState(@NonNull TextPaint textPaint) {
                    // Calling super first keeps the base link styling. The underline and turquoise
                    // color are then applied over it.
                    super.updateDrawState(textPaint);
                    textPaint.setUnderlineText(true);
                    textPaint.setColor(context.getResources().getColor(R.color.turquoise));
                }
            };

            deviceName.setTextColor(context.getResources().getColor(R.color.gray_dark));
            // The link covers the 21 characters before the final character of the text
            int size = context.getString(R.string.no_history_buy_arc).length() - 1;
            // Example: a 40-character string gives size 39, so the span covers indexes 18 to 38. A
            // string shorter than 22 characters makes the start negative, and setSpan then throws
            // IndexOutOfBoundsException.
            buyArcSpannable.setSpan(clickableSpan, size - 21, size, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            return buyArcSpannable;
        }
    }

    /**
     * Callbacks from the adapter to its host. Every call site checks for a null listener first.
     */
    public interface MyDevicesFragmentListener{
        void onPairedDeviceClicked(MyDevicesEntity myDevicesEntity);
        void onHistoryDeviceClicked(MyDevicesEntity myDevicesEntity);
        void onAddDeviceButtonPressed(boolean isKeyFobAvailable);
        /**
         * Called on every setDevices call with true when at least one entity is paired.
         */
        void onDeviceAvailable(boolean isDeviceAvailable);
        void openBuyKATANAURL();
    }
}
