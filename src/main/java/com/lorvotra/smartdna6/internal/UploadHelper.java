/*
 * Uploads label images to a server as multipart HTTP POSTs. uploadFile picks the endpoint from the
 * image type, sends the file with the credentials and returns the server's reply text.
 * dicrepantLabelUpload copies the current frame to a name built from barcode, user and time, and
 * has it converted to JPEG. It then uploads the JPEG on a background thread when the device is
 * online. The outcome returns through a Handler on the calling thread, which deletes the image on
 * OK or records it in DatabaseLabel otherwise.
 */
package com.lorvotra.smartdna6.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import com.lorvotra.smartdna6.internal.utils.NetworkUtils;
import com.lorvotra.smartdna6.internal.utils.ToastUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UploadHelper {
    int serverResponseCode = 0;
    /**
     * Keeps the entity of the latest response on the instance, so two calls on one instance
     * overwrite each other's value.
     */
    HttpEntity resEntity;

    /**
     * Returns the response body as sent, whatever the HTTP status, so callers judge success by
     * comparing the body text.
     */
    public String uploadFile(String userName, String password, String imagePath, String imageType, String baseURL) {
        // An imageType other than the three named ones keeps this postmortem endpoint. A null
        // imageType throws NullPointerException at the first equals, outside the try.
        String serverURL = baseURL + "/upload_postmortem_image/";
        if (imageType.equals("postmortem")) {
            serverURL = baseURL + "/upload_postmortem_image/";
        } else if (imageType.equals("signature")) {
            serverURL = baseURL + "/upload_image/";
        } else if (imageType.equals("orr")) {
            serverURL = baseURL + "/upload_orr_image/";
        }
        // Stays ERROR if anything in the try throws, such as a bad URL, a failed connection or an
        // unreadable body, because it is only reassigned once the body has been read.
        String responseString = "ERROR";
        File file = new File(imagePath);

        try {
            Log.e("SmartDNA", "Starting upload...");
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(serverURL);
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // The file goes in the part named myfile and is always declared image/jpeg, whatever
            // its real format or extension.
            builder.addBinaryBody("myfile", file, ContentType.create("image/jpeg"), file.getName());
            builder.addPart("user", new StringBody("User", ContentType.TEXT_PLAIN));
            builder.addTextBody("username", userName);
            builder.addTextBody("password", password);


            httppost.setEntity(builder.build());
            // Blocks until the reply arrives, so this belongs on a worker thread; Android refuses
            // network calls on the main thread.
            HttpResponse response = httpclient.execute(httppost);

            resEntity = response.getEntity();
            responseString = EntityUtils.toString(resEntity);
            if (resEntity != null) {
                Log.i("RESPONSE", responseString);
            }


            Log.e("SmartDNA", "completed upload...");

        } catch (Exception ex) {
            Log.e("Debug", "error: " + ex.getMessage(), ex);
        }

        return responseString;
    }

    /**
     * Runs the whole discrepant-label flow: copy the frame, convert it, then upload it
     * asynchronously. Every failure before the thread starts is only logged, and the method itself
     * never reports an outcome to the caller.
     */
    public static void dicrepantLabelUpload(final Context context, SharedPreferences sharedPreferences, final String barcode, final String userName, final String password, final long current_time) {

        try {
            // All files live in a Lorvotra folder at the root of external storage, so the app
            // needs storage access there.
            final String imageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Lorvotra" + File.separator;
            final String sourcePath = imageDir + "1_frame.png";

            File source = new File(sourcePath);

            // Barcode, user name and time are joined with '|' into the file name. The same stem is
            // rebuilt below with .png and .jpg, so all of these builders must stay in step.
            final File destination = new File(imageDir + barcode + "|" + userName + "|" + current_time + "|discrepant-label.png");

            // Storing image in discrepant-label.png form :

            FileInputStream fromFileStream = null;
            FileChannel fromChannel = null;
            FileOutputStream toFileStream = null;
            FileChannel toChannel = null;

            try {
                fromFileStream = new FileInputStream(source);
                toFileStream = new FileOutputStream(destination);

                fromChannel = fromFileStream.getChannel();
                toChannel = toFileStream.getChannel();
                // Copies the whole source from position 0. A missing 1_frame.png throws at the
                // FileInputStream, is rethrown and ends the method in the outer catch with nothing
                // uploaded.
                toChannel.transferFrom(fromChannel, 0,
                        fromChannel.size());
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            } finally {

                // Closing a stream also closes its channel, so the channel checks below only
                // matter when a stream was never opened.
                if (fromFileStream != null) {
                    fromFileStream.close();
                }
                if (toFileStream != null) {
                    toFileStream.close();
                }
                if (fromChannel != null) {
                    fromChannel.close();
                }
                if (toChannel != null) {
                    toChannel.close();
                }
            }


            // converting discrepant-label.png to .jpg
            boolean converted = CombineImage.convertImage(imageDir, barcode + "|" + userName + "|" + current_time + "|discrepant-label.png");

            // The PNG is removed only when conversion reports success. Either way the upload below
            // targets the .jpg name.
            if (converted) {
                File tempFile = new File(imageDir, barcode + "|" + userName + "|" + current_time + "|discrepant-label.png");
                tempFile.delete();
            }
            // Null when no url was saved; it is passed on to the upload unchanged.
            final String baseUrl = sharedPreferences.getString("url", null);
            // uploading .jpg

            final Handler handler = new Handler();
            Runnable r = new Runnable() {
                public void run() {
                    WebserviceHelper webserviceHelper = new WebserviceHelper(context);

                    // Keeps the value offline when there is no network, which sends the file to
                    // the database branch below.
                    String status = "offline";
                    if (NetworkUtils.isOnline(context)) {
                        status = webserviceHelper.uploadFile(userName, password, imageDir + barcode + "|" + userName + "|" + current_time + "|discrepant-label.jpg", "postmortem", baseUrl);
                    }

                    Log.i("Uploading Image", "Let see the response code: " + status);
                    // Packs path, type and status with '#'. The split below gives [0] the path,
                    // [1] postmortem and [2] the status.
                    final String result = imageDir + barcode + "|" + userName + "|" + current_time + "|discrepant-label.jpg#postmortem#" + status;

                    handler.post(new Runnable() {
                                     public void run() {
                                         String[] responseArray;
                                         responseArray = result.split("#");
                                         // Only the exact reply OK counts as success. ERROR,
                                         // offline and any other body take the else branch.
                                         if (responseArray[2].equals("OK")) {
                                             Log.i("Upload Result", responseArray[0] + " image uploaded successfuly");
                                             File file = new File(responseArray[0]);
                                             file.delete();
                                             ToastUtils.showToast(context, "Image uploaded for postmortem.", ToastUtils.TOAST_TYPE_ERROR,Toast.LENGTH_SHORT);


                                         } else {
                                             // Stores the credentials, the JPEG path and the type
                                             // postmortem so the file is kept on record while the
                                             // image stays on disk.
                                             DatabaseLabel databaseLabel = new DatabaseLabel(context);
                                             databaseLabel.open();
                                             databaseLabel.saveFileCredentials(userName, password, responseArray[0], responseArray[1]);
                                             databaseLabel.close();
                                             Log.i("Upload Result", "failed to upload saving file " + responseArray[1] + responseArray[0] + " to local database");
                                             ToastUtils.showToast(context, "NO connectivity, failed to upload image and waiting for connectivity.", ToastUtils.TOAST_TYPE_ERROR,Toast.LENGTH_SHORT);
                                         }
                                     }
                                 }

                    );


                }
            };
            Thread mythread = new Thread(r);
            mythread.start();

            // Logged as soon as the thread starts, before the upload has actually run.
            Log.i("UploadHelper", "image uploaded successfully!");
        } catch (
                Exception e
                )

        {
            // Reached when the copy fails, or when setup such as the Handler throws; no thread has
            // been started then.
            Log.i("UploadHelper", "image not found to upload!" + e.toString());

        }


    }
}
