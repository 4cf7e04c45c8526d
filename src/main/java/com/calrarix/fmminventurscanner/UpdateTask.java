/*
 * Checks the server for another app build in the background. doInBackground fetches a version
 * string from targetUpdate + "/scanner/last" and compares it with the version passed by the
 * caller. On any difference it downloads the APK to external storage and opens the package
 * installer with an ACTION_VIEW intent. Progress text is shown as a long toast on the UI thread.
 * The result is the comparison value, or the HTTP status and message, or null after an exception.
 */
package com.calrarix.fmminventurscanner;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateTask extends AsyncTask<String, String, String> {
    private Activity activity;
    /**
     * Each download overwrites this file in the "fmminvupdate" folder.
     */
    private final String updatingFile = "fmminventory.apk";
    private static final String TAG = "Update";

    public UpdateTask(Activity ma) {
        activity = ma;
    }

    @Override
    protected void onPostExecute(String versioncompare) {
        super.onPostExecute(versioncompare);
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        super.onProgressUpdate(progress);
        Toast.makeText(activity, progress[0], Toast.LENGTH_LONG).show();
    }

    /**
     * params[0] must be the installed version; a null is thrown before the try block, so the catch
     * below does not swallow it.
     */
    @Override
    protected String doInBackground(String... params) {
        String currentVersion = params[0];
        if (currentVersion == null) {
            throw new IllegalStateException("missing current version for update check!");
        }

        HttpURLConnection conn = null;

        try {
            URL url = new URL(Api.targetUpdate + "/scanner/last");
            System.out.println("Target API " + url);

            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.connect();

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "reading response of /scanner/last...");

                StringBuffer sb = new StringBuffer();
                InputStream is = null;

                try {
                    is = conn.getInputStream();

                    // Read response, save in StringBuffer
                    int ch;
                    // Each byte becomes one char, so only single-byte version text is read
                    // unchanged; a trailing newline is removed later by compareVersions's digit
                    // filter.
                    while ((ch = is.read()) != -1) {
                        sb.append((char) ch);
                    }
                } catch (IOException e) {
                    throw e;
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }

                int comp = U.compareVersions(currentVersion, sb.toString());
                Log.d(TAG, String.format("comparing versions: %s vs. %s: %s", currentVersion, sb.toString(), comp));

                // 1 == respecting version of fmm is newer than on this device
                // -1 == -"- older
                // 0 == same version
                if (comp == 1 || comp == -1) {
                    publishProgress("update available, downloading and installing now...");
                    // Runs on this background thread, so the result is returned only after the
                    // installer has been started or the download has failed.
                    download();
                }

                return Integer.toString(comp);
            } else {
                Log.e(TAG, "invalid response for update's lastversion");
                return String.format("%s: %s", conn.getResponseCode(), conn.getResponseMessage());
            }
        } catch (Exception e) {
            // Any failure, such as a timeout after ten seconds or a NumberFormatException from a
            // non-numeric body, is only logged and the method returns null.
            Log.d(TAG, e.getMessage(), e);
        } finally {
            if (conn != null) conn.disconnect();
        }

        return null;
    }

    private void download() {
        try {
            URL url = new URL(Api.targetUpdate + "/scanner/apk");
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            System.out.println(url);

            c.connect();

            InputStream in = c.getInputStream();
            File file = Environment.getExternalStorageDirectory();
            File dir = new File(file.getAbsolutePath() + "/fmminvupdate");
            // The result is ignored, and an existing folder is fine.
            dir.mkdirs();
            File outputFile2 = new File(dir, updatingFile);
            FileOutputStream fos = new FileOutputStream(outputFile2);

            byte[] buffer = new byte[1500];
            int len1 = 0;
            // Copies in 1500-byte chunks and writes only the bytes actually read.
            while ((len1 = in.read(buffer)) != -1) {
                fos.write(buffer, 0, len1);
            }
            fos.close();
            in.close();
            c.disconnect();

            File outputFile = new File(file.getAbsolutePath() + "/fmminvupdate/" + updatingFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(outputFile), "application/vnd.android.package-archive");
            // NEW_TASK is needed because the intent is started from the application context, not
            // from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.getApplicationContext().startActivity(intent);

        } catch (Exception e) {
            Log.e("Update", "Error: " + e.getMessage());
            e.printStackTrace();
        }
    }

}
