/*
 * Lists the saved locations and opens a tapped one in a map app. onResume reloads the list from
 * the locations preferences each time the screen comes back, so items accepted elsewhere show up
 * without extra wiring. It also shows or hides a server-restart banner read from the ServerRestart
 * preferences. The static loadLocations is the shared reader that LocationConfirmationActivity
 * calls before it appends.
 */
package com.zalvirio.locate;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvirio.locate.model.LocationItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved locations. Tapping one opens it in the map app chosen in Settings.
 */
public class LocationListActivity extends AppCompatActivity {
    private static final String TAG = "LocationListActivity";

    private ListView locationList;
    private TextView statusText;
    /**
     * Replaced in onResume. The click handler indexes into it by row position, so its order must
     * match the adapter rows built from it.
     */
    private List<LocationItem> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_list);

        locationList = findViewById(R.id.locationRecyclerView);
        statusText = findViewById(R.id.statusText);
        findViewById(R.id.settingsButton).setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        locationList.setOnItemClickListener((parent, view, position, id) -> openInMap(items.get(position).getAddress()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        items = loadLocations(this);
        List<String> rows = new ArrayList<>();
        for (LocationItem item : items) {
            // Any type other than pickup, null included, is labelled as a destination.
            String type = LocationItem.TYPE_PICKUP.equals(item.getType()) ? "출발지" : "도착지";
            rows.add("[" + type + "] " + item.getAddress() + "\n" + item.getTimestamp());
        }
        locationList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));

        SharedPreferences restart = getSharedPreferences("ServerRestart", MODE_PRIVATE);
        // The banner shows only while the flag is set and now is before the stored deadline. A
        // missing deadline reads as 0, which is always past, so a flag with no deadline keeps the
        // banner hidden.
        boolean restartPending = restart.getBoolean("pending_server_restart_active", false)
                && System.currentTimeMillis() < restart.getLong("pending_server_restart_deadline", 0);
        statusText.setText(restartPending ? restart.getString("pending_server_restart_message", "") : "");
        statusText.setVisibility(restartPending ? View.VISIBLE : View.GONE);
    }

    private void openInMap(String address) {
        // The address is URI-encoded for the query. Naver Map is used only when the receiver
        // setting equals MAP_NAVER and otherwise Kakao Map; Naver's URL also carries this package
        // name as appname.
        String query = Uri.encode(address);
        Uri uri = SettingsActivity.MAP_NAVER.equals(SettingsActivity.getReceiverMapAppSetting(this))
                ? Uri.parse("nmap://search?query=" + query + "&appname=" + getPackageName())
                : Uri.parse("kakaomap://search?q=" + query);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No map app for " + uri);
            Toast.makeText(this, "지도 앱이 설치되어 있지 않습니다", Toast.LENGTH_SHORT).show();
        }
    }

    /** The saved list from the "locations" preferences, empty when none is stored. */
    static List<LocationItem> loadLocations(Context context) {
        String json = context.getSharedPreferences("locations", MODE_PRIVATE).getString("location_list", "[]");
        List<LocationItem> list = new Gson().fromJson(json, new TypeToken<List<LocationItem>>() { }.getType());
        // Gson yields null for empty or null JSON, so callers always get a list they can append
        // to.
        return list != null ? list : new ArrayList<>();
    }
}
