/*
 * Stand-in for the colour profiler of the in.neoandroid library (not to be had here): a small OpenCV
 * version of the one member the scanner calls. It compares the colour profile of a scanned image
 * with a registered one and returns the packed int that ShowOrrActivity unpacks.
 */
package in.neoandroid;

import static org.bytedeco.opencv.global.opencv_core.countNonZero;
import static org.bytedeco.opencv.global.opencv_core.inRange;
import static org.bytedeco.opencv.global.opencv_core.sumElems;
import static org.bytedeco.opencv.global.opencv_imgcodecs.imread;
import static org.bytedeco.opencv.global.opencv_imgproc.COLOR_BGR2GRAY;
import static org.bytedeco.opencv.global.opencv_imgproc.COLOR_BGR2HSV;
import static org.bytedeco.opencv.global.opencv_imgproc.HISTCMP_BHATTACHARYYA;
import static org.bytedeco.opencv.global.opencv_imgproc.calcHist;
import static org.bytedeco.opencv.global.opencv_imgproc.compareHist;
import static org.bytedeco.opencv.global.opencv_imgproc.cvtColor;
import static org.bytedeco.opencv.global.opencv_imgproc.resize;

import org.bytedeco.javacpp.FloatPointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.indexer.FloatIndexer;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.MatVector;
import org.bytedeco.opencv.opencv_core.Rect;
import org.bytedeco.opencv.opencv_core.Scalar;
import org.bytedeco.opencv.opencv_core.Size;

public class ColorProfiler {

    /**
     * file1 is the registered image, file2 the scanned one. Both are scaled to size x size pixels.
     * Returns verdict << 24 | profile << 16 | outer illumination << 8 | inner illumination:
     * verdict 1 when the hue-saturation histograms of the two images lie within maxDistance percent
     * (Bhattacharyya distance) of each other, 0 when they do not, 2 when the centre of the scanned
     * image is darker than minLight (0-255). The profile byte has bit i set when hue sector i (of 8)
     * holds at least a sixteenth of the scanned image's coloured pixels; the illuminations are the
     * mean brightness of its border and of its centre. 10 or 20 when file1 or file2 cannot be read,
     * 30 when the images cannot be compared.
     */
    public int matchProfiles(String file1, String file2, int size, String barcode, int minLight, int maxDistance) {
        Mat registered = load(file1, size);
        if (registered == null) {
            return 10;
        }
        Mat scanned = load(file2, size);
        if (scanned == null) {
            return 20;
        }
        try {
            Mat grey = new Mat();
            cvtColor(scanned, grey, COLOR_BGR2GRAY);
            Mat centre = new Mat(grey, new Rect(size / 4, size / 4, size / 2, size / 2));
            double centreSum = sumElems(centre).get(0);
            int inner = (int) Math.round(centreSum / (centre.rows() * centre.cols()));
            int outer = (int) Math.round((sumElems(grey).get(0) - centreSum)
                    / (size * size - centre.rows() * centre.cols()));

            int verdict;
            if (inner < minLight) {
                verdict = 2;
            } else {
                double distance = compareHist(histogram(registered), histogram(scanned), HISTCMP_BHATTACHARYYA);
                verdict = distance * 100 <= maxDistance ? 1 : 0;
            }
            return verdict << 24 | profile(scanned) << 16 | outer << 8 | inner;
        } catch (RuntimeException e) {
            return 30;
        }
    }

    /** The image scaled to size x size, or null when it cannot be read. */
    private static Mat load(String file, int size) {
        Mat image = file == null ? null : imread(file);
        if (image == null || image.empty()) {
            return null;
        }
        Mat scaled = new Mat();
        resize(image, scaled, new Size(size, size));
        return scaled;
    }

    private static Mat hsv(Mat image) {
        Mat hsv = new Mat();
        cvtColor(image, hsv, COLOR_BGR2HSV);
        return hsv;
    }

    private static Mat histogram(Mat image) {
        Mat hsv = hsv(image);
        Mat hist = new Mat();
        calcHist(new MatVector(hsv), new IntPointer(0, 1), new Mat(), hist,
                new IntPointer(30, 32), new FloatPointer(0f, 180f, 0f, 256f));
        return hist;
    }

    private static int profile(Mat image) {
        Mat hsv = hsv(image);
        Mat coloured = new Mat();
        inRange(hsv, new Mat(new Scalar(0, 60, 40, 0)), new Mat(new Scalar(179, 255, 255, 0)), coloured);
        int total = countNonZero(coloured);
        Mat hist = new Mat();
        calcHist(new MatVector(hsv), new IntPointer(new int[] {0}), coloured, hist, new IntPointer(new int[] {8}), new FloatPointer(0f, 180f));
        FloatIndexer sectors = hist.createIndexer();
        int profile = 0;
        for (int i = 0; i < 8; i++) {
            if (total > 0 && sectors.get(i) * 16 >= total) {
                profile |= 1 << i;
            }
        }
        return profile;
    }
}
