package com.galsario.aluma.extendables;

import android.app.Dialog;
import android.content.Context;

/**
 * Base of the app's dialogs; each passes its theme, e.g. R.style.Theme_Dialog_Dim.
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
