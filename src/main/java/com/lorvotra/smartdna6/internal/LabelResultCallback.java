/*
 * Callbacks for drawing a label circle, a center circle or a center alert.
 */
package com.lorvotra.smartdna6.internal;

import android.graphics.Point;

public interface LabelResultCallback {
    void drawLabelCircle(Point p, double length);

    void drawCenterCircle(Point p, double length);

    void drawCenterAlert();
}
