/*
 * Stores two OpenCV endpoints and a caller-supplied slope, which the constructor neither computes
 * nor checks.
 */
package com.lorvotra.smartdna6.internal.shapes;

import org.bytedeco.opencv.opencv_core.CvPoint;

public class Line {
    public double slope;
    public CvPoint start, end;
    public Line(CvPoint start, CvPoint end, double slope){
        this.start = start;
        this.end = end;
        this.slope = slope;
    }
}
