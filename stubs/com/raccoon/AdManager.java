// Stand-in for the ad service's library, which is not part of this project: it shows no ad and
// uses no network, it only logs what the service would do.
package com.raccoon;

import android.app.Activity;
import android.util.Log;

public class AdManager {
    private static Activity activity;

    public AdManager(Activity activity) {
        AdManager.activity = activity;
    }

    public static void show() {
        Log.i("AdManager", "would show an ad over " + activity.getClass().getSimpleName());
    }
}
