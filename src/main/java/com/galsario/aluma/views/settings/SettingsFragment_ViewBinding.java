/*
 * Fills the three view fields of SettingsFragment from the inflated layout and clears them again
 * on unbind. Because of this, the fragment's null checks on those fields tell whether its view is
 * currently bound.
 */
package com.galsario.aluma.views.settings;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galsario.aluma.R;

public class SettingsFragment_ViewBinding implements Unbinder {
    private SettingsFragment target;

    @UiThread
    public SettingsFragment_ViewBinding(SettingsFragment target, View source) {
        this.target = target;

        // Each lookup throws when the id is missing or the view has another type, and the message
        // names the field.
        target.rvAlarmSounds = Utils.findRequiredViewAsType(source, R.id.rv_alarm_sounds, "field 'rvAlarmSounds'", RecyclerView.class);
        target.rlTapToExpand = Utils.findRequiredViewAsType(source, R.id.rl_tap_to_expand, "field 'rlTapToExpand'", RelativeLayout.class);
        target.cvPanicTone = Utils.findRequiredViewAsType(source, R.id.panic_tone, "field 'cvPanicTone'", CardView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        SettingsFragment target = this.target;
        // A second unbind call fails here, because the first call cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.rvAlarmSounds = null;
        target.rlTapToExpand = null;
        target.cvPanicTone = null;
    }
}
