/*
 * Copies whatever a URL returns, byte for byte, into a local file, replacing any existing file.
 */
package com.lorvotra.smartdna6.internal;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class SaveImageFromUrl {

    public static void saveImage(String uri, String filePath) throws IOException {
        InputStream input = new URL(uri).openStream();
        try {
            OutputStream output = new FileOutputStream(filePath);
            try {
                byte[] data = new byte[2048];
                int count = 0;
                // Reads up to 2048 bytes at a time and writes just count bytes, since reads can
                // return fewer than the buffer holds.
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
            } finally {
                // Nested finally blocks close the file first, then the URL stream, even if opening
                // the file fails.
                output.close();
            }
        } finally {
            input.close();
        }
    }
}
