/*
 * Settings screen where the user picks the alarm tone from the sound files found in internal
 * storage. A feature flag fetched in onCreate decides whether the tone card is shown, and
 * onCreateView applies the last known flag value once the views are bound. onCreateView reads the
 * saved settings once: the stored title becomes the adapter's selection, and when no settings
 * exist or the read fails, the first sound is chosen and saved. The list is then laid out,
 * collapsed to four rows with a tap-to-expand row when there are more sounds. Each later row tap
 * is written back through SettingsViewModel.
 */
package com.galsario.aluma.views.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galsario.aluma.R;
import com.galsario.aluma.database.entities.general_info.UserSettingsEntity;
import com.galsario.aluma.extendables.BaseFragment;
import com.galsario.aluma.models.AlarmSound;
import com.galsario.aluma.subscription.FeatureFlagProvider;
import com.galsario.aluma.subscription.FeatureKey;
import com.galsario.aluma.utils.CustomAnimationUtils;
import com.galsario.aluma.utils.MixpanelManager;
import com.galsario.aluma.utils.Tools;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class SettingsFragment extends BaseFragment
        implements AlarmSoundsAdapter.UserSettingsListener {

    /**
     * Row count above which the list starts collapsed behind the tap-to-expand row.
     */
    private static final int MAX_ALARM_SOUNDS_NUMBER = 4;

    private SettingsViewModel settingsViewModel;
    /**
     * Holds the id and tone that get saved; it starts empty and is filled from the stored settings
     * or by settingsError.
     */
    private UserSettingsEntity userSettings = new UserSettingsEntity();

    /**
     * Stays false until the feature flag answers, so the card starts hidden.
     */
    private boolean isPanicToneAvailable = false;

    private Disposable userSettingsDisposable;

    @BindView(R.id.rv_alarm_sounds)
    RecyclerView rvAlarmSounds;
    @BindView(R.id.rl_tap_to_expand)
    RelativeLayout rlTapToExpand;
    @BindView(R.id.panic_tone)
    CardView cvPanicTone;

    AlarmSoundsAdapter alarmSoundsAdapter;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This subscription lives in the CompositeDisposable from getCompositeDisposable rather
        // than being tied to the view.
        CompositeDisposable compositeDisposable = getCompositeDisposable();

        compositeDisposable.add(FeatureFlagProvider.Companion.getInstance()
                .isFeatureAvailable(FeatureKey.CUSTOM_ALARM_TONES)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(isAvailable -> {
                    MixpanelManager.SubscriptionEvents.subscriptionFeatureQuery(FeatureKey.CUSTOM_ALARM_TONES.toString());
                    isPanicToneAvailable = isAvailable;
                    // The flag can arrive before onCreateView binds the views, or after they are
                    // unbound, when cvPanicTone is null; then only the field is set, and
                    // onCreateView applies it later.
                    if (cvPanicTone != null) {
                        showCustomizationCard();
                    }
                }));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        setUnbinder(ButterKnife.bind(this, view));
        // Uses the flag value known so far; a later answer updates the card through the onCreate
        // subscription.
        showCustomizationCard();

        List<AlarmSound> alarmSounds =
                Tools.getAlarmSoundFilesFromInternalStorage(getContext());
        // Sorted before any use, so both the collapsed and the expanded list keep this order,
        // except that the collapsed list moves the selected sound first.
        Collections.sort(alarmSounds, AlarmSound.SORT_BY_NUMBER);
        // The adapter must exist before the settings callback below, which calls setSelectedOne on
        // it.
        initRecyclerView();

        settingsViewModel = new ViewModelProvider(this).get(SettingsViewModel.class);

        // Kept apart from the composite so that onDestroyView can cancel just this read when the
        // view goes away.
        userSettingsDisposable = settingsViewModel.getUserSettingsRx()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<UserSettingsEntity>() {
                    @Override
                    public void onSuccess(UserSettingsEntity userSettingsEntity) {
                        // A stored entity supplies both the id and the tone; a null entity is
                        // handled like a failed read.
                        if (userSettingsEntity != null) {
                            userSettings.setId(userSettingsEntity.getId());
                            userSettings.setAudible_sound(userSettingsEntity.getAudible_sound());
                            alarmSoundsAdapter.setSelectedOne(userSettings.getAudible_sound());
                        } else {
                            settingsError(alarmSounds);
                        }
                        // Runs after the selection is known, because the collapsed list is
                        // reordered around the selected title.
                        setPanicToneCardLayout(alarmSounds);
                    }

                    @Override
                    public void onError(Throwable e) {
                        settingsError(alarmSounds);
                        setPanicToneCardLayout(alarmSounds);
                        Timber.e(e);
                    }
                });

        return view;
    }

    @Override
    public void onDestroyView() {
        // Disposing before the view is torn down stops a late result from touching the adapter and
        // the bound views.
        if (userSettingsDisposable != null) {
            userSettingsDisposable.dispose();
        }
        super.onDestroyView();
    }

    /**
     * Falls back to the first sound: with sounds [A, B] the selection and the stored tone become
     * A, and with no sounds the tone stays empty. The result is saved so that the next read finds
     * settings.
     */
    private void settingsError(List<AlarmSound> alarmSounds) {
        userSettings.setId("alarm_settings");
        userSettings.setAudible_sound("");
        if (!alarmSounds.isEmpty()) {
            alarmSoundsAdapter.setSelectedOne(alarmSounds.get(0).title);
            userSettings.setAudible_sound(alarmSounds.get(0).title);
        }
        settingsViewModel.updateUserSettings(userSettings);
    }

    private void setPanicToneCardLayout(List<AlarmSound> alarmSounds) {
        // Example with six sounds A to F and E selected: the list becomes E, A, B, C, D, F, and
        // only E, A, B, C are shown until the tap row is pressed.
        if (alarmSounds.size() > MAX_ALARM_SOUNDS_NUMBER) {
            rlTapToExpand.setVisibility(View.VISIBLE);

            /*
             * Reorder received sounds, so selected one is first.
             */
            List<AlarmSound> sortedAlarmSounds = new ArrayList<>(alarmSounds);
            // Iterates the original list while editing the copy, so moving an item to the front
            // cannot disturb the loop.
            for (AlarmSound alarmSound : alarmSounds) {
                if (alarmSound.title.equals(userSettings.getAudible_sound())) {
                    sortedAlarmSounds.remove(alarmSound);
                    sortedAlarmSounds.add(0, alarmSound);
                }
            }

            /*
             * Show only allowed sounds num into RecyclerView.
             */
            List<AlarmSound> oldAlarmSoundsList = sortedAlarmSounds.subList(0, 4);
            alarmSoundsAdapter.setAlarmSounds(oldAlarmSoundsList);

            // Waits for the first layout of the collapsed list so its measured height can be read;
            // the listener removes itself so it runs only once.
            ViewTreeObserver.OnGlobalLayoutListener listener = new
                    ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            rvAlarmSounds.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            int oldHeight = rvAlarmSounds.getMeasuredHeight();
                            Timber.d("Previous height: %d", oldHeight);
                            rlTapToExpand.setOnClickListener(v -> {
                                // Shows the full list in its sorted order, not the reordered one,
                                // then waits for the next layout to measure the expanded height.
                                alarmSoundsAdapter.setAlarmSounds(alarmSounds);
                                ViewTreeObserver.OnGlobalLayoutListener l = new ViewTreeObserver
                                        .OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        rvAlarmSounds.getViewTreeObserver()
                                                .removeOnGlobalLayoutListener(this);
                                        int newHeight = rvAlarmSounds.getMeasuredHeight();
                                        Timber.d("Current height: %d", newHeight);
                                        // Hands the collapsed and expanded heights, 650 and the
                                        // tap row to CustomAnimationUtils.expandDescription.
                                        CustomAnimationUtils.expandDescription(rvAlarmSounds,
                                                oldHeight,
                                                newHeight,  650, rlTapToExpand);
                                    }
                                };
                                rvAlarmSounds.getViewTreeObserver()
                                        .addOnGlobalLayoutListener(l);
                            });
                        }
                    };
            rvAlarmSounds.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        } else {
            // With four or fewer sounds, every sound fits, so all are shown and the tap row is
            // hidden.
            alarmSoundsAdapter.setAlarmSounds(alarmSounds);
            rlTapToExpand.setVisibility(View.GONE);
        }
    }

    private void initRecyclerView() {
        // The fragment itself receives row taps through onAlarmSoundClick.
        alarmSoundsAdapter = new AlarmSoundsAdapter(this);
        rvAlarmSounds.setAdapter(alarmSoundsAdapter);
        rvAlarmSounds.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    private void showCustomizationCard() {
        if (isPanicToneAvailable) {
            cvPanicTone.setVisibility(View.VISIBLE);
        } else {
            cvPanicTone.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAlarmSoundClick(String title) {
        userSettings.setAudible_sound(title);
        settingsViewModel.updateUserSettings(userSettings);
    }
}
