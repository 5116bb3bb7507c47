/*
 * The start. Robolectric is the app's host here, so this does the host's part of what Android does on
 * a phone, and no more: `mvn -q test -Dtest=Launch` (-Dlaunch.seconds=N, default 60) opens the app
 * with the stand-in server program in stubs/ as its native library and prints the screen's text each
 * time it changes; meanwhile `curl http://127.0.0.1:8795/` answers. MainBoardServiceTest reuses the
 * host part.
 */
package com.meltario.mainboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class Launch {

    final Application app = RuntimeEnvironment.getApplication();
    /** The one MainBoardService instance, while it lives. */
    ServiceController<MainBoardService> service;
    private int startId;

    /** The installer: the app's native libraries are in dir. */
    void install(File dir) {
        app.getApplicationInfo().nativeLibraryDir = dir.getAbsolutePath();
    }

    /** The device: the sticky battery broadcast. */
    void battery(int level, int plugged, int tenthC) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthC));
    }

    /**
     * The system, for 100 ms: destroys the service once it stopped itself, hands it each intent the
     * app started, and runs the main looper's posts.
     */
    void step() throws InterruptedException {
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) destroyService();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(MainBoardService.class).create();
            service.withIntent(i).startCommand(0, ++startId);
        }
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Steps until done holds; false after 30 s. */
    boolean until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            if (done.getAsBoolean()) return true;
            step();
        }
        return false;
    }

    void destroyService() {
        if (service == null) return;
        // Android ignores startForeground from a destroyed service, as its late status posts do.
        shadowOf(service.get()).setThrowInStartForeground(new IllegalStateException("destroyed"));
        service.destroy();
        service = null;
    }

    @Test
    public void launch() throws InterruptedException {
        install(new File("stubs"));
        battery(87, BatteryManager.BATTERY_PLUGGED_USB, 305);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        long end = System.currentTimeMillis() + Long.getLong("launch.seconds", 60) * 1000;
        String shown = "";
        while (System.currentTimeMillis() < end) {
            step();
            String text = screen.get().text.getText().toString();
            if (!text.equals(shown)) System.out.println("[screen] " + (shown = text));
        }
        screen.pause().stop().destroy();
        destroyService();
    }
}
