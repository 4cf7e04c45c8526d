package com.calrarix.fmminventurscanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;

/** The update check, 5 s after resume and again after each check. */
public class UpdateTest extends ConnectedAppTest {
    private final File apk = new File(Host.STORAGE, "fmminvupdate/fmminventory.apk");

    private static void fiveSecondsPass() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void aNewerVersionIsDownloadedAndItsInstallerStarted() throws Exception {
        backend.close();
        backend = Host.startBackend("1.0.1");
        start();

        fiveSecondsPass();
        assertArrayEquals(Files.readAllBytes(new File("stubs/sample/fmminventory.apk").toPath()),
                Files.readAllBytes(apk.toPath()));
        Intent installer = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(Uri.fromFile(apk), installer.getData());

        apk.delete();
        fiveSecondsPass();
        Host.waitFor("the repeated check", apk::exists);

        controller.pause();
        apk.delete();
        fiveSecondsPass();
        assertFalse(apk.exists());
    }

    @Test
    public void theSameVersionDownloadsNothing() {
        start();
        fiveSecondsPass();
        assertFalse(apk.exists());
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }
}
