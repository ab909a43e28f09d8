/*
 * Shows the user's devices in a list and sends taps on them to pairing, key-fob or update screens,
 * chosen by device type and by which activity hosts the fragment. The construction arguments
 * supply the user and an is-from-main flag. onCreateView binds the list and creates the two view
 * models. onResume starts observing the stored device list and, when a wallet name is stored, the
 * update check. The adapter calls back into the listener methods here, and host activities get
 * navigation and skip/done requests through the nested interfaces when they implement them.
 */
package com.galsario.aluma.views.my_devices;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galsario.aluma.R;
import com.galsario.aluma.database.entities.MyDevicesEntity;
import com.galsario.aluma.dialogs.BottomDialog;
import com.galsario.aluma.dialogs.ErrorDialog;
import com.galsario.aluma.extendables.BaseFragment;
import com.galsario.aluma.models.firebase.User;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.views.additional_user_info.AdditionalUserInfoDeviceActivity;
import com.galsario.aluma.views.device_pairing.DevicePairingViewModel;
import com.galsario.aluma.views.device_pairing.PairDeviceActivity;
import com.galsario.aluma.views.device_update.OTAUpdateActivity;
import com.galsario.aluma.views.keyfob.AvailableKeyfobsFragment;
import com.galsario.aluma.views.keyfob.KeyFobActivity;
import com.galsario.aluma.views.main.MainActivity;

import java.util.List;

import timber.log.Timber;

/**
 * Acts as the adapter's listener, so every row and button action in the list lands in the
 * overridden methods below.
 */
public class MyDevicesFragment
        extends BaseFragment
        implements MyDevicesAdapter.MyDevicesFragmentListener {


    /**
     * Set by ButterKnife in onCreateView through the generated binding. It is null before that and
     * again after the binding is unbound.
     */
    @BindView(R.id.my_devices_rw)
    RecyclerView myDevicesRW;

    private MyDevicesViewModel myDevicesViewModel;
    DevicePairingViewModel devicePairingViewModel;
    /**
     * Read from the arguments in onCreate. If the fragment was built without arguments, user stays
     * null and isFromMain stays false.
     */
    User user;
    boolean isFromMain;
    /**
     * Host-activity callbacks are set in onAttach only when the host implements the matching
     * interface, and are cleared in onDetach.
     */
    private AvailableKeyfobsFragment.NavigateToKeyFobFragmentListener navigateToKeyFobListener;
    private MyDevicesAdapter myDevicesAdapter;
    private ShowSkipDoneButton showSkipDoneButton;
    NavigateDeviceScreens navigateDeviceScreensListener;

    // region FRAGMENT
    public MyDevicesFragment() {
    }

    /**
     * Arguments go into a Bundle so the framework can restore them when it recreates the fragment.
     * The keys must match the ones read back in onCreate.
     */
    public static MyDevicesFragment newInstance(User user, boolean isFromMain) {
        MyDevicesFragment fragment = new MyDevicesFragment();
        Bundle args = new Bundle();
        args.putParcelable("FireUser", user);
        args.putBoolean("IsFromMain", isFromMain);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            user = getArguments().getParcelable("FireUser");
            isFromMain = getArguments().getBoolean("IsFromMain");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_device, container, false);
        setUnbinder(ButterKnife.bind(this, view));
        // Both view models are scoped to this fragment, so they outlive configuration changes but
        // are not shared with the host activity or with other fragments.
        myDevicesViewModel = new ViewModelProvider(this).get(MyDevicesViewModel.class);
        devicePairingViewModel = new ViewModelProvider(MyDevicesFragment.this).get(DevicePairingViewModel.class);
        // Must run after binding, because it uses myDevicesRW. It also relies on onCreate having
        // already set isFromMain, which the adapter takes when it is constructed.
        initRecyclerView();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the wallet version check repeats each time the screen comes
        // back. Both observers write to the adapter created in onCreateView.
        observeWalletUpdate();
        observeMyDevices();
    }

    // endregion
    // region LISTENERS

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof MyDevicesFragment.NavigateDeviceScreens) {
            navigateDeviceScreensListener = (MyDevicesFragment.NavigateDeviceScreens) context;
        }
        if (context instanceof AvailableKeyfobsFragment.NavigateToKeyFobFragmentListener) {
            navigateToKeyFobListener = (AvailableKeyfobsFragment.NavigateToKeyFobFragmentListener) context;
        }
        if (context instanceof MyDevicesFragment.ShowSkipDoneButton) {
            showSkipDoneButton = (MyDevicesFragment.ShowSkipDoneButton) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host references keeps a detached fragment from holding on to its former
        // activity.
        navigateDeviceScreensListener = null;
        navigateToKeyFobListener = null;
        showSkipDoneButton = null;
    }

    /**
     * Initialize RecyclerView.
     */
    private void initRecyclerView() {
        Timber.d("initRecyclerView()");
        // The adapter gets isFromMain once here and reports user actions back through this
        // fragment as its listener.
        myDevicesAdapter = new MyDevicesAdapter(isFromMain, this);
        myDevicesRW.setAdapter(myDevicesAdapter);
        myDevicesRW.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    /**
     * If a wallet is stored as the device name, check whether it needs an update.
     */
    private void observeWalletUpdate() {
        // The stored device name is passed on as the device id for the local version lookup.
        // Nothing happens unless the name contains the wallet marker string.
        String arcType = Tools.getSharedPreferences(getActivity()).getCustomString("ArcDeviceName");

        if (arcType.contains("KATANAWallet:")) {
            myDevicesViewModel.fetchVersionUrl(arcType);

            myDevicesViewModel.getVersionUrls().observeEvent(this, urls -> {
                // A null or empty list clears the update flag; fetchVersionUrl posts an empty list
                // when no update is needed and on every failure.
                myDevicesAdapter.setDeviceNeedsUpdate(urls != null && !urls.isEmpty());
            });
        }
    }


    /**
     * Observe paired devices.
     */
    private void observeMyDevices() {
        // Observed with the fragment as lifecycle owner, so LiveData delivers list changes only
        // while the fragment is started.
        myDevicesViewModel.getMyDevicesLiveData().observe(this, s -> {
            myDevicesAdapter.setDevices(s);
            checkIfNewDeviceWasPreviouslyPaired(s);
        });
    }

    /**
     * Marks every paired wallet device as previously paired in shared preferences.
     *
     * @param myDevicesEntities - List of paired devices.
     */
    private void checkIfNewDeviceWasPreviouslyPaired(List<MyDevicesEntity> myDevicesEntities) {

        // Each wallet entry writes true under a key equal to its device id, so a repeated id just
        // rewrites the same key. Other device types are skipped, and an empty list writes nothing.
        for (MyDevicesEntity entity : myDevicesEntities) {
            if ("katana_wallet".equals(entity.device_type)) {
                Tools.getSharedPreferences(getActivity()).setCustomBoolean(entity.id, true);
            }
        }
    }

    // endregion
    // region ADAPTER LISTENERS

    /**
     * Add new device button clicked.
     *
     * @param isKeyFobAvailable - whether Key Fob is available for adding.
     */
    @Override
    public void onAddDeviceButtonPressed(boolean isKeyFobAvailable) {
        // The first two callbacks below match the arc and wallet labels passed here, in that
        // order. onThirdOption handles the key fob.
        BottomDialog.ShowDialog(getContext(),
                getString(R.string.add_new_device),
                getString(R.string.katana_arc_name),
                getString(R.string.katana_wallet_name),
                null,
                new BottomDialog.DialogInteraction() {

                    // Add Arc device
                    @Override
                    public void onFirstOption() {
                        // Starts the paired-device lookup, then observes getPairedDevice for its
                        // answer. A non-null device means one is already paired, so the info
                        // dialog shows instead of starting pairing.
                        devicePairingViewModel.getPairedKATANADevice();
                        devicePairingViewModel.getPairedDevice().observeEvent(MyDevicesFragment.this, myDevicesEntity -> {
                            if (myDevicesEntity != null) {
                                ErrorDialog.ShowEditDialog(
                                        getString(R.string.error_title_info),
                                        getString(R.string.already_paired_to_device),
                                        null,
                                        getString(R.string.ok),
                                        new ErrorDialog.ErrorDialogInteraction() {
                                            @Override
                                            public void onBottomButtonClick() {

                                            }

                                            @Override
                                            public void onTopButtonClick() {

                                            }
                                        },
                                        getContext());
                            } else {
                                // Passes the fragment's own isFromMain flag and a device type for
                                // the new pairing, with no device id.
                                PairDeviceActivity.startActivityFromMyDevices(getActivity(), isFromMain, null, "katana_arc");
                            }

                            // Removes this fragment's observers from the paired-device LiveData
                            // after the first answer, so observers added by earlier taps do not
                            // fire again on later lookups.
                            devicePairingViewModel.getPairedDevice().removeObservers(MyDevicesFragment.this);
                        });
                    }

                    // Add Wallet device
                    @Override
                    public void onSecondOption() {
                        // Same already-paired check as the arc option. Only the device type handed
                        // to the pairing screen differs.
                        devicePairingViewModel.getPairedKATANADevice();
                        devicePairingViewModel.getPairedDevice().observeEvent(MyDevicesFragment.this, myDevicesEntity -> {
                            if (myDevicesEntity != null) {
                                ErrorDialog.ShowEditDialog(
                                        getString(R.string.error_title_info),
                                        getString(R.string.already_paired_to_device),
                                        null,
                                        getString(R.string.ok),
                                        new ErrorDialog.ErrorDialogInteraction() {
                                            @Override
                                            public void onBottomButtonClick() {

                                            }

                                            @Override
                                            public void onTopButtonClick() {

                                            }
                                        },
                                        getContext());
                            } else {
                                PairDeviceActivity.startActivityFromMyDevices(getActivity(), isFromMain, null, "katana_wallet");
                            }
                            devicePairingViewModel.getPairedDevice().removeObservers(MyDevicesFragment.this);
                        });
                    }

                    // Enable Key Fob
                    @Override
                    public void onThirdOption() {
                        // When the adapter reported no key fob available, choosing this option
                        // does nothing.
                        if (!isKeyFobAvailable) {
                            return;
                        }
                        // Inside KeyFobActivity, the host switches screens itself through the
                        // navigation callback. From any other host, a new key-fob activity is
                        // started with the current user.
                        if (getActivity() instanceof KeyFobActivity) {
                            navigateDeviceScreensListener.onNavigateToKeyFob();
                        } else {
                            KeyFobActivity.StartActivityFromMain(getActivity(), true, false, null, user);
                        }
                    }
                });
    }


    /**
     * Routes by device type, then by host activity. For example, a wallet tapped in MainActivity
     * while the adapter's update flag is set opens the OTA update screen. The same wallet with the
     * flag cleared, or an arc device, opens pairing with the from-main flag true. Other device
     * types and other hosts do nothing.
     */
    @Override
    public void onPairedDeviceClicked(MyDevicesEntity myDevicesEntity) {
        // Navigate to Key Fob screen
        if ("katana_keyfob".equals(myDevicesEntity.device_type)) {
            if (getActivity() instanceof KeyFobActivity) {
                // The paired-list click passes true here, where the history-list click passes
                // false.
                navigateToKeyFobListener.onNavigateToKeyFobFragment(myDevicesEntity.id, true);
            } else if (getActivity() instanceof MainActivity) {
                KeyFobActivity.StartActivityFromMain(getActivity(), true, true, myDevicesEntity.id, user);
            } else if (getActivity() instanceof AdditionalUserInfoDeviceActivity) {
                // From the extra-info activity, the entity's own is_paired value is passed instead
                // of the fixed true used from MainActivity.
                KeyFobActivity.StartActivityFromMain(getActivity(), false, myDevicesEntity.is_paired, myDevicesEntity.id, user);
            }

        } else if ("katana_arc".equals(myDevicesEntity.device_type) || "katana_wallet".equals(myDevicesEntity.device_type)) {
            if (getActivity() instanceof KeyFobActivity) {
                PairDeviceActivity.startActivityFromMyDevices(getActivity(), false, myDevicesEntity.id, myDevicesEntity.device_type);
            } else if (getActivity() instanceof MainActivity) {
                // Only wallets go to the update screen. The flag reflects the last URL list that
                // observeWalletUpdate received.
                if (myDevicesAdapter.getDeviceNeedsUpdate() && "katana_wallet".equals(myDevicesEntity.device_type)) {
                    OTAUpdateActivity.StartActivity(getActivity());
                } else {
                    PairDeviceActivity.startActivityFromMyDevices(getActivity(), true, myDevicesEntity.id, myDevicesEntity.device_type);
                }
            } else if (getActivity() instanceof AdditionalUserInfoDeviceActivity) {
                PairDeviceActivity.startActivityFromMyDevices(getActivity(), false, myDevicesEntity.id, myDevicesEntity.device_type);
            }
        }
    }

    /**
     * Mirrors onPairedDeviceClicked for key fobs, apart from the false flag in KeyFobActivity. For
     * arc and wallet entries it checks connection state in shared preferences instead of the
     * update flag.
     */
    @Override
    public void onHistoryDeviceClicked(MyDevicesEntity myDevicesEntity) {
        // Navigate to Key Fob screen
        if ("katana_keyfob".equals(myDevicesEntity.device_type)) {
            if (getActivity() instanceof KeyFobActivity) {
                navigateToKeyFobListener.onNavigateToKeyFobFragment(myDevicesEntity.id, false);
            } else if (getActivity() instanceof MainActivity) {
                KeyFobActivity.StartActivityFromMain(getActivity(), true, true, myDevicesEntity.id, user);
            } else if (getActivity() instanceof AdditionalUserInfoDeviceActivity) {
                KeyFobActivity.StartActivityFromMain(getActivity(), false, myDevicesEntity.is_paired, myDevicesEntity.id, user);
            }

        } else if ("katana_arc".equals(myDevicesEntity.device_type) || "katana_wallet".equals(myDevicesEntity.device_type)) {
            // The dialog shows when isDeviceConnected is true, or when it is false and isLinkLoss
            // is true. For example, connected=false with linkLoss=true still shows it, and only
            // both flags false reaches pairing.
            if (Tools.getSharedPreferences(getContext()).getCustomBoolean("isDeviceConnected") ||
                    (!Tools.getSharedPreferences(getContext()).getCustomBoolean("isDeviceConnected") && Tools.getSharedPreferences(getContext()).getCustomBoolean("isLinkLoss"))) {
                ErrorDialog.ShowEditDialog(
                        getString(R.string.error_title_info),
                        getString(R.string.already_paired_to_device),
                        null,
                        getString(R.string.ok),
                        new ErrorDialog.ErrorDialogInteraction() {
                            @Override
                            public void onBottomButtonClick() {

                            }

                            @Override
                            public void onTopButtonClick() {

                            }
                        },
                        getContext());
            } else {

                Timber.i("ACTIVITY %s", getActivity());

                // Key-fob and extra-info hosts pass false as the from-main flag and MainActivity
                // passes true, the same split as in onPairedDeviceClicked.
                if (getActivity() instanceof KeyFobActivity || getActivity() instanceof AdditionalUserInfoDeviceActivity) {
                    PairDeviceActivity.startActivityFromMyDevices(getActivity(), false, myDevicesEntity.id, myDevicesEntity.device_type);
                } else if (getActivity() instanceof MainActivity) {
                    PairDeviceActivity.startActivityFromMyDevices(getActivity(), true, myDevicesEntity.id, myDevicesEntity.device_type);
                }
            }
        }
    }

    /**
     * Called by the adapter: true asks the host to show its Done button, false its Skip button.
     */
    @Override
    public void onDeviceAvailable(boolean isDeviceAvailable) {
        if (isDeviceAvailable) {
            showSkipDoneButton.onShowDoneButton();
        } else {
            showSkipDoneButton.onShowSkipButton();
        }
    }

    @Override
    public void openBuyKATANAURL() {
        Tools.openURL(getActivity(), "https://www.shop.example/wallet/");
    }

    // endregion
    // region INTERFACES

    public interface ShowSkipDoneButton {
        /**
         * Implemented by the host activity; onDeviceAvailable chooses which of the two methods to
         * call.
         */
        void onShowDoneButton();

        void onShowSkipButton();
    }

    /**
     * Implemented by a host that can show the key-fob screen itself; onThirdOption calls it when
     * the host is KeyFobActivity.
     */
    public interface NavigateDeviceScreens {
        void onNavigateToKeyFob();
    }
    // endregion
}
