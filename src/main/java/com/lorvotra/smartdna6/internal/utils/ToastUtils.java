/*
 * Shows a platform Toast near the top of the screen, styled like ContextToastUtils by one of four
 * type codes that pick background and text colors. The caller's duration is applied last and
 * replaces the length chosen per type.
 */
package com.lorvotra.smartdna6.internal.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvotra.smartdna6.R;

public class ToastUtils {

	public final static int TOAST_TYPE_ERROR = 1;
	public final static int TOAST_TYPE_NEUTRAL = 2;
	public final static int TOAST_TYPE_WARNING = 3;
	public final static int TOAST_TYPE_SUCCESS = 4;


	public static void showToast(Context mContext, String message, int toast_type, int duration) {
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

		Toast toast = null;
		if (toast_type == TOAST_TYPE_WARNING) {
			toast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
		} else if (toast_type == TOAST_TYPE_ERROR) {
			toast = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
		} else if (toast_type == TOAST_TYPE_SUCCESS) {
			toast = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
		} else if (toast_type == TOAST_TYPE_NEUTRAL) {
			toast = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
		}
		View toastView = toast.getView();
		// Text toasts have no view for apps targeting Android 11 (API 30) and later; they show
		// unstyled.
		if (toastView != null) {
			toastView.setBackgroundColor(bgColor);
			// android.R.id.message is the TextView in the platform's default toast layout.
			TextView txtMessage = toastView.findViewById(android.R.id.message);
			// 280 dp in pixels, e.g. 840 px at density 3, caps the message width so long text
			// wraps.
			int maxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280, mContext.getResources().getDisplayMetrics());
			txtMessage.setMaxWidth(maxWidth);

			if (toast_type == TOAST_TYPE_WARNING) {
				textColor = Color.BLACK;
			} else {
				textColor = Color.WHITE;
			}
			txtMessage.setTextColor(textColor);
			txtMessage.setGravity(Gravity.CENTER);
		}
		// Anchors the toast to the top edge; the vertical margin 0.15 is a fraction of the screen
		// height, so it sits 15% down.
		toast.setGravity(Gravity.TOP, 0, 0);
		toast.setMargin(0.0f, 0.15f);
		toast.setView(toastView);
		// setDuration expects Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
		toast.setDuration(duration);
		toast.show();
	}
}
