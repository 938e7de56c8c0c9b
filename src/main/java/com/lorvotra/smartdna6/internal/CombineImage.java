package com.lorvotra.smartdna6.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Stacks the frame image above a signature image and writes the result back over the signature
 * file.
 */
public class CombineImage {
    Bitmap comboBitmap;
    Bitmap frameImage;
    Bitmap signImage;
    Bitmap scaledSignImage;
    double compressRatio;
    String tempDir;

    /**
     * The signature is read from and written to the same path under "Lorvotra-Sign", so the
     * original signature image is replaced by the combined JPEG.
     */
    public void combineWithFrame(String signPath) {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        String mPathSign = path + File.separator + "Lorvotra-Sign" + File.separator;
        String mPath = path + File.separator + "Lorvotra" + File.separator;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 2 halves each dimension, so a 2000x1000 file decodes as 1000x500 with a
        // quarter of the pixel memory.
        options.inSampleSize = 2;


        frameImage = convertToMutable(BitmapFactory.decodeFile(mPath + "1_frame.png", options));

        signImage = convertToMutable( BitmapFactory.decodeFile(mPathSign + signPath, options));

        if ( frameImage.getWidth() == signImage.getWidth()) {
            compressRatio = 1.0;
        } else if ( frameImage.getWidth() < signImage.getWidth()) {
            compressRatio = frameImage.getWidth() / signImage.getWidth();
            compressRatio = 1 - compressRatio;
        } else {
            compressRatio = signImage.getWidth() / frameImage.getWidth();
            compressRatio = 1 - compressRatio;
        }
        Log.i("Combine Image", "width of left and right image:" + frameImage.getWidth() + " and " + signImage.getWidth());

        // The signature is scaled to the frame's height, so the combined bitmap is exactly twice
        // the frame's height.
        scaledSignImage = Bitmap.createScaledBitmap(signImage, (int) (frameImage.getWidth() * compressRatio), frameImage.getHeight(), true);

        // ARGB_8888 takes 4 bytes per pixel, so a 1000x1000 result needs about 4 MB.
        comboBitmap = Bitmap.createBitmap(frameImage.getWidth(), (frameImage.getHeight()
                + scaledSignImage.getHeight()), Bitmap.Config.ARGB_8888);

        Canvas comboImage = new Canvas(comboBitmap);
        Paint mPaint = new Paint();


        comboImage.drawBitmap(frameImage, 0f, 0f, null);
        // Placed directly under the frame, starting at y equal to the frame's height.
        comboImage.drawBitmap(scaledSignImage, 0f, frameImage.getHeight(), null);



        mPaint.setColor(Color.parseColor("#790000"));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(1.2f);
        // Outlines the whole combined image, both halves, with a thin dark red border.
        comboImage.drawRect(0, 0, comboBitmap.getWidth(), comboBitmap.getHeight(), mPaint);
        FileOutputStream fOut = null;

        try {
            // This overwrites the same file the signature was decoded from.
            fOut = new FileOutputStream(mPathSign + signPath);
            comboBitmap.compress(Bitmap.CompressFormat.JPEG, 50, fOut);
            fOut.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the bitmap as a mutable copy by parking its raw pixels in a temporary file while
     * the source is recycled. On an I/O error the exception is printed and whatever imgIn
     * currently refers to is returned.
     */
    public static Bitmap convertToMutable(Bitmap imgIn) {
        try {
            //this is the file going to use temporally to save the bytes.
            // This file will not be a image, it will store the raw image data.
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + "temp.tmp");

            //Open an RandomAccessFile
            //Make sure you have added uses-permission
            // android:name="android.permission.WRITE_EXTERNAL_STORAGE"
            //into AndroidManifest.xml file
            RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");

            // get the width and height of the source bitmap.
            int width = imgIn.getWidth();
            int height = imgIn.getHeight();
            Bitmap.Config type = imgIn.getConfig();

            //Copy the byte to the file
            FileChannel channel = randomAccessFile.getChannel();
            MappedByteBuffer map =
                    channel.map(FileChannel.MapMode.READ_WRITE, 0, imgIn.getRowBytes() * height);
            imgIn.copyPixelsToBuffer(map);
            //recycle the source bitmap, this will be no longer used.
            imgIn.recycle();
            System.gc();// try to force the bytes from the imgIn to be released

            //Create a new bitmap to load the bitmap again. Probably the memory
            // will be available.
            imgIn = Bitmap.createBitmap(width, height, type);
            // copyPixelsToBuffer left the position at the end of the data, so it must be rewound
            // before reading the pixels back.
            map.position(0);
            //load it back from temporary
            imgIn.copyPixelsFromBuffer(map);
            //close the temporary file and channel , then delete that also
            channel.close();
            randomAccessFile.close();

            // delete the temp file
            file.delete();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return imgIn;
    }

    /**
     * Writes a JPEG copy of path+filename beside it with the extension replaced. Returns true only
     * if every step finished; any exception is printed and yields false.
     */
    public static boolean convertImage(String path ,String filename) {
        boolean isConverted = false;
        Bitmap decodedImage;
        try {
            // Keeps only the text before the first dot, e.g. "scan.v2.png" becomes "scan", written
            // out as "scan.jpg".
            String baseName = path +filename.split("\\.")[0];
            android.util.Log.i("CombineImage", "convert filename: " + baseName);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            decodedImage = convertToMutable(BitmapFactory.decodeFile(path+filename,options));
            FileOutputStream out = new FileOutputStream(baseName+".jpg");
            decodedImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            isConverted = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isConverted;
    }



}
