/*
 * Binds an InputDialog. It fills the title, text input and both button fields from views under a
 * root and sends debounced clicks on the top and bottom buttons to leftButtonClick and
 * rightButtonClick. The button views are kept so unbind can detach their listeners. unbind also
 * clears the four fields and throws if called again.
 */
package com.galsario.aluma.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galsario.aluma.R;

public class InputDialog_ViewBinding implements Unbinder {
  private InputDialog target;

  private View view2131361981;

  private View view2131361978;

  public InputDialog_ViewBinding(InputDialog target) {
    // The default root is the target window's decor view, so the content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public InputDialog_ViewBinding(final InputDialog target, View source) {
    this.target = target;

    View view;
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    // etTextInput comes from the view with id password_input; rightButtonClick reads its text.
    target.etTextInput = Utils.findRequiredViewAsType(source, R.id.password_input, "field 'etTextInput'", EditText.class);
    view = Utils.findRequiredView(source, R.id.button_top, "field 'btnLeft' and method 'leftButtonClick'");
    // Casts the view already found, failing with the quoted description if it is not a Button.
    target.btnLeft = Utils.castView(view, R.id.button_top, "field 'btnLeft'", Button.class);
    view2131361981 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.leftButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_bottom, "field 'btnRight' and method 'rightButtonClick'");
    target.btnRight = Utils.castView(view, R.id.button_bottom, "field 'btnRight'", Button.class);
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
    InputDialog target = this.target;
    // A second unbind throws instead of touching cleared views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.etTextInput = null;
    target.btnLeft = null;
    target.btnRight = null;

    view2131361981.setOnClickListener(null);
    view2131361981 = null;
    view2131361978.setOnClickListener(null);
    view2131361978 = null;
  }
}
