/*
 * Connects HelpFragment's annotated fields to views in the inflated layout and routes taps on the
 * send button to openEmailForm; unbind reverses both and may be called only once per instance.
 */
package com.galsario.aluma.views.help;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galsario.aluma.R;

public class HelpFragment_ViewBinding implements Unbinder {
    private HelpFragment target;

    /**
     * Holds the send button so unbind can still detach its listener after the fragment's field has
     * been cleared.
     */
    private View view7f0a00a9;

    public HelpFragment_ViewBinding(final HelpFragment target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType throws if the id is missing or the view is not an EditText, so a
        // mismatched layout fails at bind time.
        target.etInputField = Utils.findRequiredViewAsType(source, R.id.input_feedback, "field 'etInputField'", EditText.class);
        target.tvHelpDescription = Utils.findRequiredViewAsType(source, R.id.help_description, "field 'tvHelpDescription'", TextView.class);
        target.tvVisitSite = Utils.findRequiredViewAsType(source, R.id.help_visit_site, "field 'tvVisitSite'", TextView.class);
        view = Utils.findRequiredView(source, R.id.btn_send_feedback, "field 'btnSendFeedback' and method 'openEmailForm'");
        target.btnSendFeedback = Utils.castView(view, R.id.btn_send_feedback, "field 'btnSendFeedback'", Button.class);
        view7f0a00a9 = view;
        // The debouncing listener drops taps that arrive before it re-enables itself on the next
        // main-thread pass, so a quick double tap opens one email form.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.openEmailForm();
            }
        });
    }

    @Override
    public void unbind() {
        HelpFragment target = this.target;
        // Because target is cleared first, a second unbind throws instead of running again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.etInputField = null;
        target.tvHelpDescription = null;
        target.tvVisitSite = null;
        target.btnSendFeedback = null;

        view7f0a00a9.setOnClickListener(null);
        view7f0a00a9 = null;
    }
}
