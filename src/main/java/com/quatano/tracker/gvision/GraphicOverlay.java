package com.quatano.tracker.gvision;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

// SKELETON: members only, to be written.
public class GraphicOverlay extends View {
    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
