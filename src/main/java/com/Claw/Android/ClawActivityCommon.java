/*
 * Static hub between the game's activity and plug-ins. The activity reports its lifecycle steps
 * and activity results through the On... methods, which call every registered listener of the
 * matching kind, in registration order, on the caller's thread. OnActivityCreate also stores the
 * activity in mActivity, which stays null until the first create. Both lists are copy-on-write, so
 * a loop works on a snapshot: a listener added or removed during dispatch changes only later
 * events and causes no ConcurrentModificationException.
 */
package com.Claw.Android;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The game's activity and its listeners. The game's activity calls the On... methods from its own
 * lifecycle methods and from onActivityResult(); each hands the event to every registered listener.
 * A listener may unregister itself while it is being called.
 */
public class ClawActivityCommon {
    /**
     * The activity from the last OnActivityCreate. OnActivityDestroy does not clear it, so it
     * keeps pointing at the last activity after destroy.
     */
    public static AppCompatActivity mActivity;

    /**
     * Adding the same listener twice makes it get every event twice.
     */
    private static final List<ClawActivityListener> sListeners =
            new CopyOnWriteArrayList<ClawActivityListener>();
    private static final List<ClawActivityCycleListener> sCycleListeners =
            new CopyOnWriteArrayList<ClawActivityCycleListener>();

    public static void AddListener(ClawActivityListener listener) {
        sListeners.add(listener);
    }

    /**
     * List.remove drops only the first equal entry, so a listener added twice stays registered
     * once.
     */
    public static void RemoveListener(ClawActivityListener listener) {
        sListeners.remove(listener);
    }

    public static void AddCycleListener(ClawActivityCycleListener listener) {
        sCycleListeners.add(listener);
    }

    public static void RemoveCycleListener(ClawActivityCycleListener listener) {
        sCycleListeners.remove(listener);
    }

    public static void OnActivityCreate(AppCompatActivity activity) {
        // Set before the listeners run, so an onActivityCreate listener can already read
        // mActivity.
        mActivity = activity;
        for (ClawActivityCycleListener listener : sCycleListeners) {
            listener.onActivityCreate();
        }
    }

    public static void OnActivityStart() {
        for (ClawActivityCycleListener listener : sCycleListeners) {
            listener.onActivityStart();
        }
    }

    public static void OnActivityResume() {
        for (ClawActivityCycleListener listener : sCycleListeners) {
            listener.onActivityResume();
        }
    }

    public static void OnActivityPause() {
        for (ClawActivityCycleListener listener : sCycleListeners) {
            listener.onActivityPause();
        }
    }

    public static void OnActivityStop() {
        for (ClawActivityCycleListener listener : sCycleListeners) {
            listener.onActivityStop();
        }
    }

    public static void OnActivityRestart() {
        for (ClawActivityCycleListener listener : sCycleListeners) {
            listener.onActivityRestart();
        }
    }

    public static void OnActivityDestroy() {
        for (ClawActivityCycleListener listener : sCycleListeners) {
            listener.onActivityDestroy();
        }
    }

    /**
     * Results go only to sListeners, never to cycle listeners, and every listener gets every
     * requestCode, so each must check for its own.
     */
    public static void OnActivityResult(int requestCode, int resultCode, Intent data) {
        for (ClawActivityListener listener : sListeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }
}
