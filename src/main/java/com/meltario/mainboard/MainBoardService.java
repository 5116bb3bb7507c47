/*
 * Runs the bundled native binary as a long-lived server inside a foreground service, and also runs
 * that binary for one-shot commands. Start, stop, restart and restore intents arrive in
 * onStartCommand, which posts the foreground notification first and hands the slow process work to
 * background threads. startServer spawns a monitor thread that launches "serve", waits for it to
 * exit and relaunches it with doubling backoff until stopServer sets the stopping flag and kills
 * the child. The child process is shared across threads under lock, while running, status and
 * lastAction are static volatiles the UI reads. A main-thread handler rewrites the battery feed
 * every 15 seconds while the service lives.
 */
package com.meltario.mainboard;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * MainBoardService — keeps the Clarity Main Board server alive while the screen is off and the
 * app is in the background. Runs the bundled native binary (libclarity_mainboard.so) as a
 * foreground service (status-bar notification + partial wake lock), monitors it, and
 * restarts it automatically if it dies — with exponential backoff so a crash-looping
 * native binary can't drain the battery.
 *
 * The binary is executed directly from the native-lib dir, never through a shell.
 */
public class MainBoardService extends Service {

    /**
     * Any action other than STOP, RESTART or RESTORE, including a null intent or null action, is
     * handled as START.
     */
    public static final String ACTION_START = "com.meltario.mainboard.START";
    public static final String ACTION_STOP = "com.meltario.mainboard.STOP";
    public static final String ACTION_RESTART = "com.meltario.mainboard.RESTART";
    public static final String ACTION_RESTORE = "com.meltario.mainboard.RESTORE";
    /**
     * Passed as the argument of the binary's "restore" command; when absent, an empty string is
     * passed instead.
     */
    public static final String EXTRA_FILE = "file";

    public static final int PORT = 8795;

    static final String CHANNEL = "mainboard";
    /**
     * Every goForeground call reuses this ID, so each status change replaces the one ongoing
     * notification.
     */
    static final int NOTIF_ID = 8795;

    // Process state shared with the UI.
    public static volatile boolean running = false;
    /**
     * Written from background threads through setStatus, which also mirrors it into the
     * notification.
     */
    public static volatile String status = "Not started";
    /**
     * Holds the output of the most recent restore, prefixed with "Restore: ".
     */
    public static volatile String lastAction = "";

    private Thread monitor;
    /**
     * Read and swapped only under lock, so startServer and stopServer agree on whether a child is
     * alive.
     */
    private Process proc;
    private PowerManager.WakeLock wakeLock;
    private Handler handler;
    private final Object lock = new Object();
    /**
     * Set by stopServer before it kills the child, so the monitor treats that exit as intentional
     * rather than a crash.
     */
    private volatile boolean stopping = false;

    // Paths ----------------------------------------------------------------

    /** Private, app-internal runtime home. */
    public static File home(Context c) {
        // Working directory of the child and the base for logs, secrets, backups, data and
        // sensors.json.
        return new File(c.getFilesDir(), "clarity-mainboard");
    }

    public static File logFile(Context c) {
        return new File(new File(home(c), "logs"), "mainboard.log");
    }

    public static File backupDir(Context c) {
        return new File(home(c), "backups");
    }

    /** The bundled native binary in the app's native-lib dir. Executable from here. */
    public static File binary(Context c) {
        // Launched as a program by builder; the shown code never loads it with System.loadLibrary.
        return new File(c.getApplicationInfo().nativeLibraryDir, "libclarity_mainboard.so");
    }

    public static boolean allowLan(Context c) {
        // Read fresh on each call, so a change only affects the next launch; the default false
        // binds to loopback.
        return c.getSharedPreferences("mainboard", MODE_PRIVATE).getBoolean("allow_lan", false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Main-looper handler, so sensorTick and the notification updates posted by setStatus run
        // on the main thread whatever thread asks.
        handler = new Handler(Looper.getMainLooper());
        NotificationManager nm = getSystemService(NotificationManager.class);
        NotificationChannel ch = new NotificationChannel(
                CHANNEL, "Main Board Server", NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Shows that your Clarity Main Board Server is running.");
        nm.createNotificationChannel(ch);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system redelivers a null intent when it re-creates this sticky service after a kill;
        // treating that as START brings the server back.
        String action = intent == null ? ACTION_START : intent.getAction();
        if (action == null) action = ACTION_START;

        // Runs before any branch, including STOP, so the service is in the foreground on every
        // command before slow work begins.
        goForeground("Starting Clarity Main Board…");

        if (ACTION_STOP.equals(action)) {
            // stopServer can block for about 8 s (5 s waiting for exit plus a 3 s join), so it
            // runs off the main thread, and the notification is removed only after it returns.
            new Thread(() -> { stopServer(); stopForeground(Service.STOP_FOREGROUND_REMOVE); stopSelf(); })
                    .start();
            return START_NOT_STICKY;
        } else if (ACTION_RESTART.equals(action)) {
            // Stop and start run in order on one thread, so startServer sees proc already cleared.
            new Thread(() -> { stopServer(); startServer(); }).start();
        } else if (ACTION_RESTORE.equals(action)) {
            final String file = intent.getStringExtra(EXTRA_FILE);
            new Thread(() -> {
                stopServer();
                status = "Restoring backup…";
                // The server is stopped first and the restore runs to completion on this thread;
                // startServer relaunches whatever the restore outcome.
                lastAction = "Restore: " + runCommand(this, "restore", file == null ? "" : file);
                startServer();
            }).start();
        } else {
            synchronized (lock) {
                // An alive child came from an earlier command that already set up the wake lock
                // and sensor tick, so returning here skips repeating them.
                if (proc != null && proc.isAlive()) return START_STICKY; // already running
            }
            new Thread(this::startServer).start();
        }

        // Hold a partial wake lock so the server keeps serving requests while the phone sleeps.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "clarity:mainboard");
            // Without reference counting, the single release in onDestroy frees it however often
            // this is reached; the null check acquires it once per instance.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
        }

        // Push the BatteryManager readings into sensors.json every 15s.
        handler.removeCallbacks(sensorTick);
        // Together with the removeCallbacks just above, this leaves exactly one tick chain however
        // many commands arrive, and the first write happens at once.
        handler.post(sensorTick);

        return START_STICKY; // restart me after a process kill
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Stops the tick first so it does not keep rescheduling after the service is gone.
        if (handler != null) handler.removeCallbacks(sensorTick);
        stopServer();
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        status = "Stopped";
        super.onDestroy();
    }

    private void goForeground(String text) {
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for pending intents on recent Android versions;
        // FLAG_UPDATE_CURRENT refreshes the existing one instead of creating another.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_clarity)
                .setContentTitle("Clarity Main Board")
                .setContentText(text)
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
        // API 29 added the overload that takes a foreground service type; older versions use the
        // untyped call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIF_ID, n);
        }
    }

    private void setStatus(String s) {
        status = s;
        // Callers are the monitor and command threads, so the update is posted to the main thread,
        // and any exception from startForeground is swallowed there so it cannot crash the app.
        if (handler != null) handler.post(() -> {
            try { goForeground(s); } catch (Exception ignored) {}
        });
    }

    /** Rotate the log so a crash-looping server can't grow it without bound (>2 MB → keep one .1). */
    private void rotateLog() {
        File l = logFile(this);
        // 2_097_152 is 2 × 1024 × 1024; the check runs once before each serve launch and deleting
        // the old .1 first keeps at most two files.
        if (l.length() > 2_097_152L) {
            File old = new File(l.getParentFile(), "mainboard.log.1");
            old.delete();
            l.renameTo(old);
        }
    }

    // Runtime prep & execution ---------------------------------------------

    /** Build a ProcessBuilder that runs the bundled binary directly — never a shell. */
    public static ProcessBuilder builder(Context c, String... args) {
        File homeDir = home(c);
        // Directories are created on every call, so runCommand works even if the server has never
        // run.
        new File(homeDir, "logs").mkdirs();
        new File(homeDir, "secrets").mkdirs();
        File tmp = new File(c.getCacheDir(), "mb-tmp");
        tmp.mkdirs();
        // The first call clears read for everyone and the second restores it for the owner,
        // leaving owner-only read and traverse.
        homeDir.setReadable(false, false); homeDir.setReadable(true, true); // own dir only
        homeDir.setExecutable(false, false); homeDir.setExecutable(true, true);

        List<String> cmd = new ArrayList<>();
        cmd.add(binary(c).getAbsolutePath());
        // Each argument becomes its own argv entry with no shell, so spaces or shell characters in
        // a restore name reach the binary unchanged.
        for (String a : args) cmd.add(a);
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.directory(homeDir);
        Map<String, String> e = pb.environment();
        // HOME is the app files dir, the parent of homeDir, not homeDir itself.
        e.put("HOME", c.getFilesDir().getAbsolutePath());
        e.put("TMPDIR", tmp.getAbsolutePath());
        e.put("CLARITY_MB_HOME", homeDir.getAbsolutePath());
        e.put("CLARITY_MB_DATA", new File(homeDir, "data").getAbsolutePath());
        e.put("CLARITY_MB_PORT", String.valueOf(PORT));
        // LAN toggle drives the bind host: OFF → this device only, ON → allow the network.
        e.put("CLARITY_MB_BIND", allowLan(c) ? "0.0.0.0" : "127.0.0.1");
        // Point the binary at the battery/temperature feed we push below (see writeSensors).
        e.put("CLARITY_MB_SENSOR_OVERRIDE", new File(homeDir, "sensors.json").getAbsolutePath());
        e.put("CLARITY_MB_ADMIN_TOKEN_FILE", new File(new File(homeDir, "secrets"), "admin.token").getAbsolutePath());
        e.put("CLARITY_MB_NO_WAKELOCK", "1"); // the service holds the wake lock
        return pb;
    }

    /** Sensor feed (15s). Handler-driven — always runs on the main thread. */
    private final Runnable sensorTick = new Runnable() {
        @Override public void run() {
            writeSensors(MainBoardService.this);
            // Reschedules itself after every write; only removeCallbacks in onStartCommand or
            // onDestroy ends the chain.
            if (handler != null) handler.postDelayed(this, 15_000);
        }
    };

    /**
     * Writes the battery charge, charging state and battery temperature, read from the sticky
     * {@code ACTION_BATTERY_CHANGED} broadcast, to sensors.json.
     */
    public static void writeSensors(Context cx) {
        try {
            // A null receiver returns the current sticky broadcast without registering anything,
            // so there is nothing to unregister.
            Intent bs = cx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (bs == null) return; // broadcast unavailable right now — keep binary defaults, never crash
            int level = bs.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = bs.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int batteryStatus = bs.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            int plugged = bs.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            int tenthC = bs.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE); // °C*10
            // Being plugged in counts as charging even when the status reports discharging or not
            // charging.
            boolean charging = batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING
                    || batteryStatus == BatteryManager.BATTERY_STATUS_FULL
                    || plugged != 0;

            StringBuilder s = new StringBuilder("{");
            // Charge percentage, rounded to one decimal. Omitted if unknown.
            if (level >= 0 && scale > 0)
                s.append(String.format(Locale.US, "\"battery_percent\":%.1f,", level * 100.0 / scale));
            s.append("\"charging\":").append(charging).append(',');
            // Battery temperature in °C. Omitted if unknown.
            if (tenthC != Integer.MIN_VALUE)
                s.append(String.format(Locale.US, "\"temp_c\":%.1f,", tenthC / 10.0));
            // source is always written last, so every earlier field can end with a comma, giving
            // e.g.
            // {"battery_percent":90.0,"charging":true,"temp_c":31.5,"source":"android-batterymanager"}.
            s.append("\"source\":\"android-batterymanager\"}");

            File dir = home(cx); dir.mkdirs();
            File tmp = new File(dir, "sensors.json.tmp");
            try (FileOutputStream o = new FileOutputStream(tmp)) {
                o.write(s.toString().getBytes(StandardCharsets.UTF_8));
            }
            tmp.renameTo(new File(dir, "sensors.json")); // swap in so the binary never reads a half-written file
        } catch (Exception ignored) {
            // Sensor feed is optional; a missing/locked reading must never affect server startup.
        }
    }

    /** Run a one-shot CLI command to completion, capturing output (runs on the caller's thread). */
    public static String runCommand(Context c, String... args) {
        Process p = null;
        try {
            // Uses the same environment as the server, so commands see the same home, data
            // directory and secrets.
            ProcessBuilder pb = builder(c, args);
            // Merging stderr lets one loop drain all output, and reading to end of stream before
            // waitFor keeps the child from stalling on a full pipe.
            pb.redirectErrorStream(true);
            p = pb.start();
            StringBuilder out = new StringBuilder();
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = r.readLine()) != null) { out.append(line).append('\n'); }
            int code = p.waitFor();
            // Exit code 3 gives "FAILED (code 3)\n" followed by the captured output; a launch
            // exception returns "FAILED: " with no output.
            return (code == 0 ? "OK\n" : "FAILED (code " + code + ")\n") + out;
        } catch (Exception e) {
            return "FAILED: " + e;
        } finally {
            // Closes the output pipe, and kills the child if reading or waiting failed.
            if (p != null) p.destroy();
        }
    }

    private synchronized void startServer() {
        // Only one monitor loop at a time, also while it backs off or has yet to publish a child.
        synchronized (lock) {
            if ((proc != null && proc.isAlive()) || (monitor != null && monitor.isAlive())) return;
            // Cleared so a stop flag left by an earlier stopServer does not end the new loop at
            // once.
            stopping = false;
        }
        // Keep the battery/temperature feed fresh for the server.
        writeSensors(this);
        File bin = binary(this);
        // With no binary the status explains why, no monitor starts and running stays false.
        if (!bin.exists()) {
            setStatus("Server program is missing from the app. Reinstall Clarity Main Board.");
            return;
        }
        monitor = new Thread(() -> {
            // Successive waits run 2, 4, 8, 16, 32, then 60 s for every later fast failure.
            long backoffMs = 2_000;
            while (!stopping) {
                long started = System.currentTimeMillis();
                try {
                    rotateLog();
                    ProcessBuilder pb = builder(this, "serve");
                    pb.redirectErrorStream(true);
                    pb.redirectOutput(ProcessBuilder.Redirect.appendTo(logFile(this)));
                    Process p = pb.start();
                    // Published under lock so stopServer can take it and kill it; a stop that came
                    // before this could not, so the child is killed here.
                    synchronized (lock) { if (stopping) { p.destroyForcibly(); break; } proc = p; }
                    running = true;
                    setStatus("Clarity Main Board running on port " + PORT
                            + (allowLan(this) ? " (People on your Wi-Fi can reach it)" : ""));
                    int code = p.waitFor();
                    running = false;
                    // An exit caused by stopServer lands here with stopping already set, so it
                    // ends the loop without logging a crash.
                    if (stopping) break;
                    appendLog("Main Board stopped unexpectedly (code " + code + "). Restarting in "
                            + (backoffMs / 1000) + "s.");
                } catch (Exception e) {
                    running = false;
                    appendLog("Main Board couldn't start: " + e);
                }
                if (stopping) break;
                // If it ran fine for a while, reset backoff. If it dies instantly, back off (cap 60s)
                // so a crash-looping binary can't hammer the CPU / battery.
                if (System.currentTimeMillis() - started > 60_000) backoffMs = 2_000;
                setStatus("Server restarting in " + (backoffMs / 1000) + "s…");
                // The interrupt from stopServer wakes this sleep and ends the loop.
                try { Thread.sleep(backoffMs); } catch (InterruptedException ie) { break; }
                backoffMs = Math.min(backoffMs * 2, 60_000);
            }
            running = false;
        }, "mainboard-monitor");
        monitor.start();
    }

    private void stopServer() {
        // Set before destroying the child so the monitor sees it as soon as waitFor returns.
        stopping = true;
        Process p;
        // Taking and clearing proc in one locked step means one caller destroys a given child
        // while others see null.
        synchronized (lock) { p = proc; proc = null; }
        if (p != null) {
            p.destroy();
            // Give it up to 5s to exit cleanly before forcing it.
            try {
                // Up to 50 polls of 100 ms, giving the 5 s grace period.
                for (int i = 0; i < 50 && p.isAlive(); i++) Thread.sleep(100);
            } catch (InterruptedException ignored) {}
            if (p.isAlive()) p.destroyForcibly();
        }
        Thread m = monitor;
        // Skips the join when called from the monitor thread itself, which would otherwise wait on
        // its own exit.
        if (m != null && m != Thread.currentThread()) {
            m.interrupt();
            try { m.join(3_000); } catch (InterruptedException ignored) {}
        }
        monitor = null;
        running = false;
        setStatus("Server stopped");
    }

    private void appendLog(String line) {
        try {
            // Opened in append mode; the "[app]" prefix marks these lines apart from the binary's
            // own output in the same file.
            try (FileOutputStream o = new FileOutputStream(logFile(this), true)) {
                o.write(("[app] " + line + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {}
    }
}
