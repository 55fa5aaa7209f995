/*
 * Launcher screen that signs in through GoogleAuthManager, which calls this activity back as its
 * listener. On success, the checked radio button picks receiver or sender, and the user and role
 * go as extras with ACTION_START_SERVICE to LocationSyncService, started in the foreground. The
 * activity then opens LocationListActivity and finishes. When opened with server_disconnected, it
 * shows a disconnect notice plus any reason stored in the WebSocketStatus preferences.
 */
package com.zalvirio.locate;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvirio.locate.auth.GoogleAuthManager;
import com.zalvirio.locate.model.User;
import com.zalvirio.locate.service.LocationSyncService;

/**
 * Launcher screen: Google sign-in and the choice of role, then starts LocationSyncService. With
 * the extra server_disconnected it tells that the server connection ended.
 */
public class LoginActivity extends AppCompatActivity implements GoogleAuthManager.AuthListener {
    private static final String TAG = "LoginActivity";

    private RadioGroup roleRadioGroup;
    private TextView statusText;
    private GoogleAuthManager authManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        roleRadioGroup = findViewById(R.id.roleRadioGroup);
        statusText = findViewById(R.id.statusText);
        authManager = new GoogleAuthManager(this, this);
        findViewById(R.id.googleSignInButton).setOnClickListener(v -> authManager.signIn());

        if (getIntent().getBooleanExtra("server_disconnected", false)) {
            String reason = getSharedPreferences("WebSocketStatus", MODE_PRIVATE).getString("disconnectReason", null);
            statusText.setText("서버 연결이 종료되었습니다. 다시 로그인해주세요." + (reason != null ? "\n" + reason : ""));
        }
    }

    @Override
    public void onSignInSuccess(User user) {
        // Only receiverRadio selects receiver; any other checked button, or none at all, means
        // sender.
        String role = roleRadioGroup.getCheckedRadioButtonId() == R.id.receiverRadio ? "receiver" : "sender";
        Log.d(TAG, "Signed in as " + user.getEmail() + ", role: " + role);

        Intent serviceIntent = new Intent(this, LocationSyncService.class);
        serviceIntent.setAction(LocationSyncService.ACTION_START_SERVICE);
        serviceIntent.putExtra(LocationSyncService.EXTRA_USER, user);
        serviceIntent.putExtra(LocationSyncService.EXTRA_ROLE, role);
        startForegroundService(serviceIntent);

        startActivity(new Intent(this, LocationListActivity.class));
        finish();
    }

    @Override
    public void onSignInFailed(String error) {
        // On failure the user stays on this screen with the error text shown, and nothing is
        // started.
        statusText.setText("로그인 실패: " + error);
    }
}
