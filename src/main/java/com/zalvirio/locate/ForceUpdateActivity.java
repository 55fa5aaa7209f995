/*
 * Shows a blocking update screen filled from the intent extras version, releaseNotes and
 * downloadUrl, with two ways out: the update button passes those same three values on to
 * UpdateService, and the exit button closes the app's task with finishAffinity.
 */
package com.zalvirio.locate;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvirio.locate.model.AppVersion;
import com.zalvirio.locate.service.UpdateService;

/**
 * Blocking screen for a forced update: update now or leave the app.
 */
public class ForceUpdateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_force_update);

        String version = getIntent().getStringExtra("version");
        String releaseNotes = getIntent().getStringExtra("releaseNotes");
        String downloadUrl = getIntent().getStringExtra("downloadUrl");
        ((TextView) findViewById(R.id.tv_force_version)).setText("새 버전: " + version);
        ((TextView) findViewById(R.id.tv_force_notes)).setText(releaseNotes);

        // Each click builds a new UpdateService and an AppVersion from the three extras. That
        // AppVersion's versionCode stays 0, forceUpdate stays false and checksum stays null.
        findViewById(R.id.btn_force_update).setOnClickListener(v ->
                new UpdateService(getApplicationContext())
                        .downloadAndInstallUpdate(new AppVersion(version, downloadUrl, releaseNotes)));
        findViewById(R.id.btn_force_exit).setOnClickListener(v -> finishAffinity());
    }

    @Override
    public void onBackPressed() {
        // The outdated app stays blocked: Back does nothing here.
    }
}
