/*
 * STAND-IN for the game's activity, part of the host game that loads this plug-in: an
 * AppCompatActivity with a Theme.AppCompat theme that hands each of its lifecycle steps and its
 * activity results to ClawActivityCommon.
 */
package com.norlania.inapp.google.stubs;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.Claw.Android.ClawActivityCommon;

public class GameActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        super.onCreate(savedInstanceState);
        ClawActivityCommon.OnActivityCreate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ClawActivityCommon.OnActivityStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ClawActivityCommon.OnActivityResume();
    }

    @Override
    protected void onPause() {
        ClawActivityCommon.OnActivityPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        ClawActivityCommon.OnActivityStop();
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ClawActivityCommon.OnActivityRestart();
    }

    @Override
    protected void onDestroy() {
        ClawActivityCommon.OnActivityDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ClawActivityCommon.OnActivityResult(requestCode, resultCode, data);
    }
}
