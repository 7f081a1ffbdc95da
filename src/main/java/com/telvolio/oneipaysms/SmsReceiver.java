/*
 * Receives incoming SMS and, while the phone is linked, queues those from bKash, NAGAD and 16216
 * (Rocket) in Store, the parts of a long SMS joined, then asks SendJob to send them soon.
 */
package com.telvolio.oneipaysms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.Arrays;

public final class SmsReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context c, Intent intent) {
    SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
    String from = parts.length == 0 ? null : parts[0].getOriginatingAddress();
    if (!Store.linked(c) || !Arrays.asList("bKash", "NAGAD", "16216").contains(from)) return;
    StringBuilder text = new StringBuilder();
    for (SmsMessage m : parts) text.append(m.getMessageBody());
    Store.get(c).queue(from, text.toString(), System.currentTimeMillis());
    SendJob.scheduleRetry(c);
  }
}
