/*
 * The app's jobs under Robolectric, through MainActivity, the receivers and SendJob as Android
 * starts them; calls to the site go to the stand-in stubs/Site.java, run as its own process.
 */
package com.telvolio.oneipaysms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the app under Robolectric. Screens are built with buildActivity and read back by walking
 * the view tree for TextViews, while receivers and SendJob are reached through broadcasts and
 * setupService. Tests that need the site start stubs/Site.java as a separate java process, with
 * link code AB12CD34 and one open order TRX1 of 500, then read its address from the first line it
 * prints. Store is a process-wide singleton, so each test closes it and clears it afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private Process site;
  private String url;

  /**
   * Runs after every test. site is null in tests that never started it. Clearing Store.one makes
   * the next test open a new Store against its own application instead of reusing the closed one.
   */
  @After public void stop() {
    if (site != null) site.destroy();
    Store.get(app).close();
    Store.one = null;
  }

  private void startSite() throws Exception {
    // Port 0 lets the site take any free port. Its error output is passed through, so server
    // failures show alongside the test output.
    site = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Site.java", "0",
        "AB12CD34", "TRX1=500").redirectError(ProcessBuilder.Redirect.INHERIT).start();
    url = new BufferedReader(new InputStreamReader(site.getInputStream())).readLine();
  }

  private void link(String site) {
    // Any token value makes Store.linked true. commit writes synchronously, so the activity built
    // next already sees the link.
    Store.prefs(app).edit().putString("site", site).putString("token", "t").commit();
  }

  private static Intent view(String uri) { return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)); }

  /**
   * Walks depth-first with parents before children, so field(a, i) counts EditTexts in layout
   * order: 0 is the site field and 1 the code field.
   */
  private static List<TextView> views(View v, List<TextView> out) {
    if (v instanceof TextView) out.add((TextView) v);
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
    return out;
  }

  private static List<TextView> views(Activity a) {
    return views(a.getWindow().getDecorView(), new ArrayList<>());
  }

  private static String screen(Activity a) {
    StringBuilder s = new StringBuilder();
    for (TextView t : views(a)) s.append(t.getText()).append('\n');
    return s.toString();
  }

  private static TextView find(Activity a, String text) {
    for (TextView t : views(a)) if (t.getText().toString().equals(text)) return t;
    throw new AssertionError(text + " is not on the screen:\n" + screen(a));
  }

  private static EditText field(Activity a, int i) {
    return (EditText) views(a).stream().filter(v -> v instanceof EditText).toList().get(i);
  }

  private static void waitFor(Activity a, String text) throws InterruptedException {
    // Polls up to 300 times at 50 ms, about 15 seconds, idling the main looper each time so
    // results posted from background work reach the views.
    for (int i = 0; i < 300 && !screen(a).contains(text); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // The screen text is the failure message, so a timeout shows what was displayed instead.
    assertTrue(screen(a), screen(a).contains(text));
  }

  /** A received SMS, one 3gpp PDU per part, with an alphanumeric sender in GSM 7-bit. */
  private static Intent sms(String from, String... parts) {
    Object[] pdus = new Object[parts.length];
    for (int p = 0; p < parts.length; p++) {
      ByteArrayOutputStream o = new ByteArrayOutputStream();
      o.write(0); o.write(4); o.write((from.length() * 7 + 3) / 4); o.write(0xD0);
      long bits = 0;
      // Each 7-bit character goes at bit 7*i. A long holds at most nine of them, enough for every
      // sender used here. "bKash" fills 35 bits, written below as (35 + 7) / 8 = 5 bytes.
      for (int i = 0; i < from.length(); i++) bits |= (long) from.charAt(i) << (7 * i);
      for (int i = 0; i < (from.length() * 7 + 7) / 8; i++) o.write((int) (bits >> (8 * i)));
      o.write(0); o.write(8);
      for (int i = 0; i < 7; i++) o.write(0x11);
      // The byte count goes in front of the body, so "Money Received." (15 characters) gives a
      // length byte of 30.
      byte[] body = parts[p].getBytes(StandardCharsets.UTF_16BE);
      o.write(body.length); o.writeBytes(body);
      pdus[p] = o.toByteArray();
    }
    return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus)
        .putExtra("format", "3gpp");
  }

  /**
   * An unlinked app opens on the pairing form with an empty site field.
   */
  @Test public void startShowsPairingForm() {
    Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    find(a, "Link this phone");
    assertEquals("", field(a, 0).getText().toString());
    assertEquals("OneiPay SMS", a.getString(R.string.app_name));
  }

  @Test public void linkPrefillsFormAndSecondLinkReplacesIt() {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
        view("oneipaysms://link?site=shop.example&code=AB12CD34")).setup();
    assertEquals("shop.example", field(c.get(), 0).getText().toString());
    assertEquals("AB12CD34", field(c.get(), 1).getText().toString());
    c.newIntent(view("oneipaysms://link?site=other.example&code=ZZ99YY88"));
    assertEquals("other.example", field(c.get(), 0).getText().toString());
    assertEquals("ZZ99YY88", field(c.get(), 1).getText().toString());
  }

  @Test public void linkingChecksTheFormThenPairsWithTheSite() throws Exception {
    startSite();
    Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Each row is site, code and the expected message: an empty site, a seven-letter code, an http
    // address, and a code the site rejects with 400.
    String[][] bad = {{"", "AB12CD34", "Enter the site address"},
        {url, "AB12CD3", "The code has 8 letters"},
        {url.replace("https", "http"), "AB12CD34", "Enter the site address"},
        {url, "WRONG123", "wrong or already used"}};
    for (String[] b : bad) {
      field(a, 0).setText(b[0]);
      field(a, 1).setText(b[1]);
      find(a, "Link phone").performClick();
      waitFor(a, b[2]);
      // After each rejection the pairing form must still be shown.
      find(a, "Link this phone");
    }
    // The site field still holds url from the last row. The lowercase, dashed form of the code is
    // expected to pair.
    field(a, 1).setText("ab12-cd34");
    find(a, "Link phone").performClick();
    waitFor(a, "Shop at " + url.substring(8));
    // The device shown is the Build.MODEL sent with the pair request, which Robolectric reports as
    // robolectric.
    find(a, "robolectric");
    assertEquals(Manifest.permission.RECEIVE_SMS,
        shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
  }

  @Test public void statusCardShowsQueueHistoryAndError() {
    link("https://shop.example");
    Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Before any SMS, the queue line reads nothing and the history is empty.
    assertTrue(screen(a).contains("Waiting to send\nnothing\n"));
    assertTrue(screen(a).contains("None yet."));
    Store s = Store.get(app);
    // Three queued rows, one of them then marked matched, leave two waiting; matched is expected
    // to show as Paid.
    for (int i = 0; i < 3; i++) s.queue("bKash", "You have received Tk 500.00. TrxID TRX1", 1000);
    s.sent(s.queued().get(0)[0], "matched", "500.00");
    shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
    Store.prefs(app).edit().putString("last_error", "The site is down.").commit();
    // A new activity is built so it reads the changed store, permission and preferences.
    a = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertTrue(screen(a).contains("Waiting to send\n2 SMS\n"));
    assertTrue(screen(a).contains("500.00  Paid"));
    find(a, "Problem");
    find(a, "The site is down.");
  }

  @Test public void checkSendsTheQueueOrKeepsItWhenTheSiteIsDown() throws Exception {
    startSite();
    // Pairing with the site's code stores its token, so the later calls pass its bearer check.
    Sender.pair(app, url, "AB12CD34");
    Store s = Store.get(app);
    s.queue("bKash", "You have received Tk 500.00 from 01711111111. TrxID TRX1", 1000);
    s.queue("NAGAD", "Money Received. Amount: Tk 120.00 TxnID: TRX7", 2000);
    shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
    Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    find(a, "Check connection & send now").performClick();
    // The button is expected to reach the site and flush, so both SMS get a status and the queue
    // empties.
    waitFor(a, "Waiting to send\nnothing\n");
    assertEquals("Connected to the site.", ShadowToast.getTextOfLatestToast());
    // TRX1 is an open order of 500 and the SMS says 500.00, so the site answers matched. TRX7 is
    // no order, so it answers waiting.
    assertTrue(screen(a).contains("500.00  Paid"));
    assertTrue(screen(a).contains("120.00  Waiting for TrxID"));
    site.destroy();
    // Waiting for the process to end makes the next click fail to connect. Sender then notes
    // "Could not reach the site." and the new SMS stays queued.
    site.waitFor();
    s.queue("bKash", "You have received Tk 500.00. TrxID TRX2", 3000);
    find(a, "Check connection & send now").performClick();
    waitFor(a, "Problem");
    assertTrue(screen(a).contains("Waiting to send\n1 SMS\n"));
  }

  @Test public void onlyPaymentSmsAreQueuedWhileLinked() {
    // Both parts are broadcast once before linking, and nothing may be queued. After linking, the
    // same intent must be queued with its parts joined in order.
    Intent rocket = sms("16216", "Tk500.00 received from A/C:01711111111 ", "TxnId:123");
    app.sendBroadcast(rocket);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, Store.get(app).queueSize());
    link("https://shop.example");
    app.sendBroadcast(rocket);
    // A NAGAD SMS is queued even without an amount or TrxID, since only the sender is checked. The
    // Grameen SMS is dropped.
    app.sendBroadcast(sms("NAGAD", "Money Received."));
    app.sendBroadcast(sms("Grameen", "Tk 500 bonus"));
    shadowOf(Looper.getMainLooper()).idle();
    List<String[]> q = Store.get(app).queued();
    assertEquals(2, q.size());
    // queued orders by id, so the first broadcast comes first.
    assertEquals("16216", q.get(0)[1]);
    assertEquals("Tk500.00 received from A/C:01711111111 TxnId:123", q.get(0)[2]);
    assertEquals("NAGAD", q.get(1)[1]);
  }

  @Test public void retryJobSendsTheQueue() throws Exception {
    startSite();
    Sender.pair(app, url, "AB12CD34");
    Store s = Store.get(app);
    s.queue("bKash", "You have received Tk 400.00 from 01711111111. TrxID TRX1", 1000);
    // The job runs flush on a new thread, so the test polls the queue size for up to ten seconds.
    Robolectric.setupService(SendJob.class).onStartJob(null);
    for (int i = 0; i < 200 && s.queueSize() > 0; i++) Thread.sleep(50);
    assertEquals(0, s.queueSize());
    // 400.00 against the open order of 500 for TRX1 gives underpaid. recent puts the status in the
    // fourth column.
    assertEquals("underpaid", s.recent(10).get(0)[3]);
  }

  @Test public void bootSchedulesJobsOnlyWhenLinked() {
    JobScheduler jobs = app.getSystemService(JobScheduler.class);
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    // Unlinked, a boot broadcast schedules nothing.
    assertEquals(0, jobs.getAllPendingJobs().size());
    link("https://shop.example");
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    // Linked, a boot broadcast is expected to leave both the periodic and the retry job pending.
    assertEquals(2, jobs.getAllPendingJobs().size());
  }

  @Test public void unlinkCancelsJobsAndShowsFormWithSite() {
    link("https://shop.example");
    SendJob.schedulePeriodic(app);
    SendJob.scheduleRetry(app);
    Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    find(a, "Unlink this phone").performClick();
    // Unlinking cancels every job, drops the token, and returns to the form with the site address
    // kept.
    assertEquals(0, app.getSystemService(JobScheduler.class).getAllPendingJobs().size());
    assertFalse(Store.linked(app));
    find(a, "Link this phone");
    assertEquals("https://shop.example", field(a, 0).getText().toString());
  }

  @Test public void permissionCardAsksForSmsAndOpensBatterySettings() {
    Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    find(a, "Allow SMS").performClick();
    assertEquals(Manifest.permission.RECEIVE_SMS,
        shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
    // A grant result of 0 is PackageManager.PERMISSION_GRANTED, so the card must switch to Allowed
    // and hide its button.
    a.onRequestPermissionsResult(7, new String[]{Manifest.permission.RECEIVE_SMS}, new int[]{0});
    assertTrue(screen(a).contains("Receive SMS\nAllowed\n"));
    assertFalse(screen(a).contains("Allow SMS"));
    find(a, "Battery: no limits").performClick();
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
        shadowOf(a).getNextStartedActivity().getAction());
  }

  @Test public void normalizeSiteKeepsOnlyTheHttpsBase() {
    // A path and surrounding spaces are dropped and the case is lowered. An explicit port stays.
    // http gives null, and so do an empty string and a space in the host, which fail to parse or
    // yield no host.
    assertEquals("https://shop.example", Sender.normalizeSite(" Shop.Example/pay "));
    assertEquals("https://shop.example:8443", Sender.normalizeSite("HTTPS://shop.example:8443/"));
    assertEquals("https://shop.example", Sender.normalizeSite("https://shop.example"));
    assertNull(Sender.normalizeSite("http://shop.example"));
    assertNull(Sender.normalizeSite(""));
    assertNull(Sender.normalizeSite("shop example"));
  }
}
