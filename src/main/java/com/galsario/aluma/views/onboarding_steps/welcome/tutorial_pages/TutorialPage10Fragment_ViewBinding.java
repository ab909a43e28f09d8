/*
 * Wires TutorialPage10Fragment to its inflated layout for ButterKnife. The constructor looks up
 * each bound view by id, stores it in the fragment's fields, and attaches click listeners that
 * call onGotIt, enableLocation and checkWifiCheckbox. unbind reverses all of this, clearing the
 * fragment's fields and the listeners. Binding and unbinding are meant to be paired once each, and
 * a second unbind throws.
 */
package com.galsario.aluma.views.onboarding_steps.welcome.tutorial_pages;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galsario.aluma.R;

public class TutorialPage10Fragment_ViewBinding implements Unbinder
{
   /**
    * Cleared in unbind, where null marks the bindings as already released.
    */
   private TutorialPage10Fragment target;

   /**
    * Kept apart from the fragment's fields so their listeners can still be removed after those
    * fields are nulled.
    */
   private View btnGotItView;
   private View ivLocationCheckboxView;
   private View ivWifiCheckboxView;

   public TutorialPage10Fragment_ViewBinding(TutorialPage10Fragment target, View source) {
      this.target = target;

      // Throws if the id is missing from the layout, and the description string names the field
      // and method in the message, so a layout that drops this view fails at bind time.
      View view = Utils.findRequiredView(source, R.id.btn_got_it, "field 'btnGotIt' and method 'onGotIt'");
      target.btnGotIt = Utils.castView(view, R.id.btn_got_it, "field 'btnGotIt'", Button.class);
      btnGotItView = view;
      // The debouncing listener ignores clicks that arrive before it re-enables itself, so a quick
      // double tap calls the handler once.
      view.setOnClickListener(new DebouncingOnClickListener()
      {
         @Override
         public void doClick(View v) {
            target.onGotIt();
         }
      });
      // Views without a click binding are found and cast in one step.
      target.tvIGotItBluetooth = Utils.findRequiredViewAsType(source, R.id.tv_i_got_it_bluetooth, "field 'tvIGotItBluetooth'", TextView.class);
      target.tvIGotItWifi = Utils.findRequiredViewAsType(source, R.id.tv_i_got_it_wifi, "field 'tvIGotItWifi'", TextView.class);
      target.setupText = Utils.findRequiredViewAsType(source, R.id.setup_description, "field 'setupText'", TextView.class);

      view = Utils.findRequiredView(source, R.id.iv_location_checkbox, "field 'ivLocationCheckbox' and method 'enableLocation'");
      target.ivLocationCheckbox = Utils.castView(view, R.id.iv_location_checkbox, "field 'ivLocationCheckbox'", ImageView.class);
      ivLocationCheckboxView = view;
      view.setOnClickListener(new DebouncingOnClickListener()
      {
         @Override
         public void doClick(View v) {
            target.enableLocation();
         }
      });

      view = Utils.findRequiredView(source, R.id.iv_wifi_checkbox, "field 'ivWifiCheckbox' and method 'checkWifiCheckbox'");
      target.ivWifiCheckbox = Utils.castView(view, R.id.iv_wifi_checkbox, "field 'ivWifiCheckbox'", ImageView.class);
      ivWifiCheckboxView = view;
      view.setOnClickListener(new DebouncingOnClickListener()
      {
         @Override
         public void doClick(View v) {
            target.checkWifiCheckbox();
         }
      });
      target.tvDescriptionText = Utils.findRequiredViewAsType(source, R.id.description_text_1, "field 'tvDescriptionText'", TextView.class);
   }

   @Override
   public void unbind() {
      // Read into a local so the null check and the clearing both act on the same reference.
      TutorialPage10Fragment target = this.target;
      if (target == null) {
         throw new IllegalStateException("Bindings already cleared.");
      }
      this.target = null;

      target.btnGotIt = null;
      target.tvIGotItBluetooth = null;
      target.tvIGotItWifi = null;
      target.setupText = null;
      target.ivLocationCheckbox = null;
      target.ivWifiCheckbox = null;
      target.tvDescriptionText = null;

      // Removing the listeners leaves the views holding no anonymous classes that reach the
      // fragment.
      btnGotItView.setOnClickListener(null);
      btnGotItView = null;
      ivLocationCheckboxView.setOnClickListener(null);
      ivLocationCheckboxView = null;
      ivWifiCheckboxView.setOnClickListener(null);
      ivWifiCheckboxView = null;
   }
}
