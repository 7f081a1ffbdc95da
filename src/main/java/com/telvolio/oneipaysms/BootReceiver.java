/*
 * Runs when the phone finishes booting and schedules the periodic and retry send jobs again, but
 * only if Store reports the phone as linked.
 */
package com.telvolio.oneipaysms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Re-schedules the send jobs after the phone restarts, if the phone is linked. */
public final class BootReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    if (Store.linked(context)) {
      SendJob.schedulePeriodic(context);
      SendJob.scheduleRetry(context);
    }
  }
}
