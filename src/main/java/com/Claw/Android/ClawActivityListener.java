/*
 * Gets every activity result of the game's activity, whatever its request code, from
 * ClawActivityCommon.OnActivityResult.
 */
package com.Claw.Android;

import android.content.Intent;

/**
 * Hears the activity results of the game's activity through ClawActivityCommon.
 */
public interface ClawActivityListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
