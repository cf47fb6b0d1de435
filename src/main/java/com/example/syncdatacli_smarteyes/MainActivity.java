/*
 * Launch activity whose only work in onCreate is to start SyncService. It sets no layout, and each
 * new instance, one made after a rotation included, sends the start request again.
 */
package com.example.syncdatacli_smarteyes;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.example.syncdatacli_smarteyes.services.SyncService;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent serviceIntent = new Intent(this, SyncService.class);
        // SyncService calls startForeground, so Android 8 and later start it as a foreground service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }
    }
}
