/*
 * Shows the help screen. Inflation binds the views, turns the last word of two text views into a
 * tappable link to the support site, and keeps the send button's enabled state matched to whether
 * the feedback box holds text. Tapping send builds an email body from the typed text followed by
 * build and device details and passes it to Tools.sendEmail. Attaching the fragment reports a
 * navigation event, and each send tap reports a click event before the email is built.
 */
package com.galsario.aluma.views.help;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galsario.aluma.R;
import com.galsario.aluma.extendables.BaseFragment;
import com.galsario.aluma.utils.MixpanelManager;
import com.galsario.aluma.utils.Tools;

public class HelpFragment extends BaseFragment {

    @BindView(R.id.input_feedback)
    EditText etInputField;

    @BindView(R.id.help_description)
    TextView tvHelpDescription;

    @BindView(R.id.help_visit_site)
    TextView tvVisitSite;

    @BindView(R.id.btn_send_feedback)
    Button btnSendFeedback;

    /**
     * Takes no arguments, and the fragment never calls getArguments, so this is the same as
     * calling the constructor.
     */
    public static HelpFragment newInstance() {
        return new HelpFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help, container, false);

        // Binding must come before the lines below because they use the bound fields; the returned
        // Unbinder is handed to BaseFragment through setUnbinder.
        setUnbinder(ButterKnife.bind(this, view));
        // Pan mode shifts the window so the focused feedback box stays visible above the keyboard
        // instead of resizing the layout; it is set on the host activity's window, and nothing
        // here restores it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        tvHelpDescription.setText(createSpannableString(getString(R.string.help_description)));
        // LinkMovementMethod is what routes taps to the ClickableSpan; without it the styled word
        // is drawn but does not respond to taps.
        tvHelpDescription.setMovementMethod(LinkMovementMethod.getInstance());

        tvVisitSite.setText(createSpannableString(getString(R.string.visit_site)));
        tvVisitSite.setMovementMethod(LinkMovementMethod.getInstance());

        // This only registers a watcher, so until the first edit the button's enabled state is
        // whatever the layout sets.
        activateButton();
        return view;
    }

    @OnClick(R.id.btn_send_feedback)
    public void openEmailForm() {
        MixpanelManager.MiscEvents.sendFeedbackClicked();
        // The body is the typed text, three newline characters, then the device lines, so typing
        // "App crashes" puts that sentence above the build and device block.
        String additionalInfo = etInputField.getText().toString() + "\n\n\n" + returnAdditionalData();
        Tools.sendEmail(getContext(), "support@helpdesk.example", getString(R.string.feedback_email_title), additionalInfo);
    }

    /**
     * Every entry after the first starts with " \n ", which puts each field on its own line with a
     * space at the end of the previous line and at the start of the next.
     */
    private String returnAdditionalData() {
        return "Build Version " + Tools.getBuildVersion(getActivity())
                + " \n Device Model " + Build.MODEL
                + " \n Device Manufacturer " + Build.MANUFACTURER
                + " \n Device OS Version " + Build.VERSION.RELEASE;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This runs on every attach, so returning to the screen after a detach reports the
        // navigation again.
        MixpanelManager.NavigationEvents.navigateHelp();
    }

    // Turns the last word of the text into a styled link to the support site.
    private SpannableString createSpannableString(String text) {
        SpannableString spannableString = new SpannableString(text);
        // lastIndexOf returns -1 when there is no space, which makes the start 0 and the whole
        // text the link; for "Visit our site" the space at index 9 gives a start of 10 and an end
        // of 14, covering "site".
        int clickableStart = text.lastIndexOf(" ") + 1;
        int clickableEnd = text.length();
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Tools.openURL(getActivity(), "https://support.helpdesk.example/hc/en-us");
            }

            @Override
            public void updateDrawState(TextPaint textPaint) {
                // The super call applies the default link color and underline, and the lines after
                // it override the color and font; getResources and getActivity need the fragment
                // to be attached when the span is drawn.
                super.updateDrawState(textPaint);
                textPaint.setUnderlineText(true);
                textPaint.setTypeface(ResourcesCompat.getFont(getActivity(), R.font.gotham_medium));
                textPaint.setColor(getResources().getColor(R.color.turquoise));
            }
        }, clickableStart, clickableEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    private void activateButton() {
        etInputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any character, even only whitespace, enables the button, and clearing the box
                // disables it again.
                if (editable.length() != 0) {
                    btnSendFeedback.setEnabled(true);
                } else {
                    btnSendFeedback.setEnabled(false);
                }
            }
        });
    }
}
