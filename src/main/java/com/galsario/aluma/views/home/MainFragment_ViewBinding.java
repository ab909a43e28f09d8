/*
 * Wires MainFragment's view fields and click handlers to the inflated home layout and clears them
 * again in unbind. The constructor looks up each view by id and throws if a required one is
 * missing or of the wrong type. It stores each clickable view in a private field and gives it a
 * debouncing listener that calls one MainFragment method. Only the add-to-safe-list button is
 * optional: it is looked up without the required check and skipped when absent. unbind must follow
 * the constructor once; it nulls the fragment's fields and removes every listener set here.
 */
package com.galsario.aluma.views.home;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galsario.aluma.R;
import com.galsario.aluma.utils.views.CircleImageView;

public class MainFragment_ViewBinding implements Unbinder {
    /**
     * Set in the constructor and cleared by unbind; that null state is what makes a second unbind
     * throw.
     */
    private MainFragment target;

    /**
     * Each private View field below holds one clickable view so unbind can remove its listener;
     * only view7f0a007d can stay null, when the layout has no add-to-safe-list button.
     */
    private View view7f0a00a8;

    private View view7f0a0093;

    private View view7f0a00b7;

    private View view7f0a0401;

    private View view7f0a0402;

    private View view7f0a00a0;

    private View view7f0a0080;

    private View view7f0a0081;

    private View view7f0a007d;

    public MainFragment_ViewBinding(final MainFragment target, View source) {
        this.target = target;

        View view;
        // Bound as a plain View, so any view type with this id is accepted; the fields after it
        // are checked against their declared classes.
        target.vMapTouchDetection = Utils.findRequiredView(source, R.id.v_map_touch_detection, "field 'vMapTouchDetection'");
        target.rlRoot = Utils.findRequiredViewAsType(source, R.id.root_View, "field 'rlRoot'", RelativeLayout.class);
        target.layBottomControl = Utils.findRequiredViewAsType(source, R.id.layout_bottom_control, "field 'layBottomControl'", LinearLayout.class);
        target.layButtons = Utils.findRequiredViewAsType(source, R.id.button_layout, "field 'layButtons'", LinearLayout.class);
        target.rvSafeList = Utils.findRequiredViewAsType(source, R.id.rv_safe_list, "field 'rvSafeList'", RecyclerView.class);
        target.nsvSafetyCircleAlertLayout = Utils.findRequiredViewAsType(source, R.id.nsv_safety_circle_alert_layout, "field 'nsvSafetyCircleAlertLayout'", NestedScrollView.class);
        target.clSafetyEngaged = Utils.findRequiredViewAsType(source, R.id.cl_safety_engaged, "field 'clSafetyEngaged'", ConstraintLayout.class);
        target.layEmptySafeList = Utils.findRequiredViewAsType(source, R.id.lay_empty_safe_list, "field 'layEmptySafeList'", LinearLayout.class);
        target.tvEmptySafeList = Utils.findRequiredViewAsType(source, R.id.empty_safe_list_text, "field 'tvEmptySafeList'", TextView.class);
        // The message names both the field and the handler and appears in the exception if the id
        // is absent; castView then checks the type separately.
        view = Utils.findRequiredView(source, R.id.btn_send_alert, "field 'btnSendAlarm' and method 'sendAlert'");
        target.btnSendAlarm = Utils.castView(view, R.id.btn_send_alert, "field 'btnSendAlarm'", Button.class);
        view7f0a00a8 = view;
        // The debouncing listener ignores taps that arrive before it re-enables on the next
        // main-thread pass, so a double tap triggers sendAlert once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.sendAlert();
            }
        });
        // The btn_im_ok view goes into btnCancelAlarm and calls cancelAlarm; the id and the field
        // name differ, so trace this button in the layout by its id.
        view = Utils.findRequiredView(source, R.id.btn_im_ok, "field 'btnCancelAlarm' and method 'cancelAlarm'");
        target.btnCancelAlarm = Utils.castView(view, R.id.btn_im_ok, "field 'btnCancelAlarm'", Button.class);
        view7f0a0093 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.cancelAlarm();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_wwm_alert, "field 'btnWalkWMe' and method 'onWalkWMe'");
        target.btnWalkWMe = Utils.castView(view, R.id.btn_wwm_alert, "field 'btnWalkWMe'", Button.class);
        view7f0a00b7 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onWalkWMe();
            }
        });
        // A plain field with no click handler, so no view is stored for unbind.
        target.ll_safeListLayout = Utils.findRequiredViewAsType(source, R.id.ll_small_safe_list, "field 'll_safeListLayout'", LinearLayout.class);
        view = Utils.findRequiredView(source, R.id.v_locate_me, "field 'ivLocateMe' and method 'locateMe'");
        target.ivLocateMe = Utils.castView(view, R.id.v_locate_me, "field 'ivLocateMe'", ImageView.class);
        view7f0a0401 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.locateMe();
            }
        });
        // Both locate-me views call the same locateMe method, but each has its own listener and
        // stored field and must be detached separately in unbind.
        view = Utils.findRequiredView(source, R.id.v_locate_me_secondary, "field 'ivLocateMeSecondary' and method 'locateMe'");
        target.ivLocateMeSecondary = Utils.castView(view, R.id.v_locate_me_secondary, "field 'ivLocateMeSecondary'", ImageView.class);
        view7f0a0402 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.locateMe();
            }
        });
        target.safeListSectionTitle = Utils.findRequiredViewAsType(source, R.id.safe_list_section_title, "field 'safeListSectionTitle'", TextView.class);
        view = Utils.findRequiredView(source, R.id.btn_promotional, "field 'btnPromotional' and method 'clickPromoButton'");
        target.btnPromotional = Utils.castView(view, R.id.btn_promotional, "field 'btnPromotional'", Button.class);
        view7f0a00a0 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickPromoButton();
            }
        });
        // Declared as ImageButton rather than Button, so castView fails if the layout uses another
        // type for this id.
        view = Utils.findRequiredView(source, R.id.btn_battery_status, "field 'btnBatteryStatus' and method 'pingBatteryStatus'");
        target.btnBatteryStatus = Utils.castView(view, R.id.btn_battery_status, "field 'btnBatteryStatus'", ImageButton.class);
        view7f0a0080 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.pingBatteryStatus();
            }
        });
        target.civSafetyEngaged = Utils.findRequiredViewAsType(source, R.id.image_safety_engaged, "field 'civSafetyEngaged'", CircleImageView.class);
        target.tvSafetyEngaged = Utils.findRequiredViewAsType(source, R.id.name_safety_engaged, "field 'tvSafetyEngaged'", TextView.class);
        target.clHomeBattery = Utils.findRequiredViewAsType(source, R.id.cl_home_battery, "field 'clHomeBattery'", ConstraintLayout.class);
        target.progressBarBattery = Utils.findRequiredViewAsType(source, R.id.progress_bar_battery, "field 'progressBarBattery'", ProgressBar.class);
        // Using findViewById instead of findRequiredView makes this button optional: when it is
        // absent, no listener is attached and view7f0a007d stays null.
        view = source.findViewById(R.id.btn_add_to_safe_list);
        if (view != null) {
            view7f0a007d = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View p0) {
                    target.openSafeListScreen();
                }
            });
        }
        // This view has a handler but no field in MainFragment, so only the stored view tracks it
        // for unbind.
        view = Utils.findRequiredView(source, R.id.btn_call_911, "method 'call911'");
        view7f0a0081 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.call911();
            }
        });
    }

    @Override
    public void unbind() {
        MainFragment target = this.target;
        // A second call throws because the first call set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Only the fragment's references are nulled here; the views themselves are changed only by
        // losing their listeners below.
        target.vMapTouchDetection = null;
        target.rlRoot = null;
        target.layBottomControl = null;
        target.layButtons = null;
        target.rvSafeList = null;
        target.nsvSafetyCircleAlertLayout = null;
        target.clSafetyEngaged = null;
        target.layEmptySafeList = null;
        target.tvEmptySafeList = null;
        target.btnSendAlarm = null;
        target.btnCancelAlarm = null;
        target.btnWalkWMe = null;
        target.ll_safeListLayout = null;
        target.ivLocateMe = null;
        target.ivLocateMeSecondary = null;
        target.safeListSectionTitle = null;
        target.btnPromotional = null;
        target.btnBatteryStatus = null;
        target.civSafetyEngaged = null;
        target.tvSafetyEngaged = null;
        target.clHomeBattery = null;
        target.progressBarBattery = null;

        // Removing each listener drops the anonymous class's reference to target, so these views
        // stop calling into the fragment after unbind.
        view7f0a00a8.setOnClickListener(null);
        view7f0a00a8 = null;
        view7f0a0093.setOnClickListener(null);
        view7f0a0093 = null;
        view7f0a00b7.setOnClickListener(null);
        view7f0a00b7 = null;
        view7f0a0401.setOnClickListener(null);
        view7f0a0401 = null;
        view7f0a0402.setOnClickListener(null);
        view7f0a0402 = null;
        view7f0a00a0.setOnClickListener(null);
        view7f0a00a0 = null;
        view7f0a0080.setOnClickListener(null);
        view7f0a0080 = null;
        // This null check matches the optional lookup in the constructor; every other stored view
        // came from a required lookup and is always set.
        if (view7f0a007d != null) {
            view7f0a007d.setOnClickListener(null);
            view7f0a007d = null;
        }
        view7f0a0081.setOnClickListener(null);
        view7f0a0081 = null;
    }
}
