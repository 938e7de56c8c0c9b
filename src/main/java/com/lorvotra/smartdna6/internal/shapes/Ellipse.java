package com.lorvotra.smartdna6.internal.shapes;

/**
 * Plain data holder; every field is left at zero until a caller sets it.
 */
public class Ellipse {
    public double x, y;//center point
    public double radius;
    public double longAxis;
    public double smallAxis;
    public float a;
    public float b;
    public float cendist;// distance from the center of photo.
    public float angle;
    public double area;
}
