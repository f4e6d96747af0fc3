// Stand-in: the analytics SDK's tracker (an outside SDK); it sends nothing anywhere and logs what the SDK reports.
package com.lenovo.lps.reaper.sdk;

import android.app.Activity;
import android.util.Log;

public class AnalyticsTracker {
    private static final String TAG = "AnalyticsTracker";
    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();
    private volatile String userId;

    public static AnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void setParam(int index, String name, String value) {
        Log.d(TAG, "param " + index + " " + name);
    }

    public void setUserId(String id) {
        userId = id;
    }

    public void trackEvent(String category, String action, String label, int value) {
        Log.d(TAG, "event " + category + "/" + action + " " + label + " " + value + " user " + userId);
    }

    public void trackResume(Activity activity) {
        Log.d(TAG, "resume " + activity.getClass().getSimpleName());
    }

    public void trackPause(Activity activity) {
        Log.d(TAG, "pause " + activity.getClass().getSimpleName());
    }
}
