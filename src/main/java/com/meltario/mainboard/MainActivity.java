/*
 * The app's one screen: the server status and last action that MainBoardService publishes, refreshed
 * every second while visible, buttons that send the service its actions, the LAN toggle and a
 * Restore button for each backup. R holds no layout, so the views are built in code.
 */
package com.meltario.mainboard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

public class MainActivity extends Activity {

    TextView text;
    private LinearLayout column;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            String last = MainBoardService.lastAction;
            text.setText(MainBoardService.status + (last.isEmpty() ? "" : "\n" + last));
            handler.postDelayed(this, 1_000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        text = new TextView(this);
        column.addView(text);
        addButton("Start", send(MainBoardService.ACTION_START));
        addButton("Stop", send(MainBoardService.ACTION_STOP));
        addButton("Restart", send(MainBoardService.ACTION_RESTART));

        CheckBox lan = new CheckBox(this);
        lan.setText("Allow devices on my Wi-Fi");
        lan.setChecked(MainBoardService.allowLan(this));
        // allowLan reads the preference at the next launch of the server.
        lan.setOnCheckedChangeListener((v, on) -> getSharedPreferences("mainboard", MODE_PRIVATE)
                .edit().putBoolean("allow_lan", on).apply());
        column.addView(lan);

        File[] backups = MainBoardService.backupDir(this).listFiles();
        if (backups != null) {
            Arrays.sort(backups);
            for (File f : backups) {
                addButton("Restore " + f.getName(), send(MainBoardService.ACTION_RESTORE)
                        .putExtra(MainBoardService.EXTRA_FILE, f.getAbsolutePath()));
            }
        }
        setContentView(column);

        // Opening the app starts the server; the service ignores this while its child is alive.
        startForegroundService(new Intent(this, MainBoardService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.post(refresh);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(refresh);
        super.onPause();
    }

    private Intent send(String action) {
        return new Intent(this, MainBoardService.class).setAction(action);
    }

    private void addButton(String label, Intent intent) {
        Button b = new Button(this);
        b.setText(label);
        b.setOnClickListener(v -> startForegroundService(intent));
        column.addView(b);
    }
}
