// Stand-in for the conversion tracker's library, which is not part of this project: it sends
// nothing and uses no network, it only logs what the tracker would send.
package com.inref;

import android.content.Context;
import android.util.Log;

public class ReferrerTracker {
    private final Context context;

    public ReferrerTracker(Context context) {
        this.context = context;
    }

    public void sendConversion(String url) {
        Log.i("ReferrerTracker", "would send the conversion of " + context.getPackageName() + " to " + url);
    }
}
