/*
 * Runs a timed scan for nearby key fobs and lists those the user has not registered yet. On view
 * creation a dialog offers to start. Its OK button, the refresh button and the no-results dialog
 * all call searchKeyFobs. That method starts discovery and collects beacons that arrive as local
 * broadcasts while the fragment is resumed. After ten seconds it stops discovery, drops beacons
 * whose major matches a stored device id and hands the rest to the adapter. The host context must
 * implement both listener interfaces, since onAttach casts it to each.
 */
package com.galsario.aluma.views.keyfob;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galsario.aluma.R;
import com.galsario.aluma.database.entities.MyDevicesEntity;
import com.galsario.aluma.dialogs.ErrorDialog;
import com.galsario.aluma.extendables.BaseFragment;
import com.galsario.aluma.ibeacon.Beacon;
import com.galsario.aluma.jobs.ToolsBeacon;
import com.galsario.aluma.views.my_devices.MyDevicesViewModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import timber.log.Timber;

public class AvailableKeyfobsFragment extends BaseFragment {

    private NavigateToKeyFobFragmentListener navigateToKeyFobFragmentListener;
    private NavigateBackListener navigateBackListener;

    private AvailableKeyFobsAdapter adapter;
    private MyDevicesViewModel myDevicesViewModel;
    /**
     * Filled by the broadcast receiver during a scan. The set drops repeat sightings as far as
     * Beacon's equals and hashCode treat them as equal.
     */
    private Set<Beacon> discoveredBeacons = new HashSet<>();

    @BindView(R.id.refresh_keyfob_info_and_button_layout)
    public LinearLayout refreshKeyFobList;
    @BindView(R.id.available_keyFobs_rw)
    public RecyclerView availableKeyFobsRw;

    public AvailableKeyfobsFragment() {
        // Required empty public constructor
    }

    public static AvailableKeyfobsFragment newInstance() {
        return new AvailableKeyfobsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_available_keyfobs, container, false);
        setUnbinder(ButterKnife.bind(this, view));
        // The view model is scoped to this fragment, so the observer below sees this fragment's
        // copy of the registered devices.
        myDevicesViewModel = ViewModelProviders.of(this).get(MyDevicesViewModel.class);

        initRecyclerView();

        // Shown on every view creation. Cancel navigates back and OK starts the first scan.
        ErrorDialog.ShowEditDialog(getString(R.string.error_title_info),
                getString(R.string.keyfob_scan_message),
                getString(R.string.cancel),
                getString(R.string.ok),
                new ErrorDialog.ErrorDialogInteraction() {
                    @Override
                    public void onTopButtonClick() {
                        navigateBackListener.onNavigateBack();
                    }

                    @Override
                    public void onBottomButtonClick() {
                        searchKeyFobs();
                    }
                }, getContext());
        return view;
    }

    private void initRecyclerView() {
        // This runs after onAttach, so the adapter receives the host as its listener. The adapter
        // keeps that reference even after onDetach nulls the field.
        adapter = new AvailableKeyFobsAdapter(navigateToKeyFobFragmentListener);
        availableKeyFobsRw.setLayoutManager(new LinearLayoutManager(getContext()));
        availableKeyFobsRw.setAdapter(adapter);
    }

    @OnClick(R.id.btn_refresh_keyfob_list)
    public void refreshKeyFobList() {
        searchKeyFobs();
    }

    // Scans for key fobs for 10 seconds, then shows those not already registered
    private void searchKeyFobs() {
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            showBluetoothOffDialog();
            return;
        }

        showProgress();
        refreshKeyFobList.setVisibility(View.GONE);
        // Clearing before discovery starts means the results hold only beacons seen during this
        // scan.
        discoveredBeacons.clear();

        ToolsBeacon.startKeyFobDiscovery();
        // The Handler is tied to the calling thread's looper, the main thread here, so the
        // callback can touch views and the adapter.
        new Handler().postDelayed(() -> {
            ToolsBeacon.stopKeyFobDiscovery();

            // Dropping earlier observers keeps repeated scans from stacking callbacks. The new
            // observer receives the current device list at once and runs again whenever that list
            // changes.
            myDevicesViewModel.getMyDevicesLiveData().removeObservers(this);
            myDevicesViewModel.getMyDevicesLiveData().observe(this, myDevices -> {
                Set<Beacon> setOfRegisteredBeacons = new HashSet<>();

                Timber.d("From DB: %s", myDevices);
                Timber.d("Discovered: %s", discoveredBeacons);
                for (MyDevicesEntity myDevice : myDevices) {
                    for (Beacon beacon : discoveredBeacons) {
                        // Matching is by text. For example, a stored device with id "1234" matches
                        // a beacon whose major is 1234.
                        if (myDevice.id.equals(String.valueOf(beacon.getMajor()))) {
                            setOfRegisteredBeacons.add(beacon);
                        }
                    }
                }
                // Removal happens after the nested loops finish, so discoveredBeacons is not
                // changed while those loops iterate over it.
                for (Beacon registeredBeacon : setOfRegisteredBeacons) {
                    discoveredBeacons.remove(registeredBeacon);
                }
                Timber.d("Final devices: %s", discoveredBeacons);
                if (discoveredBeacons.isEmpty()) {
                    adapter.clearKeyFobs();
                    showNoBeaconsFoundDialog();
                } else {
                    // Row order follows the HashSet's iteration order and is not sorted.
                    adapter.setKeyFobs(new ArrayList<>(discoveredBeacons));
                    refreshKeyFobList.setVisibility(View.VISIBLE);
                }
                hideProgress();
            });
        }, (10 * 1000));
    }

    private void showBluetoothOffDialog() {
        ErrorDialog.ShowEditDialog(getString(R.string.error_title),
                getString(R.string.start_bluetooth),
                null,
                getString(R.string.ok),
                new ErrorDialog.ErrorDialogInteraction() {
                    @Override
                    public void onTopButtonClick() {
                    }

                    @Override
                    public void onBottomButtonClick() {
                        navigateBackListener.onNavigateBack();
                    }
                }, getContext());
    }

    private void showNoBeaconsFoundDialog() {
        // The guard matters because getString needs the fragment to be attached.
        if (isAdded()) {
            ErrorDialog.ShowEditDialog(getString(R.string.error_title),
                    getString(R.string.no_keyfobs_message),
                    getString(R.string.cancel),
                    getString(R.string.refresh),
                    new ErrorDialog.ErrorDialogInteraction() {
                        @Override
                        public void onTopButtonClick() {
                            navigateBackListener.onNavigateBack();
                        }

                        @Override
                        public void onBottomButtonClick() {
                            searchKeyFobs();
                        }
                    }, getContext());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement both interfaces fails here with a ClassCastException.
        navigateToKeyFobFragmentListener = (NavigateToKeyFobFragmentListener) context;
        navigateBackListener = (NavigateBackListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        navigateToKeyFobFragmentListener = null;
        navigateBackListener = null;
        // Beacons from a scan do not carry over to a later attach.
        discoveredBeacons.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered only while resumed, so beacons announced while the fragment
        // is paused are not collected.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(keyFobsDiscoveredReceiver,
                new IntentFilter("keyfob_discovered"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(keyFobsDiscoveredReceiver);
    }

    public interface NavigateToKeyFobFragmentListener {
        void onNavigateToKeyFobFragment(String keyFobId, boolean isNewKeyfob);
    }

    public interface NavigateBackListener {
        void onNavigateBack();
    }

    private BroadcastReceiver keyFobsDiscoveredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.d("Discovered Key Fob");
            // The beacon is read from the extra whose key is the text of R.string.beacon.
            discoveredBeacons.add(intent.getParcelableExtra(getString(R.string.beacon)));
        }
    };
}
