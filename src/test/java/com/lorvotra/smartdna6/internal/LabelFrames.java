package com.lorvotra.smartdna6.internal;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.Point;
import org.bytedeco.opencv.opencv_core.Scalar;
import org.bytedeco.opencv.opencv_core.Size;

/**
 * Camera preview frames for tests, in NV21: white paper with a QR code on the left and, on the
 * right, a 25 mm label as CredentialReader's comment describes it.
 */
public class LabelFrames {
    public static final int WIDTH = 640, HEIGHT = 480;
    private static final int SUPER = 4, INK = 20, PAPER = 235;

    /** A printed label and where it lies in the frame. */
    public static class Label {
        /** Dot centres in mm from the label centre (x right, y up): 3 large, 3 medium, 3 small. */
        public final double[][] dots;
        public final boolean reference;
        /** Outer radius in px, turn in degrees (counter-clockwise), shift of the centre in px. */
        public final double radius, degrees, dx, dy;

        private Label(double[][] dots, boolean reference, double radius, double degrees, double dx, double dy) {
            this.dots = dots;
            this.reference = reference;
            this.radius = radius;
            this.degrees = degrees;
            this.dx = dx;
            this.dy = dy;
        }

        /** The label that the tests register: large dots at 7.0, 4.8, 8.2 mm, medium at 4.4, 8.0, 6.2 mm. */
        public static Label sample() {
            double[][] polar = {{7.0, 55}, {4.8, 160}, {8.2, 250}, {4.4, 95}, {8.0, 135}, {6.2, 315},
                    {8.6, 30}, {3.6, 215}, {9.0, 195}};
            double[][] dots = new double[9][];
            for (int i = 0; i < 9; i++) {
                double a = Math.toRadians(polar[i][1]);
                dots[i] = new double[]{polar[i][0] * Math.cos(a), polar[i][0] * Math.sin(a)};
            }
            return new Label(dots, true, 110, 0, 0, 0);
        }

        /** The same label with dot i (0-2 large, 3-5 medium, 6-8 small) moved by dx, dy mm. */
        public Label moved(int i, double dxMm, double dyMm) {
            double[][] copy = dots.clone();
            copy[i] = new double[]{dots[i][0] + dxMm, dots[i][1] + dyMm};
            return new Label(copy, reference, radius, degrees, dx, dy);
        }

        /** The same label seen at another height (outer radius in px), turn and place. */
        public Label at(double radiusPx, double turnDegrees, double dxPx, double dyPx) {
            return new Label(dots, reference, radiusPx, turnDegrees, dxPx, dyPx);
        }

        public Label withoutReference() {
            return new Label(dots, false, radius, degrees, dx, dy);
        }
    }

    /** A frame of width x height with the QR code of code and the label (none when null). */
    public static byte[] nv21(String code, Label label, int width, int height) {
        Mat big = new Mat(height * SUPER, width * SUPER, opencv_core.CV_8UC1, Scalar.all(PAPER));
        if (label != null) {
            double cx = width * 0.68 + label.dx, cy = height * 0.5 + label.dy, mm = label.radius / 12.5;
            double[] centre = {0, 0};
            disc(big, label, cx, cy, mm, centre, 12.5, INK);
            disc(big, label, cx, cy, mm, centre, 11.5, PAPER);
            disc(big, label, cx, cy, mm, centre, 2.0, INK);
            if (label.reference) {
                disc(big, label, cx, cy, mm, new double[]{9, 0}, 1.55, INK);
                disc(big, label, cx, cy, mm, new double[]{9, 0}, 0.775, PAPER);
            }
            for (int i = 0; i < 9; i++)
                disc(big, label, cx, cy, mm, label.dots[i], i < 3 ? 1.5 : i < 6 ? 1.25 : 0.5, INK);
        }
        Mat gray = new Mat();
        opencv_imgproc.resize(big, gray, new Size(width, height), 0, 0, opencv_imgproc.INTER_AREA);
        byte[] frame = new byte[width * height * 3 / 2];
        gray.data().get(frame, 0, width * height);
        try {
            int side = height * 2 / 5, left = width / 25, top = (height - side) / 2;
            BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, side, side);
            for (int y = 0; y < side; y++)
                for (int x = 0; x < side; x++)
                    if (qr.get(x, y))
                        frame[(top + y) * width + left + x] = (byte) INK;
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
        gray.data().put(frame, 0, width * height);
        opencv_imgproc.GaussianBlur(gray, gray, new Size(0, 0), 0.8);
        gray.data().get(frame, 0, width * height);
        for (int i = width * height; i < frame.length; i++)
            frame[i] = (byte) 128;
        return frame;
    }

    /** A filled disc of radius r mm at the label point p (mm), drawn with 1/16 px precision. */
    private static void disc(Mat big, Label label, double cx, double cy, double mm, double[] p, double r, int shade) {
        double a = Math.toRadians(label.degrees);
        double x = cx + mm * (p[0] * Math.cos(a) - p[1] * Math.sin(a));
        double y = cy - mm * (p[0] * Math.sin(a) + p[1] * Math.cos(a));
        int s = SUPER * 16;
        opencv_imgproc.circle(big, new Point((int) Math.round(x * s), (int) Math.round(y * s)),
                (int) Math.round(r * mm * s), Scalar.all(shade), -1, opencv_imgproc.LINE_8, 4);
    }
}
