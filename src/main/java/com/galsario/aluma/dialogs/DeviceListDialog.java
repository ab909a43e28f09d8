/*
 * Shows a dimmed list of Bluetooth devices and reports which one the user picks; a touch outside
 * does not close it. ShowDialog builds the dialog, stores the device list and listener, then shows
 * it. The first show runs onCreate, which binds the views, hands the stored list to a
 * DeviceListAdapter in a vertical RecyclerView and forwards row clicks. Each choice, a device or
 * cancel, first dismisses the dialog and then calls the listener if one is set.
 */
package com.galsario.aluma.dialogs;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galsario.aluma.R;
import com.galsario.aluma.adapters.DeviceListAdapter;
import com.galsario.aluma.extendables.BaseDialog;

import java.util.List;

public class DeviceListDialog extends BaseDialog {

    @BindView(R.id.rv_device_list)
    RecyclerView rvDeviceList;
    /**
     * Created in onCreate, so it is null until the dialog has first been shown.
     */
    DeviceListAdapter adapter;

    private DeviceListInteraction listener;

    /**
     * Read only in onCreate, so it must be set before the first show for the adapter to receive
     * it.
     */
    private List<BluetoothDevice> deviceList;

    /**
     * The setters run before show() because onCreate reads the list and the listener's holder
     * during the first show.
     */
    public static void ShowDialog(List<BluetoothDevice> devices, DeviceListInteraction listener, Context context) {

        DeviceListDialog errorDialog = new DeviceListDialog(context);
        errorDialog.setDeviceList(devices);
        errorDialog.setListener(listener);


        // The animation style is applied only when the dialog has a window.
        if (errorDialog.getWindow() != null)
            errorDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        errorDialog.show();
    }

    public void setDeviceList(List<BluetoothDevice> deviceList) {
        this.deviceList = deviceList;
    }

    public DeviceListDialog(Context context) {
        super(context, R.style.Theme_Dialog_Dim);
        this.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_device_list);
        // Binding must follow setContentView, since the views are looked up in the inflated
        // layout.
        ButterKnife.bind(this);

        adapter = new DeviceListAdapter();
        adapter.setDeviceList(deviceList, getContext());
        rvDeviceList.setLayoutManager(new LinearLayoutManager(getContext()));
        rvDeviceList.setAdapter(adapter);
        adapter.setListener(new DeviceListAdapter.DeviceAdapterInteraction() {
            @Override
            public void onDeviceClicked(BluetoothDevice device) {
                // The dialog closes before the listener runs; with a null listener a tap just
                // closes it.
                dismiss();
                if (listener != null)
                    listener.onDeviceSelected(device);
            }
        });
    }

    @Override
    public void show() {
        // Every show, including repeats, sends a local "ProgressDismissOnError" broadcast to
        // in-process receivers before the dialog appears.
        Intent intent = new Intent("ProgressDismissOnError");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        super.show();
    }


    @OnClick(R.id.button_cancel)
    void onCancel() {
        dismiss();
        if (listener != null)
            listener.onCancelClicked();
    }

    public void setListener(DeviceListInteraction listener) {
        this.listener = listener;
    }

    /**
     * These are the callbacks for the two ways the user can close the dialog.
     */
    public interface DeviceListInteraction {
        void onCancelClicked();
        void onDeviceSelected(BluetoothDevice device);

    }
}
