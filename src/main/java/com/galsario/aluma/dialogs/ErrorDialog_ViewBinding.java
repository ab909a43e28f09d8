/*
 * Binds an ErrorDialog. It fills the title, message and both button fields from views under a root
 * and sends debounced clicks on the top and bottom buttons to leftButtonClick and
 * rightButtonClick. Each button view is looked up once and used both for its field and for its
 * listener. unbind clears the fields and listeners and throws if called a second time.
 */
package com.galsario.aluma.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galsario.aluma.R;

public class ErrorDialog_ViewBinding implements Unbinder {
  private ErrorDialog target;

  /**
   * The button views are kept so unbind can detach their listeners after the target is cleared.
   */
  private View view2131361981;

  private View view2131361978;

  public ErrorDialog_ViewBinding(ErrorDialog target) {
    this(target, target.getWindow().getDecorView());
  }

  public ErrorDialog_ViewBinding(final ErrorDialog target, View source) {
    this.target = target;

    View view;
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.message = Utils.findRequiredViewAsType(source, R.id.content, "field 'message'", TextView.class);
    // findRequiredView checks that the view is present, and castView then checks it is a Button;
    // either failure quotes the given description.
    view = Utils.findRequiredView(source, R.id.button_top, "field 'btnTop' and method 'leftButtonClick'");
    target.btnTop = Utils.castView(view, R.id.button_top, "field 'btnTop'", Button.class);
    view2131361981 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.leftButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_bottom, "field 'btnBottom' and method 'rightButtonClick'");
    target.btnBottom = Utils.castView(view, R.id.button_bottom, "field 'btnBottom'", Button.class);
    view2131361978 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.rightButtonClick();
      }
    });
  }

  @Override
  public void unbind() {
    ErrorDialog target = this.target;
    // A repeated unbind throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.message = null;
    target.btnTop = null;
    target.btnBottom = null;

    view2131361981.setOnClickListener(null);
    view2131361981 = null;
    view2131361978.setOnClickListener(null);
    view2131361978 = null;
  }
}
