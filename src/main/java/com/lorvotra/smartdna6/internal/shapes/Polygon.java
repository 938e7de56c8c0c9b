/*
 * Public-field holder for a polygon's OpenCV contour, minimum-area box, bounding rectangle, label
 * position, area, angle and center distance. Only the points list starts initialized, and it
 * starts empty.
 */
package com.lorvotra.smartdna6.internal.shapes;

import java.util.ArrayList;

import org.bytedeco.opencv.opencv_core.CvBox2D;
import org.bytedeco.opencv.opencv_core.CvPoint;
import org.bytedeco.opencv.opencv_core.CvRect;
import org.bytedeco.opencv.opencv_core.CvSeq;

public class Polygon {
    public ArrayList<CvPoint> points = new ArrayList<CvPoint>();
    public CvSeq cont;
    public CvBox2D minrect;
    public CvRect boundingRect;
    public double labelX;
    public double labelY;
    public double area;
    public double angle;
    public double cendist;
}
