/*
 * Shows a colored Snackbar message inside a given CoordinatorLayout, styled by one of four type
 * codes. The type picks the background color resource and the text color, black for warning and
 * white otherwise, and every type gets a long Snackbar. The message text is centered, capped in
 * width and sized by screen density, after the context's shared font scale is changed.
 */
package com.lorvotra.smartdna6.internal.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

import com.lorvotra.smartdna6.R;

public class ContextToastUtils {

    /**
     * Type codes accepted by showToast, with the same values as in ToastUtils.
     */
    public final static int TOAST_TYPE_ERROR = 1;
    public final static int TOAST_TYPE_NEUTRAL = 2;
    public final static int TOAST_TYPE_WARNING = 3;
    public final static int TOAST_TYPE_SUCCESS = 4;

    public static void showToast(CoordinatorLayout coordinatorLayout, Context mContext, String message, int toast_type, int duration) {
        int bgColor = 0;
        int textColor;

        switch (toast_type) {
            case TOAST_TYPE_ERROR:
                bgColor = mContext.getResources().getColor(R.color.toast_error_bg);
                break;
            case TOAST_TYPE_WARNING:
                bgColor = mContext.getResources().getColor(R.color.toast_warning_bg);
                break;
            case TOAST_TYPE_NEUTRAL:
                bgColor = mContext.getResources().getColor(R.color.toast_normal_bg);
                break;
            case TOAST_TYPE_SUCCESS:
                bgColor = mContext.getResources().getColor(R.color.toast_success_bg);
                break;
        }
        Snackbar toast = null;
        if (toast_type == TOAST_TYPE_WARNING) {
            toast = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
        } else if (toast_type == TOAST_TYPE_ERROR) {
            toast = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
        } else if (toast_type == TOAST_TYPE_SUCCESS) {
            toast = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
        } else if (toast_type == TOAST_TYPE_NEUTRAL) {
            toast = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
        }
        View toastView = toast.getView();
        toastView.setBackgroundColor(bgColor);
        // snackbar_text is the TextView that the Material Snackbar layout uses for the message.
        TextView txtMessage = toastView.findViewById(R.id.snackbar_text);
        // 280 dp converted to pixels, e.g. 560 px at density 2, so long messages wrap instead of
        // stretching the bar.
        int maxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280, mContext.getResources().getDisplayMetrics());
        txtMessage.setMaxWidth(maxWidth);

        // Writes fontScale 1.15 into the Resources configuration of mContext, so it applies to
        // text later measured with these resources, not only to this Snackbar.
        Configuration config = mContext.getResources().getConfiguration();
        config.fontScale = 1.15f;
        mContext.getResources().updateConfiguration(config, mContext.getResources().getDisplayMetrics());

        float density = mContext.getResources().getDisplayMetrics().density;
        // applyDimension already multiplies by density and setTextSize reads the result as sp: at
        // density 2 the text is 9 × 2 = 18 sp, at density 3 it is 5 × 3 = 15 sp.
        if (density <= 2) {
            txtMessage.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, mContext.getResources().getDisplayMetrics()));
        } else {
            txtMessage.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, mContext.getResources().getDisplayMetrics()));
        }

        if (toast_type == TOAST_TYPE_WARNING) {
            textColor = Color.BLACK;
        } else {
            textColor = Color.WHITE;
        }
        txtMessage.setTextColor(textColor);
        txtMessage.setGravity(Gravity.CENTER);
        toast.show();
    }
}
