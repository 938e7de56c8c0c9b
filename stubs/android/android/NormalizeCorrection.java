package android;

// SKELETON: members only, to be written.
public class NormalizeCorrection {
    public static void iplToCvMat(byte[] nv21, int width, int height, long matAddress) {
    }
}
