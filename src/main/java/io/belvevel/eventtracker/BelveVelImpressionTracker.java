/*
 * Sends one ad-impression beacon per call by issuing an HTTPS GET in the background. logImpression
 * starts an ImpressionTask, which reads the device advertising ID through the context stored by
 * the constructor. It then builds a query string from the inventory ID, advertising ID, a
 * timestamp and a random number, and requests it. The response body is never read: only the status
 * code is logged, and the returned message goes to an empty onPostExecute.
 */
package io.belvevel.eventtracker;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Class which logs BelveVel ad impressions to server
 */

public class BelveVelImpressionTracker extends AppCompatActivity {
    // Constants used for logging
    private static final String TAG = BelveVelImpressionTracker.class.getSimpleName();

    private static final String BASE_URL = "https://impression.belvevel.io/beacon.png";

    // We need instance of application context
    private static Context appContext;

    /**
     * The context goes into a static field, so every task from any instance uses the most recently
     * constructed one.
     */
    public BelveVelImpressionTracker(Context context) {
        appContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Logs impression to server
     */
    public void logImpression(String inventoryId) {
        // AsyncTask runs doInBackground off the main thread, because the ID lookup and network
        // call block.
        new ImpressionTask(inventoryId).execute();
    }

    /**
     * Class used to make impression requests to server
     */
    private static class ImpressionTask extends AsyncTask<Void, Void, String> {
        private String inventoryId;

        ImpressionTask(String inventoryId) {
            this.inventoryId = inventoryId;
        }

        @Override
        protected String doInBackground(Void... voids) {
            AdvertisingIdClient.Info adIdInfo = null;
            try {
                // If lookup throws, adIdInfo stays null.
                adIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            }

            String advertisingId = null;
            try {
                // A null adIdInfo throws here and is caught, leaving advertisingId null, which
                // concatenation renders as the text "null" in the URL.
                advertisingId = adIdInfo.getId();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            // Integer division truncates milliseconds to whole seconds, so 12345 ms becomes 12.
            long timestampSeconds = System.currentTimeMillis() / 1000L;
            // nextInt may be negative, and it makes successive URLs differ even within the same
            // second.
            int randomNum = new Random().nextInt();

            String url = BASE_URL + "?ii=" + inventoryId + "&adid=" + advertisingId + "&ti=" + timestampSeconds + "&cb=" + randomNum;

            String responseString;

            Log.i(TAG, "Sending request for logging impression to " + url);

            HttpsURLConnection conn = null;
            // Stays 0 when any exception is caught below, so such a failure is logged with status
            // code 0.
            int statusCode = 0;

            try {
                SSLContext sc = SSLContext.getInstance("TLS");
                // Null key and trust managers make the context use the platform defaults.
                sc.init(null, null, new SecureRandom());

                conn = (HttpsURLConnection) new URL(url).openConnection();
                conn.setSSLSocketFactory(sc.getSocketFactory());

                conn.setRequestMethod("GET");

                conn.connect();

                statusCode = conn.getResponseCode();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } finally {
                // Runs whether or not the request threw, releasing the connection.
                if (conn != null) {
                    conn.disconnect();
                }
            }

            // Only 200 counts as success, so a 204 is logged as failure.
            if (statusCode == HttpsURLConnection.HTTP_OK) {
                responseString = "HTTP success with status code " + statusCode;
                Log.i(TAG, responseString);
            } else {
                responseString = "HTTP failure with status code " + statusCode;
                Log.e(TAG, responseString);
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }
}
