package com.meltario.mainboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.BatteryManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainBoardServiceTest {

    /**
     * This status text is expected both in MainBoardService.status and in the notification text
     * while the server is serving.
     */
    static final String RUNNING = "Clarity Main Board running on port 8795";

    /**
     * Launch is used as a plain helper object, not as a test; its app is this test's Robolectric
     * application.
     */
    private final Launch host = new Launch();

    @Before public void installed() {
        host.install(new File("stubs"));
        MainBoardService.lastAction = "";
    }

    @After public void shutDown() {
        host.destroyService();
    }

    private void send(String action) {
        // Queued intents reach the service only when host.step() hands them over.
        host.app.startForegroundService(new Intent(host.app, MainBoardService.class).setAction(action));
    }

    /** The server's answer to GET /, or null while nothing answers. */
    private static String get() {
        // Any IOException, such as a refused connection, the 500 ms connect timeout or the 2 s
        // read timeout, gives null, so until() simply keeps polling.
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8795/").openConnection();
            c.setConnectTimeout(500);
            c.setReadTimeout(2000);
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** The pid of the live "serve" child, or -1. */
    private static long server() {
        // Matches children of this JVM whose command line ends in " serve"; when the platform
        // reports no command line, the empty fallback means that child is not matched.
        return ProcessHandle.current().children().filter(ProcessHandle::isAlive)
                .filter(p -> p.info().commandLine().orElse("").endsWith(" serve"))
                .mapToLong(ProcessHandle::pid).findFirst().orElse(-1);
    }

    private void startServing() throws Exception {
        // A null action is the same plain start that MainActivity sends when it opens.
        send(null);
        assertTrue(host.until(() -> get() != null));
    }

    private String log() throws IOException {
        return Files.readString(MainBoardService.logFile(host.app).toPath());
    }

    @Test public void startServesTheBatteryFeedBehindANotification() throws Exception {
        // Level 90 out of a scale of 100 is expected as 90.0, AC power as charging true, and 315
        // tenths of a degree as 31.5.
        host.battery(90, BatteryManager.BATTERY_PLUGGED_AC, 315);
        startServing();
        assertEquals(RUNNING, MainBoardService.status);
        assertTrue(MainBoardService.running);
        assertTrue(get(), get().contains("{\"battery_percent\":90.0,\"charging\":true,\"temp_c\":31.5,"));
        // One more step runs the pending main-looper posts before the notification is read.
        host.step();
        Notification n = shadowOf(host.app.getSystemService(NotificationManager.class))
                .getNotification(MainBoardService.NOTIF_ID);
        assertEquals(RUNNING, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test public void allowLanBindsToAllAddresses() throws Exception {
        // commit() writes synchronously, so the preference is stored before the server starts;
        // mode 0 is MODE_PRIVATE.
        host.app.getSharedPreferences("mainboard", 0).edit().putBoolean("allow_lan", true).commit();
        startServing();
        assertTrue(MainBoardService.status.endsWith("(People on your Wi-Fi can reach it)"));
        assertTrue(log().contains("listening on 0.0.0.0:8795"));
    }

    @Test public void restartServesFromANewChild() throws Exception {
        startServing();
        long first = server();
        send(MainBoardService.ACTION_RESTART);
        // Waits until a different child pid is alive and the port answers again.
        assertTrue(host.until(() -> server() != first && server() != -1 && get() != null));
    }

    @Test public void stopClosesThePortAndStopsTheService() throws Exception {
        startServing();
        send(MainBoardService.ACTION_STOP);
        // The service has called stopSelf but is not yet destroyed, so this is when status and
        // running are checked.
        assertTrue(host.until(() -> host.service != null && shadowOf(host.service.get()).isStoppedBySelf()));
        assertEquals("Server stopped", MainBoardService.status);
        assertFalse(MainBoardService.running);
        // Connecting succeeds only if something still listens on the port; the expected
        // IOException means the port is closed.
        try (Socket s = new Socket("127.0.0.1", MainBoardService.PORT)) {
            throw new AssertionError("port still open");
        } catch (IOException closed) {
            // expected
        }
        // The next step destroys the self-stopped service, and the step after that lets its
        // notification removal run.
        assertTrue(host.until(() -> host.service == null));
        host.step();
        assertTrue(shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test public void restoreReplacesTheDataAndServesAgain() throws Exception {
        // The restore is expected to replace this data directory, so the served listing must show
        // a.txt and b.txt and no old.txt.
        File data = new File(MainBoardService.home(host.app), "data");
        data.mkdirs();
        new File(data, "old.txt").createNewFile();
        File zip = new File(MainBoardService.backupDir(host.app), "backup 1.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[] {"a.txt", "b.txt"}) {
                z.putNextEntry(new ZipEntry(name));
                z.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        startServing();
        host.app.startForegroundService(new Intent(host.app, MainBoardService.class)
                .setAction(MainBoardService.ACTION_RESTORE).putExtra(MainBoardService.EXTRA_FILE, zip.getPath()));
        // Waits for both the restore result and the server answering again.
        assertTrue(host.until(() -> !MainBoardService.lastAction.isEmpty() && get() != null));
        assertTrue(MainBoardService.lastAction, MainBoardService.lastAction.startsWith("Restore: OK\nrestored 2 files"));
        assertTrue(get().endsWith("data: a.txt b.txt\n"));

        MainBoardService.lastAction = "";
        // This restore carries no EXTRA_FILE, and the test expects it to be reported as failed
        // with code 2.
        send(MainBoardService.ACTION_RESTORE);
        assertTrue(host.until(() -> !MainBoardService.lastAction.isEmpty() && get() != null));
        assertTrue(MainBoardService.lastAction.startsWith("Restore: FAILED (code 2)"));
    }

    @Test public void crashedServerIsRelaunched() throws Exception {
        File log = MainBoardService.logFile(host.app);
        log.getParentFile().mkdirs();
        try (RandomAccessFile big = new RandomAccessFile(log, "rw")) {
            // 2,097,153 bytes is 2 MiB (2,097,152) plus one, and starting the server is expected
            // to move the whole file to mainboard.log.1.
            big.setLength(2_097_153L);
        }
        startServing();
        assertEquals(2_097_153L, new File(log.getParentFile(), "mainboard.log.1").length());
        long first = server();
        // Killing the child forcibly counts as a crash, which should produce the backoff status
        // and a log line.
        ProcessHandle.of(first).get().destroyForcibly();
        assertTrue(host.until(() -> MainBoardService.status.equals("Server restarting in 2s…")));
        assertTrue(log().contains("[app] Main Board stopped unexpectedly"));
        send(null); // a Start during the backoff starts no second server
        assertTrue(host.until(() -> server() != first && server() != -1 && get() != null));
        assertEquals(RUNNING, MainBoardService.status);
        // About three seconds of steps pass before the stop; after the stop, no serve child may be
        // left alive.
        for (int i = 0; i < 30; i++) host.step();
        send(MainBoardService.ACTION_STOP);
        assertTrue(host.until(() -> host.service == null));
        assertEquals(-1, server());
    }

    @Test public void missingProgramIsReported() throws Exception {
        // The cache directory holds no server program, so both the start and runCommand must
        // report it as missing.
        host.install(host.app.getCacheDir());
        send(null);
        assertTrue(host.until(() -> MainBoardService.status.startsWith("Server program is missing")));
        assertEquals("Server program is missing from the app. Reinstall Clarity Main Board.", MainBoardService.status);
        assertFalse(MainBoardService.running);
        assertTrue(MainBoardService.runCommand(host.app, "restore", "x").startsWith("FAILED: "));
    }

    @Test public void writeSensorsRules() throws Exception {
        File feed = new File(MainBoardService.home(host.app), "sensors.json");
        MainBoardService.writeSensors(host.app);
        // No battery broadcast has been sent yet in this test, so no feed file is written.
        assertFalse(feed.exists());
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        MainBoardService.writeSensors(host.app);
        // Charging is expected from the USB plug even though the status says discharging, and the
        // broadcast has no level or temperature extras, so only charging and source are written.
        assertEquals("{\"charging\":true,\"source\":\"android-batterymanager\"}", Files.readString(feed.toPath()));
    }
}
