/*
 * Holds one detected circle's center, radius, axes, fit and error values, and lists that link it
 * to other circles. It also offers two geometric tests against another circle. The constructors
 * that take a label size set the per-size values through setLabel. The name-taking and no-argument
 * constructors keep the field defaults.
 */
package com.lorvotra.smartdna6.internal.shapes;

import java.util.ArrayList;
import java.util.List;

import org.bytedeco.opencv.opencv_core.CvContour;

public class Circle {
    public enum CircleType {
        UNLABELED,
        LABEL,
        CENTRAL,
        LARGE,
        MEDIUM,
        SMALL,
        REFERENCE
    }


    public double x, y;//center points
    public double radius;
    public double long_axis;
    public double short_axis;
    public double cenDist = 0; // distance from center of object

    public boolean mark_for_removal = false;
    public double circleError = 0, areaError = 0, fit = 0;
    public List<Circle> in_circles = new ArrayList<Circle>();
    public List<Circle> out_circles = new ArrayList<Circle>();
    public List<Circle> references = new ArrayList<Circle>();
    public CvContour contour;
    public double area;
    public double carea;
    public double refDist;
    public double centerAngle;

    /**
     * These are defaults. setLabel overwrites them only for label sizes 25, 40 or 50. Any other
     * size keeps md_circle 3 and lg_circle 5, which differ from the 5 and 6 that setLabel assigns.
     */
    public int label_size = 50;
    public int sm_circle = 2;
    public int md_circle = 3;
    public int lg_circle = 5;
    public int cen_circle = 8;
    public double ref_circle = 6.2;
    public Circle.CircleType type = Circle.CircleType.UNLABELED;

    public Circle(double cx, double cy, double cr, double labelSize) {
        x = cx;
        y = cy;
        radius = cr;
        setLabel(labelSize);
    }

    public Circle(double cx, double cy, double cr, double long_axis, double short_axis, double labelSize) {
        x = cx;
        y = cy;
        radius = cr;
        this.long_axis = long_axis;
        this.short_axis = short_axis;
        setLabel(labelSize);
    }

    /**
     * The name argument is ignored. The axes stay 0 and type stays UNLABELED.
     */
    public Circle(String name) {
        x = 0.0;
        y = 0.0;
        radius = 0.0;
    }

    public Circle() {
        this(null);
    }

    private void setLabel(double labelSize) {
        // This is an exact double comparison, so 25.0 matches but 24.9 leaves every default in
        // place.
        if (labelSize == 25) {
            label_size = 25;
            sm_circle = 2;
            md_circle = 5;
            lg_circle = 6;
            cen_circle = 8;
            ref_circle = 6.2;
        }
        if (labelSize == 40) {
            label_size = 40;
            sm_circle = 2;
            md_circle = 5;
            lg_circle = 6;
            cen_circle = 8;
            ref_circle = 6.2;
        }
        if (labelSize == 50) {
            label_size = 50;
            sm_circle = 2;
            md_circle = 5;
            lg_circle = 6;
            cen_circle = 8;
            ref_circle = 6.2;
        }
    }

    /**
     * Adds the other circle's radius to the center distance, so the result is true only when the
     * whole other circle lies strictly inside. With r=10 at the origin and another circle at
     * (3,4): r=4 gives 9, which is true, and r=5 gives 10, which is false.
     */
    public boolean containsCircle(Circle circle) {
        double d = Math.sqrt((this.x - circle.x) * (this.x - circle.x) +
                (this.y - circle.y) * (this.y - circle.y)) + circle.radius;
        if (d < this.radius)
            return true;
        else return false;
    }

    /**
     * This is true whenever the circles overlap, not only when one contains the other. For
     * example, two circles of radius 2 with centers 3 apart give true.
     */
    public boolean approxContainsCircle(Circle circle) {
        double d = Math.sqrt((this.x - circle.x) * (this.x - circle.x) +
                (this.y - circle.y) * (this.y - circle.y));
        if (d < this.radius + circle.radius)
            return true;
        else return false;
    }
}
