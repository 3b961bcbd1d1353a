/*
 * A relay screen that restarts the app. restart() starts this activity with the caller's pid,
 * finishes the caller's task and kills the caller's own process after 250 ms. onCreate shows a
 * plain label, kills the passed pid when it is another process, then after 600 ms launches
 * MainActivity in a cleared new task and ends its own process.
 */
package com.renmetro.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Relay activity that restarts the application in a fresh process: it kills the
 * old process and then relaunches MainActivity in a new task.
 */
public class RestartActivity extends Activity {

    static final String EXTRA_PID = "m2_old_pid";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView label = new TextView(this);
        label.setBackgroundColor(Color.BLACK);
        label.setTextColor(Color.rgb(222, 196, 140));
        label.setTextSize(18);
        label.setGravity(Gravity.CENTER);
        label.setText("Mobile2009");
        setContentView(label);

        int pid = getIntent().getIntExtra(EXTRA_PID, -1);
        // The pid is skipped when it is missing (-1) or equals this process.
        if (pid > 0 && pid != Process.myPid()) {
            try { Process.killProcess(pid); } catch (Throwable ignored) { }
        }

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() {
                Intent launch = new Intent(RestartActivity.this, MainActivity.class);
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(launch);
                finish();
                Process.killProcess(Process.myPid());
            }
        }, 600);
    }

    static void restart(Activity from) {
        Intent intent = new Intent(from, RestartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_PID, Process.myPid());
        from.startActivity(intent);
        from.finishAffinity();
        // The 250 ms delay gives startActivity time to be delivered before the caller's process
        // ends.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() { Process.killProcess(Process.myPid()); }
        }, 250);
    }
}
