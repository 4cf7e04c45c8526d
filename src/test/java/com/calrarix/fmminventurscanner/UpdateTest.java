package com.calrarix.fmminventurscanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

/** The update check, 5 s after resume and again after each check. */
public class UpdateTest extends ConnectedAppTest {
    /**
     * The file where the check saves the download. Tests delete it to see whether a later check
     * writes it again.
     */
    private final File apk = new File(Host.STORAGE, "fmminvupdate/fmminventory.apk");

    private static void fiveSecondsPass() {
        // Runs whatever the main looper had scheduled within the next five seconds of its clock,
        // such as the posted check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** The check runs beside the screen: waits until it has ended and handed on its result. */
    private static void checkEnded() throws InterruptedException {
        CountDownLatch ended = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time in order, so this countDown runs only after work
        // queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(ended::countDown);
        ended.await();
        // Lets the main looper run the result handling the check posted, such as starting the
        // installer.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void serverVersion(String version) throws Exception {
        // Only one server can hold port 40200, so the old backend is closed before one with the
        // new version starts.
        backend.close();
        backend = Host.startBackend(version);
    }

    @Test
    public void aNewerVersionIsDownloadedAndItsInstallerStarted() throws Exception {
        serverVersion("1.0.1");
        start();

        fiveSecondsPass();
        checkEnded();
        Intent installer = shadowOf(Host.app()).getNextStartedActivity();
        assertArrayEquals(Files.readAllBytes(new File("stubs/sample/fmminventory.apk").toPath()),
                Files.readAllBytes(apk.toPath()));
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(Uri.fromFile(apk), installer.getData());

        // With the activity resumed, the check repeats, so the deleted file comes back.
        apk.delete();
        fiveSecondsPass();
        checkEnded();
        assertTrue(apk.exists());

        controller.pause();
        apk.delete();
        fiveSecondsPass();
        checkEnded();
        assertFalse(apk.exists());
    }

    @Test
    public void aVersionWithMorePartsIsNewer() throws Exception {
        serverVersion("1.0.0.1");
        start();
        fiveSecondsPass();
        checkEnded();
        assertTrue(apk.exists());
    }

    /** A server that takes the connection and never answers holds no screen. */
    @Test
    public void aSilentServerDoesNotHoldTheScreen() throws Exception {
        backend.close();
        backend = null;
        // This socket accepts connections but never answers. The test passes if five looper
        // seconds take under five real seconds.
        try (ServerSocket silent = new ServerSocket(40200, 1, InetAddress.getByName("127.0.0.1"))) {
            start();
            long begin = System.currentTimeMillis();
            fiveSecondsPass();
            assertTrue(System.currentTimeMillis() - begin < 5000);
        }
    }

    @Test
    public void theSameVersionDownloadsNothing() throws Exception {
        start();
        fiveSecondsPass();
        checkEnded();
        assertFalse(apk.exists());
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }
}
