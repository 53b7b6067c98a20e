/*
 * Checks that an impression logged through BelveVelImpressionTracker is sent and its outcome
 * logged. One test starts the beacon stub as a child JVM, waits for its readiness line, logs an
 * impression and matches the query the stub prints. The other test runs with nothing listening and
 * expects a failure line with code 0. The helper puts any AsyncTask the tracker starts onto a
 * fresh executor, so the test can wait for it before reading Robolectric's captured log.
 */
package io.belvevel.eventtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class BelveVelImpressionTrackerTest {

    /** Logs an impression as an app does, runs its task on a thread of its own and returns the last log line. */
    private static String logImpression(String inventoryId) throws InterruptedException {
        // A new executor is made on each call because the shutdown below ends it for good.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        new BelveVelImpressionTracker(RuntimeEnvironment.getApplication()).logImpression(inventoryId);
        // Shutdown followed by awaitTermination blocks until the queued task has finished; the
        // assert fails if that takes over 60 seconds.
        executor.shutdown();
        assertTrue(executor.awaitTermination(60, TimeUnit.SECONDS));
        // Only the newest entry for the tag is returned; get throws if nothing was logged.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BelveVelImpressionTracker");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void impressionReachesBeaconServer() throws Exception {
        // The test JVM's trust store is passed as the stub's key store, so the certificate the
        // stub serves is one this client trusts.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djavax.net.ssl.keyStore=" + System.getProperty("javax.net.ssl.trustStore"),
                "-Djavax.net.ssl.keyStorePassword=" + System.getProperty("javax.net.ssl.trustStorePassword"),
                "stubs/BeaconServer.java").redirectErrorStream(true).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
            // Blocking on the readiness line keeps the impression from being sent before the stub
            // listens; if the process exits first, readLine gives null and this throws.
            assertTrue(out.readLine().contains("listening"));
            // Seconds, to compare with the ti value.
            long now = System.currentTimeMillis() / 1000L;

            assertEquals("HTTP success with status code 200", logImpression("inv-42"));

            // The stub prints each raw query on its own line. For example,
            // ii=inv-42&adid=null&ti=<seconds>&cb=-7 matches, and cb may be negative.
            Matcher query = Pattern.compile("ii=inv-42&adid=null&ti=(\\d+)&cb=-?\\d+").matcher(out.readLine());
            assertTrue(query.matches());
            assertTrue(Math.abs(Long.parseLong(query.group(1)) - now) < 60);
        } finally {
            // Waiting for the process to exit frees the port before another test runs.
            server.destroy();
            server.waitFor();
        }
    }

    @Test
    public void serverDownLogsFailureWithCodeZero() throws Exception {
        // With no server running, the tracker reports status code 0.
        assertEquals("HTTP failure with status code 0", logImpression("inv-42"));
    }
}
