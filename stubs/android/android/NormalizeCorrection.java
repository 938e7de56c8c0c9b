/*
 * Stand-in for the native NV21 converter android.NormalizeCorrection (a device library that cannot
 * be had): it hands the work to OpenCV's own colour conversion, COLOR_YUV2BGR_NV21.
 */
package android;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.opencv.opencv_core.Mat;

public class NormalizeCorrection {

    /**
     * Converts one NV21 frame of width x height into the BGR cv::Mat at matAddress (rows = height,
     * cols = width, CV_8UC3; a Mat of another size is reallocated in place).
     */
    public static void iplToCvMat(byte[] nv21, int width, int height, long matAddress) {
        BytePointer data = new BytePointer(nv21);
        Mat yuv = new Mat(height * 3 / 2, width, opencv_core.CV_8UC1, data);
        opencv_imgproc.cvtColor(yuv, new Mat(new Address(matAddress)), opencv_imgproc.COLOR_YUV2BGR_NV21);
        yuv.deallocate();
        data.deallocate();
    }

    /** A pointer to a native object that Java does not own. */
    private static class Address extends Pointer {
        Address(long address) {
            this.address = address;
        }
    }
}
