/*
 * Binds the onboarding activity's views by resource id into its fields and wires two clicks: the
 * create/login button calls loginCreate and the back view calls back. Every lookup is required, so
 * the layout must already be set, or the constructor throws. unbind clears the fields and both
 * listeners, and throws if it is called a second time.
 */
package com.galsario.aluma.views.onboarding_steps.login_signup;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galsario.aluma.R;

public class OnboardingActivity_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind; a null value marks the binding as already cleared.
     */
    private OnboardingActivity target;

    /**
     * Both click sources are kept for listener removal in unbind; the back view has no field in
     * the activity.
     */
    private View btnCreateLoginView;
    private View btnBackView;

    public OnboardingActivity_ViewBinding(OnboardingActivity target) {
        // The decor view spans the whole window, so every id in the activity's content can be
        // found from it.
        this(target, target.getWindow().getDecorView());
    }

    public OnboardingActivity_ViewBinding(final OnboardingActivity target, View source) {
        this.target = target;

        View view;
        target.tvTopLabel = Utils.findRequiredViewAsType(source, R.id.tv_top_label, "field 'tvTopLabel'", TextView.class);
        target.etEmail = Utils.findRequiredViewAsType(source, R.id.email, "field 'etEmail'", AutoCompleteTextView.class);
        target.etPassword = Utils.findRequiredViewAsType(source, R.id.password, "field 'etPassword'", EditText.class);

        // A single lookup serves both the btCreateLogin field and the click handler, so the same
        // view gets the cast and the listener.
        view = Utils.findRequiredView(source, R.id.btn_create_login, "field 'btCreateLogin' and method 'loginCreate'");
        target.btCreateLogin = Utils.castView(view, R.id.btn_create_login, "field 'btCreateLogin'", Button.class);
        btnCreateLoginView = view;
        // Rapid repeated taps are debounced; doClick ignores the clicked view and calls
        // loginCreate.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.loginCreate();
            }
        });

        target.swRememberMe = Utils.findRequiredViewAsType(source, R.id.switch_remember_me, "field 'swRememberMe'", SwitchCompat.class);
        target.swAge = Utils.findRequiredViewAsType(source, R.id.switch_age, "field 'swAge'", SwitchCompat.class);
        target.ageRestriction = Utils.findRequiredViewAsType(source, R.id.age_over_13, "field 'ageRestriction'", TextView.class);

        target.rlTiledBackground = Utils.findRequiredViewAsType(source, R.id.tiled_background, "field 'rlTiledBackground'", RelativeLayout.class);
        target.rlUpperTriangle = Utils.findRequiredViewAsType(source, R.id.upper_triangle, "field 'rlUpperTriangle'", RelativeLayout.class);
        target.rlLowerTriangle = Utils.findRequiredViewAsType(source, R.id.lower_triangle, "field 'rlLowerTriangle'", RelativeLayout.class);
        target.loginButtons = Utils.findRequiredViewAsType(source, R.id.login_buttons, "field 'loginButtons'", RelativeLayout.class);

        // The back view is bound only for its click and is stored just in btnBackView.
        view = Utils.findRequiredView(source, R.id.btn_back, "method 'back'");
        btnBackView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.back();
            }
        });
    }

    @Override
    public void unbind() {
        // Nulling this.target before clearing fields makes any later unbind throw instead of
        // repeating the work.
        OnboardingActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        this.target = null;

        target.tvTopLabel = null;
        target.etEmail = null;
        target.etPassword = null;
        target.btCreateLogin = null;
        target.swRememberMe = null;
        target.swAge = null;
        target.ageRestriction = null;

        target.rlTiledBackground = null;
        target.rlUpperTriangle = null;
        target.rlLowerTriangle = null;
        target.loginButtons = null;

        // The listeners capture the activity, so removing them stops clicks from reaching it and
        // releases the views' hold on it.
        btnCreateLoginView.setOnClickListener(null);
        btnCreateLoginView = null;
        btnBackView.setOnClickListener(null);
        btnBackView = null;
    }
}
