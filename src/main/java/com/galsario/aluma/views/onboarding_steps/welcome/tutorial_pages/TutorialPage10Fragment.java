/*
 * Shows a tutorial page where the user ticks a location box and a Wi-Fi box, and only then is the
 * continue button enabled; tapping it sends a local broadcast to move on. Whether the button, its
 * labels and the boxes appear at all is set through newInstance and kept in the saved-state
 * bundle. The two box flags live only in fields and are reapplied to the views each time the view
 * is built. Ticking the location box also starts a permission request, whose result returns
 * through onRequestPermissionsResult, and a tappable span in the description opens an explanation
 * dialog.
 */
package com.galsario.aluma.views.onboarding_steps.welcome.tutorial_pages;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galsario.aluma.R;
import com.galsario.aluma.dialogs.ErrorDialog;
import com.galsario.aluma.extendables.BaseFragment;
import com.galsario.aluma.utils.Const;
import com.galsario.aluma.utils.MixpanelManager;
import com.galsario.aluma.utils.permissions.LocationPermission;

public class TutorialPage10Fragment extends BaseFragment
{
   @BindView(R.id.btn_got_it)
   Button btnGotIt;
   @BindView(R.id.tv_i_got_it_bluetooth)
   TextView tvIGotItBluetooth;
   @BindView(R.id.tv_i_got_it_wifi)
   TextView tvIGotItWifi;
   @BindView(R.id.setup_description)
   TextView setupText;
   @BindView(R.id.iv_location_checkbox)
   ImageView ivLocationCheckbox;
   @BindView(R.id.iv_wifi_checkbox)
   ImageView ivWifiCheckbox;
   @BindView(R.id.description_text_1)
   TextView tvDescriptionText;

   /**
    * Set by newInstance before the view exists, then restored from the bundle in onCreateView,
    * because a fragment the framework recreates goes through the no-argument constructor and would
    * otherwise fall back to false.
    */
   private boolean isGotItVisible = false;

   /**
    * Neither flag is written to the bundle, so both survive a view rebuild within this instance
    * but not recreation of the fragment.
    */
   private boolean isLocationChecked = false;
   private boolean isWifiChecked = false;

   private static final String KEY_GOT_IT_VISIBLE = "isGotItVisible";

   public static TutorialPage10Fragment newInstance(boolean isGotItVisible) {
      TutorialPage10Fragment tutorialPage = new TutorialPage10Fragment();
      tutorialPage.setGotItVisible(isGotItVisible);
      return tutorialPage;
   }

   public void setGotItVisible(boolean gotItVisible) {
      isGotItVisible = gotItVisible;
   }

   @Override
   public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      if (savedInstanceState != null) {
         // Falls back to the current field value when the key is absent.
         isGotItVisible = savedInstanceState.getBoolean(KEY_GOT_IT_VISIBLE, isGotItVisible);
      }
      View view = inflater.inflate(R.layout.fragment_tutorial_10, container, false);
      setUnbinder(ButterKnife.bind(this, view));
      // Logged on every view creation, so coming back to this page records the event again.
      MixpanelManager.OnboardingEvents.tutorialEnd();

      tvDescriptionText.setText(createSpannableString());
      tvDescriptionText.setMovementMethod(LinkMovementMethod.getInstance());

      // Reapplies the ticked image when the view is rebuilt; unticked boxes keep the layout's
      // default image.
      if (isLocationChecked) {
         ivLocationCheckbox.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_boxed_small));
      }
      if (isWifiChecked) {
         ivWifiCheckbox.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_boxed_small));
      }
      // Must run after binding; with both flags false the button starts disabled.
      activateBottomButton();

      if (isGotItVisible) {
         btnGotIt.setVisibility(View.VISIBLE);
         tvIGotItBluetooth.setVisibility(View.VISIBLE);
         tvIGotItWifi.setVisibility(View.VISIBLE);
         ivLocationCheckbox.setVisibility(View.VISIBLE);
         ivWifiCheckbox.setVisibility(View.VISIBLE);
      } else {
         btnGotIt.setVisibility(View.INVISIBLE);
         tvIGotItBluetooth.setVisibility(View.INVISIBLE);
         tvIGotItWifi.setVisibility(View.INVISIBLE);
         // Only the hidden branch touches setupText, and it uses GONE so the text gives up its
         // space, while the other views use INVISIBLE and keep theirs.
         setupText.setVisibility(View.GONE);
         ivLocationCheckbox.setVisibility(View.INVISIBLE);
         ivWifiCheckbox.setVisibility(View.INVISIBLE);
      }
      return view;
   }

   @Override
   public void onSaveInstanceState(@NonNull Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putBoolean(KEY_GOT_IT_VISIBLE, isGotItVisible);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                          int[] grantResults) {
      // Location results go to LocationPermission first, and super sees them only when that helper
      // returns false; any other request code goes straight to super.
      if (Const.IntentData.REQUEST_CODE_ASK_LOCATION_PERMISSIONS == requestCode) {
         if (!LocationPermission.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         }
      } else {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
   }

   @OnClick(R.id.btn_got_it)
   public void onGotIt() {
      // Moving on is left to whatever receiver is registered for this action on the same
      // LocalBroadcastManager.
      LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("ContinueFromTutorial"));
   }

   @OnClick(R.id.iv_location_checkbox)
   public void enableLocation() {
      // The box shows ticked before the request is answered, and the flag below flips
      // unconditionally, so the request's outcome does not change it.
      if (!isLocationChecked) {
         ivLocationCheckbox.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_boxed_small));
         askForLocationPermission();
      } else {
         // Unticking only swaps the image back and clears the flag.
         ivLocationCheckbox.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_box_small));
      }
      isLocationChecked = !isLocationChecked;
      activateBottomButton();
   }

   @OnClick(R.id.iv_wifi_checkbox)
   public void checkWifiCheckbox() {
      if (!isWifiChecked) {
         ivWifiCheckbox.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_boxed_small));
      } else {
         ivWifiCheckbox.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_box_small));
      }
      isWifiChecked = !isWifiChecked;
      activateBottomButton();
   }

   private void askForLocationPermission() {
      // The callback is empty, so nothing in this class reacts when the helper finishes.
      LocationPermission.handleLocationPermissions(getActivity(), () -> {});
   }

   private void activateBottomButton() {
      // Both boxes must be ticked; for example, location true and Wi-Fi false leaves the button
      // disabled.
      if (isLocationChecked && isWifiChecked) {
         btnGotIt.setEnabled(true);
      } else {
         btnGotIt.setEnabled(false);
      }
   }

   private SpannableString createSpannableString() {
      String str = getString(R.string.katana_welcome_description10_1);
      ClickableSpan clickableSpan = new ClickableSpan()
      {
         @Override
         public void onClick(@NonNull View widget) {
            showDialog();
         }

         @Override
         public void updateDrawState(@NonNull TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(true);
            // getResources needs the fragment attached, so the color is set only while getContext
            // is non-null; otherwise the paint keeps the link color set by super.
            if (getContext() != null) {
               ds.setColor(getResources().getColor(R.color.turquoise));
            }
         }
      };
      SpannableString spannableString = new SpannableString(str);
      // Uses fixed offsets into the localized string: characters 81 through 84 (the end is
      // exclusive) become tappable, so every translation must be at least 85 characters long for
      // setSpan to accept the range.
      spannableString.setSpan(clickableSpan, 81, 85, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      return spannableString;
   }

   private void showDialog() {
      // Both button callbacks are empty, so the dialog does nothing beyond showing the
      // explanation.
      ErrorDialog.ShowEditDialog("Location Permission", getString(R.string.location_permission_explanation), null, getString(R.string.ok), new ErrorDialog.ErrorDialogInteraction() {
         @Override
         public void onTopButtonClick() {

         }

         @Override
         public void onBottomButtonClick() {

         }
      }, getContext());
   }
}
