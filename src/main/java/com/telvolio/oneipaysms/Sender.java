/*
 * Talks to the shop's website over HTTPS: pairs the phone with a link code, checks the saved token
 * and sends the queued payment SMS. Requests are form-encoded, answers are JSON; each outcome is
 * noted in Store.prefs as last_ok or last_error.
 */
package com.telvolio.oneipaysms;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Scanner;

/**
 * Posts form-encoded requests to <site>/api/sms/<path> with the saved token as a bearer header,
 * and notes each outcome in the preferences. pair saves the returned link values and starts the
 * periodic job. flush sends the queued rows in id order and records each answer's status and
 * amount; at the first failure it schedules a retry and stops. flush is synchronized, so two sends
 * of the queue in this process never overlap.
 */
public final class Sender {

  static final class Result {
    int code;
    String error;
    JSONObject answer;
  }

  /** The site's base https address, or null when the address is empty, unusable or http. */
  static String normalizeSite(String s) {
    s = s.trim().toLowerCase(Locale.ROOT);
    if (!s.contains("://")) s = "https://" + s;
    try {
      URI u = new URI(s);
      if (!"https".equals(u.getScheme()) || u.getHost() == null) return null;
      // Path, query and fragment are dropped. getPort() is -1 when no port was written, so only an
      // explicit port such as :8443 is kept.
      return "https://" + u.getHost() + (u.getPort() < 0 ? "" : ":" + u.getPort());
    } catch (Exception e) {
      return null;
    }
  }

  static Result pair(Context c, String site, String code) {
    Result r = call(c, site, "pair", "code", code, "device", Build.MODEL);
    if (r.error == null) {
      Store.prefs(c).edit().putString("site", site).putString("token", r.answer.optString("token"))
          .putString("account", r.answer.optString("account"))
          .putString("device", r.answer.optString("device")).apply();
      SendJob.schedulePeriodic(c);
    }
    return note(c, r);
  }

  static Result ping(Context c) {
    return note(c, call(c, Store.prefs(c).getString("site", ""), "ping"));
  }

  /** Sends the queued SMS oldest first; true when the queue is empty afterwards. */
  static synchronized boolean flush(Context c) {
    Store s = Store.get(c);
    for (String[] q : s.queued()) {
      Result r = note(c, call(c, Store.prefs(c).getString("site", ""), "message",
          "sender", q[1], "text", q[2], "received", q[3]));
      // Rows sent before this one keep their status, while this row and every later one stay
      // queued for the retry.
      if (r.error != null) { SendJob.scheduleRetry(c); return false; }
      s.sent(q[0], r.answer.optString("status"), r.answer.optString("amount"));
    }
    return s.queueSize() == 0;
  }

  private static Result call(Context c, String site, String path, String... form) {
    Result r = new Result();
    try {
      Uri.Builder b = new Uri.Builder();
      for (int i = 0; i < form.length; i += 2) b.appendQueryParameter(form[i], form[i + 1]);
      HttpURLConnection h = (HttpURLConnection) new URL(site + "/api/sms/" + path).openConnection();
      h.setConnectTimeout(15000);
      h.setReadTimeout(30000);
      h.setRequestProperty("Authorization", "Bearer " + Store.prefs(c).getString("token", ""));
      h.setDoOutput(true);
      String q = b.build().getEncodedQuery();
      try (OutputStream o = h.getOutputStream()) {
        o.write((q == null ? "" : q).getBytes(StandardCharsets.UTF_8));
      }
      r.code = h.getResponseCode();
      // Codes of 400 and above are read from the error stream. With \A as the delimiter, next()
      // returns the whole body as one token.
      Scanner in = new Scanner(r.code < 400 ? h.getInputStream() : h.getErrorStream(), "UTF-8");
      r.answer = new JSONObject(in.useDelimiter("\\A").next());
      // A non-200 answer must name an "error". Without one, getString throws and the catch reports
      // an unexpected answer with that code.
      if (r.code != 200) r.error = r.answer.getString("error");
    } catch (Exception e) {
      // code is still 0 when the failure came before a response code was read, for example on a
      // refused connection or a connect timeout.
      r.error = r.code == 0 ? "Could not reach the site."
          : "The site gave an unexpected answer (" + r.code + ").";
    }
    return r;
  }

  private static Result note(Context c, Result r) {
    SharedPreferences.Editor e = Store.prefs(c).edit();
    if (r.error == null) e.putLong("last_ok", System.currentTimeMillis()).remove("last_error");
    else e.putString("last_error", r.error);
    e.apply();
    return r;
  }
}
