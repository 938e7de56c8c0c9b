package in.neoandroid;

// SKELETON: members only, to be written.
public class ColorProfiler {
    public int matchProfiles(String file1, String file2, int p1, String barcode, int p2, int p3) {
        return 0;
    }
}
