/*
 * Restarts the dialer service through DialerService.start(context, true) on each connectivity,
 * captive-portal or, from Android N on, background-restriction broadcast. init registers the
 * receiver at runtime, so it receives broadcasts only while the registering context is alive.
 */
package com.fendefen.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

// Monitors connectivity changes and starts the dialer service on each change
public class StartReceived extends BroadcastReceiver {
  static final private String TAG = "OTT-START";

  @Override public void onReceive(Context context, Intent intent) {
    Log.d(TAG, "onReceive() " + intent.getAction());
    DialerService.start(context, true);
  }

  static public StartReceived init(Context context) {
    StartReceived start = new StartReceived();
    IntentFilter filter = new IntentFilter();
    filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
    filter.addAction("android.net.conn.CAPTIVE_PORTAL");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      filter.addAction("android.net.conn.RESTRICT_BACKGROUND_CHANGED");
    }
    context.registerReceiver(start, filter);
    return start;
  }
}
