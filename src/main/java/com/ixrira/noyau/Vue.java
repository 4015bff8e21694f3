/*
 * Shows or hides the soft keyboard, for a whole activity or for one text field, through
 * InputMethodManager.
 */
package com.ixrira.noyau;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class Vue {
    public static void hideSoftInput(Activity activity) {
        View vue = activity.getCurrentFocus();
        // With no focused view, the decor view's window token is used, so hiding still works.
        if (vue == null)
            vue = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(vue.getWindowToken(), 0);
    }

    public static void showSoftInput(EditText editText) {
        // showSoftInput acts on the view that has focus, so focus is requested first.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }
}
