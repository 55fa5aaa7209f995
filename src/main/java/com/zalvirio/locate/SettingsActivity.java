/*
 * Lets the user choose which map app the receiver role uses and log out, storing the choice as a
 * string in the private "locate_settings" preferences file. onCreate binds views, opens the
 * preferences, wires the buttons, then shows the stored choice. Save writes the checked radio's
 * constant and closes the screen. Logout signs out, wipes that whole preferences file and restarts
 * at the login screen. The static getter lets other code read the same key with the same MAP_KAKAO
 * default without opening this screen.
 */
package com.zalvirio.locate;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvirio.locate.auth.GoogleAuthManager;

public class SettingsActivity extends AppCompatActivity {

    // UI Components
    private RadioGroup receiverMapRadioGroup;
    private Button saveButton;
    private ImageButton backButton;
    private LinearLayout logoutLayout;
    
    // SharedPreferences
    private SharedPreferences sharedPreferences;
    
    // Auth
    private GoogleAuthManager authManager;
    
    // Constants
    private static final String PREFS_NAME = "locate_settings";
    private static final String RECEIVER_MAP_APP = "receiver_map_app";
    public static final String MAP_KAKAO = "kakao";
    public static final String MAP_NAVER = "naver";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        initializeViews();
        initializeData();
        setupListeners();
        // Must run last, because it needs both the radio group from initializeViews and the
        // preferences from initializeData.
        loadSettings();
    }

    private void initializeViews() {
        receiverMapRadioGroup = findViewById(R.id.receiverMapRadioGroup);
        saveButton = findViewById(R.id.saveButton);
        backButton = findViewById(R.id.backButton);
        logoutLayout = findViewById(R.id.logoutLayout);
    }

    private void initializeData() {
        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        // Initialize auth manager
        authManager = new GoogleAuthManager(this, null);
    }

    private void setupListeners() {
        backButton.setOnClickListener(v -> onBackPressed());
        
        saveButton.setOnClickListener(v -> saveSettings());
        
        logoutLayout.setOnClickListener(v -> performLogout());
    }

    private void loadSettings() {
        // Load receiver map app preference
        String receiverMapApp = sharedPreferences.getString(RECEIVER_MAP_APP, MAP_KAKAO);
        setReceiverMapRadio(receiverMapApp);
    }

    private void setReceiverMapRadio(String mapApp) {
        // Any stored value other than the two constants checks the MAP_KAKAO radio, matching the
        // fallback in getReceiverMapApp.
        switch (mapApp) {
            case MAP_KAKAO:
                receiverMapRadioGroup.check(R.id.receiverKakaoMapRadio);
                break;
            case MAP_NAVER:
                receiverMapRadioGroup.check(R.id.receiverNaverMapRadio);
                break;
            default:
                receiverMapRadioGroup.check(R.id.receiverKakaoMapRadio);
                break;
        }
    }

    private void saveSettings() {
        // Save receiver map app preference only
        String receiverMapApp = getReceiverMapApp();
        
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(RECEIVER_MAP_APP, receiverMapApp);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // getReceiverMapAppSetting sees the new value even though finish follows immediately.
        editor.apply();

        Toast.makeText(this, "설정이 저장되었습니다", Toast.LENGTH_SHORT).show();
        finish();
    }

    private String getReceiverMapApp() {
        // Returns -1 when no radio is checked, which falls through to MAP_KAKAO.
        int checkedId = receiverMapRadioGroup.getCheckedRadioButtonId();
        if (checkedId == R.id.receiverKakaoMapRadio) {
            return MAP_KAKAO;
        } else if (checkedId == R.id.receiverNaverMapRadio) {
            return MAP_NAVER;
        }
        return MAP_KAKAO; // default
    }

    private void performLogout() {
        // Sign out from Google
        authManager.signOut();
        
        // Clear all preferences
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Removes every key in "locate_settings", so a later read of the map choice gets the
        // MAP_KAKAO default again.
        editor.clear();
        editor.apply();
        
        // Navigate to login screen
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TASK with NEW_TASK empties the task, so Back after logout cannot return to screens
        // that were open before.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
        
        Toast.makeText(this, "로그아웃되었습니다", Toast.LENGTH_SHORT).show();
    }
    
    /**
     * SharedPreferences에서 지도 앱 설정을 반환하는 정적 메서드
     */
    public static String getReceiverMapAppSetting(Context context) {
        // Uses the same file, key and default as loadSettings, so callers and this screen agree
        // when nothing has been saved.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return prefs.getString(RECEIVER_MAP_APP, MAP_KAKAO);
    }
}
