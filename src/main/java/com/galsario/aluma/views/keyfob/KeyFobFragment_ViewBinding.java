/*
 * Connects KeyFobFragment's annotated fields and click methods to the views of its inflated
 * layout. The constructor looks up each view by ID, failing when a required view is missing or of
 * the wrong type, and installs click listeners that call selectWWMAlert, saveKeyFob,
 * selectSilentAlert and selectAudibleAlert. unbind reverses this by nulling the fragment's view
 * fields and removing the listeners, and it may run only once.
 */
package com.galsario.aluma.views.keyfob;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galsario.aluma.R;

public class KeyFobFragment_ViewBinding implements Unbinder {
  private KeyFobFragment target;

  /**
   * The four view fields keep the clickable views so unbind can remove their listeners.
   */
  private View view2131362298;

  private View view2131361958;

  private View view2131362297;

  private View view2131362293;

  public KeyFobFragment_ViewBinding(final KeyFobFragment target, View source) {
    this.target = target;

    View view;
    target.iv_AudibleCheck = Utils.findRequiredViewAsType(source, R.id.iv_keyfob_check_audible, "field 'iv_AudibleCheck'", ImageView.class);
    target.iv_SilentCheck = Utils.findRequiredViewAsType(source, R.id.iv_keyfob_check_silent, "field 'iv_SilentCheck'", ImageView.class);
    target.iv_WWMCheck = Utils.findRequiredViewAsType(source, R.id.iv_keyfob_check_wwm, "field 'iv_WWMCheck'", ImageView.class);
    // The WWM row is both a bound field and a click target, so it is looked up once and then cast
    // to RelativeLayout.
    view = Utils.findRequiredView(source, R.id.keyfob_wwm_layout, "field 'keyfobWWMLayout' and method 'selectWWMAlert'");
    target.keyfobWWMLayout = Utils.castView(view, R.id.keyfob_wwm_layout, "field 'keyfobWWMLayout'", RelativeLayout.class);
    view2131362298 = view;
    // Debouncing listeners ignore a click that arrives right after another one, so a double tap
    // does not run the handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.selectWWMAlert();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_save_kayfob, "field 'btn_SaveKeyFob' and method 'saveKeyFob'");
    target.btn_SaveKeyFob = Utils.castView(view, R.id.btn_save_kayfob, "field 'btn_SaveKeyFob'", Button.class);
    view2131361958 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.saveKeyFob();
      }
    });
    target.tv_KeyFobId = Utils.findRequiredViewAsType(source, R.id.tv_keyfob_id, "field 'tv_KeyFobId'", TextView.class);
    target.et_KeyFobName = Utils.findRequiredViewAsType(source, R.id.et_keyfob_name, "field 'et_KeyFobName'", EditText.class);
    view = Utils.findRequiredView(source, R.id.keyfob_silent_layout, "method 'selectSilentAlert'");
    view2131362297 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.selectSilentAlert();
      }
    });
    view = Utils.findRequiredView(source, R.id.keyfob_audible_layout, "method 'selectAudibleAlert'");
    view2131362293 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.selectAudibleAlert();
      }
    });
  }

  @Override
  public void unbind() {
    KeyFobFragment target = this.target;
    // A second call throws IllegalStateException, because the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the fragment's references to the destroyed view hierarchy.
    target.iv_AudibleCheck = null;
    target.iv_SilentCheck = null;
    target.iv_WWMCheck = null;
    target.keyfobWWMLayout = null;
    target.btn_SaveKeyFob = null;
    target.tv_KeyFobId = null;
    target.et_KeyFobName = null;

    view2131362298.setOnClickListener(null);
    view2131362298 = null;
    view2131361958.setOnClickListener(null);
    view2131361958 = null;
    view2131362297.setOnClickListener(null);
    view2131362297 = null;
    view2131362293.setOnClickListener(null);
    view2131362293 = null;
  }
}
