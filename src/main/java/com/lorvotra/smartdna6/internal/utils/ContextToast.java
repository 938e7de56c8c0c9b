package com.lorvotra.smartdna6.internal.utils;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.lorvotra.smartdna6.R;

/**
 * A snackbar-like message bar shown for a while at the bottom of a CoordinatorLayout. Its
 * message is the TextView R.id.snackbar_text inside getView().
 */
public class ContextToast {

    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    private final CoordinatorLayout parent;
    private final FrameLayout view;
    private final int duration;

    private ContextToast(CoordinatorLayout parent, String text, int duration) {
        this.parent = parent;
        this.duration = duration;
        view = new FrameLayout(parent.getContext());
        int padding = (int) (12 * parent.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        TextView message = new TextView(parent.getContext());
        message.setId(R.id.snackbar_text);
        message.setText(text);
        view.addView(message, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    public static ContextToast make(CoordinatorLayout parent, String text, int duration) {
        return new ContextToast(parent, text, duration);
    }

    public View getView() {
        return view;
    }

    public void show() {
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        parent.addView(view, params);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                parent.removeView(view);
            }
        }, duration == LENGTH_LONG ? 2750 : 1500);
    }
}
