/*
 * Builds MainActivity under Robolectric and checks the views it creates in code and the service
 * intents they send. open() runs the activity through setup and takes the first intent from the
 * started-service queue, so a later poll of that queue returns only what a click sent. buttons()
 * finds column children by label prefix. MainBoardService.status and lastAction are static fields
 * shared with the screen, so the text test sets them first and clears lastAction when it finishes.
 */
package com.meltario.mainboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity open() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // onCreate's plain start is the first entry in the queue, and this test must take it
        // before any button click is checked.
        Intent first = shadowOf(app).getNextStartedService();
        assertEquals(MainBoardService.class.getName(), first.getComponent().getClassName());
        assertNull(first.getAction());
        return a;
    }

    /** The column's buttons and checkbox whose label starts with prefix. */
    private static List<Button> buttons(MainActivity a, String prefix) {
        List<Button> out = new ArrayList<>();
        // text is the first view onCreate adds to the private column, so its parent is the only
        // way in to the column.
        ViewGroup column = (ViewGroup) a.text.getParent();
        for (int i = 0; i < column.getChildCount(); i++) {
            View v = column.getChildAt(i);
            // CheckBox is a subclass of Button, so the "Allow" prefix also finds the LAN checkbox.
            if (v instanceof Button && ((Button) v).getText().toString().startsWith(prefix)) out.add((Button) v);
        }
        return out;
    }

    @Test public void openingTheScreenStartsTheServiceWithTheAppTheme() {
        MainActivity a = open();
        // getResourceName turns the theme id back into its package:type/name form so it can be
        // compared as a string.
        assertEquals("com.meltario.mainboard:style/AppTheme",
                app.getResources().getResourceName(shadowOf(a).callGetThemeResId()));
    }

    @Test public void buttonsSendTheirActions() {
        MainActivity a = open();
        String[][] pairs = {{"Start", MainBoardService.ACTION_START},
                {"Stop", MainBoardService.ACTION_STOP}, {"Restart", MainBoardService.ACTION_RESTART}};
        for (String[] p : pairs) {
            // Each click queues exactly one intent, which the next poll returns; "Restart" does
            // not match the "Start" prefix, so get(0) is the Start button.
            buttons(a, p[0]).get(0).performClick();
            assertEquals(p[1], shadowOf(app).getNextStartedService().getAction());
        }
    }

    @Test public void oneRestoreButtonForEachBackup() throws Exception {
        File dir = MainBoardService.backupDir(app);
        dir.mkdirs();
        // b.zip is created before a.zip, so the first Restore button can only be a.zip if onCreate
        // sorts the listing by path.
        new File(dir, "b.zip").createNewFile();
        new File(dir, "a.zip").createNewFile();
        MainActivity a = open();
        buttons(a, "Restore ").get(0).performClick();
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(MainBoardService.ACTION_RESTORE, sent.getAction());
        assertEquals(new File(dir, "a.zip").getAbsolutePath(), sent.getStringExtra(MainBoardService.EXTRA_FILE));
        assertEquals(2, buttons(a, "Restore ").size());
    }

    @Test public void noRestoreButtonWithoutBackups() {
        // With no backup directory or no files in it, listFiles gives null or an empty array, and
        // the loop adds no buttons.
        assertTrue(buttons(open(), "Restore ").isEmpty());
    }

    @Test public void checkboxFlipsAllowLan() {
        CheckBox lan = (CheckBox) buttons(open(), "Allow").get(0);
        // performClick toggles the box, and the listener's apply() updates the in-memory
        // preferences at once, so allowLan can read the change straight away.
        assertFalse(lan.isChecked());
        lan.performClick();
        assertTrue(MainBoardService.allowLan(app));
        lan.performClick();
        assertFalse(MainBoardService.allowLan(app));
    }

    @Test public void textShowsStatusAndLastAction() {
        MainBoardService.status = "Server stopped";
        MainBoardService.lastAction = "Restore: OK";
        try {
            MainActivity a = open();
            // The refresh posted in onResume has already run, and it joins the two fields with a
            // newline.
            assertEquals("Server stopped\nRestore: OK", a.text.getText().toString());
            MainBoardService.lastAction = "";
            MainBoardService.status = "Server restarting in 2s…";
            // One second of looper time runs the refresh that was posted again after 1000 ms; with
            // an empty lastAction the text gets no newline.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals("Server restarting in 2s…", a.text.getText().toString());
        } finally {
            // lastAction is static, so it is reset to the empty value that the refresh shows as
            // nothing.
            MainBoardService.lastAction = "";
        }
    }
}
