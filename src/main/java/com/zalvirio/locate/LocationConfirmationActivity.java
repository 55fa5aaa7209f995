/*
 * Shows the address and timestamp from the intent and lets the receiver file that location as a
 * pickup or a destination, or drop it. Accepting reads the whole saved list through
 * LocationListActivity.loadLocations, appends one LocationItem, writes the list back as Gson JSON
 * under location_list, then opens LocationListActivity and finishes. Rejecting only finishes and
 * leaves storage untouched.
 */
package com.zalvirio.locate;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.zalvirio.locate.model.LocationItem;

import java.util.List;

/**
 * Asks the receiver whether to keep an incoming location as a pickup or a destination.
 */
public class LocationConfirmationActivity extends AppCompatActivity {
    private static final String TAG = "LocationConfirmation";

    private TextView addressText;
    private TextView timestampText;
    /**
     * Filled by showLocation from the latest intent, so accept always saves what is on screen,
     * even after onNewIntent has replaced the location.
     */
    private String address;
    private String timestamp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_confirmation);

        addressText = findViewById(R.id.addressText);
        timestampText = findViewById(R.id.timestampText);
        findViewById(R.id.acceptAsPickupButton).setOnClickListener(v -> accept(LocationItem.TYPE_PICKUP));
        findViewById(R.id.acceptAsDestinationButton).setOnClickListener(v -> accept(LocationItem.TYPE_DESTINATION));
        findViewById(R.id.rejectButton).setOnClickListener(v -> finish());
        showLocation(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the location now shown.
        setIntent(intent);
        showLocation(intent);
    }

    private void showLocation(Intent intent) {
        address = intent.getStringExtra("address");
        timestamp = intent.getStringExtra("timestamp");
        addressText.setText(address);
        timestampText.setText(timestamp);
    }

    private void accept(String type) {
        List<LocationItem> items = LocationListActivity.loadLocations(this);
        // There is no duplicate check here, so accepting the same address twice stores two
        // entries.
        items.add(new LocationItem(address, timestamp, type));
        // The full list is rewritten on every accept, and apply writes to disk in the background.
        getSharedPreferences("locations", MODE_PRIVATE).edit()
                .putString("location_list", new Gson().toJson(items))
                .apply();
        Log.d(TAG, "Accepted as " + type + ": " + address);

        startActivity(new Intent(this, LocationListActivity.class));
        finish();
    }
}
