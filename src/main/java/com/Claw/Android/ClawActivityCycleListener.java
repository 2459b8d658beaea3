/*
 * Gets each lifecycle step of the game's activity, called one after another by
 * ClawActivityCommon's matching On... method.
 */
package com.Claw.Android;

/**
 * Hears the lifecycle of the game's activity through ClawActivityCommon.
 */
public interface ClawActivityCycleListener {
    void onActivityCreate();

    void onActivityStart();

    void onActivityResume();

    void onActivityPause();

    void onActivityStop();

    void onActivityRestart();

    void onActivityDestroy();
}
