/*
 * Builds the whole screen in code, with no layout files, and rebuilds it from scratch on every
 * resume, new intent and permission result. The screen depends on whether Store reports the phone
 * as linked. An unlinked phone sees a pairing form, which an incoming oneipaysms link can prefill.
 * A linked phone sees saved status values, the send queue, recent history and an unlink button.
 * Pairing, ping and flush calls to Sender run on plain threads and post back through a main-looper
 * handler, which re-renders rather than updating single views.
 */
package com.telvolio.oneipaysms;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.InputType;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public final class MainActivity extends Activity {

  /**
   * ARGB colours for the dark theme; the 0xFF alpha byte makes each one fully opaque.
   */
  private static final int BG = 0xFF121316;
  private static final int CARD = 0xFF1D1F24;
  private static final int LINE = 0xFF2C2F36;
  private static final int TEXT = 0xFFEDEDED;
  private static final int MUTED = 0xFF9AA0A6;
  private static final int ORANGE = 0xFFF59E0B;
  private static final int OK = 0xFF22C55E;
  private static final int BAD = 0xFFEF4444;

  /**
   * The single vertical container that render() empties and refills, so no view outlives one
   * render pass.
   */
  private LinearLayout root;
  /**
   * Set from a pairing link by readLink and cleared after a successful link, so a used code is not
   * shown again.
   */
  private String prefillSite, prefillCode;
  /**
   * Worker threads post their results here, because views may only be touched on the main thread.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    getWindow().setStatusBarColor(BG);

    // Only stores prefill values; the first render happens in onResume, which runs after onCreate.
    readLink(getIntent());

    ScrollView sv = new ScrollView(this);
    sv.setBackgroundColor(BG);
    root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    int pad = dp(18);
    root.setPadding(pad, dp(22), pad, dp(28));
    sv.addView(root);
    setContentView(sv);
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // The activity is already running, so a second link arrives here instead of in onCreate; the
    // screen must be rebuilt to show the new values.
    readLink(intent);
    render();
  }

  @Override protected void onResume() {
    super.onResume();
    render();
  }

  /** Pick up a pairing link handed over via the oneipaysms scheme with site and code parameters. */
  private void readLink(Intent intent) {
    // Intents with another scheme, or with no data, leave earlier prefill values alone; a matching
    // link with a missing parameter sets that value to null.
    Uri data = intent == null ? null : intent.getData();
    if (data != null && "oneipaysms".equals(data.getScheme())) {
      prefillSite = data.getQueryParameter("site");
      prefillCode = data.getQueryParameter("code");
    }
  }

  private void render() {
    // Rebuilding drops anything typed into the form, which is why the site field falls back to the
    // prefill or the saved value each time.
    root.removeAllViews();
    root.addView(text("OneiPay SMS", 24, TEXT, true));
    root.addView(space(4));
    root.addView(text("Confirms your bKash, Nagad and Rocket payments on OneiPay. "
        + "Only SMS from bKash, NAGAD and 16216 are sent – never your other messages.",
        13, MUTED, false));
    root.addView(space(16));
    if (Store.linked(this)) renderLinked();
    else renderPair();
  }

  // ---- Not linked yet ----

  private void renderPair() {
    LinearLayout card = card();
    card.addView(text("Link this phone", 17, TEXT, true));
    card.addView(space(4));
    card.addView(text("On the website open Dashboard → SMS phone → Create link code. "
        + "Then enter the site address and the code here.", 13, MUTED, false));
    card.addView(space(12));

    EditText site = input("Site address, e.g. shop.example", InputType.TYPE_TEXT_VARIATION_URI);
    // Order of preference: site from the link, then the last saved site, then empty.
    site.setText(prefillSite != null ? prefillSite : Store.prefs(this).getString("site", ""));
    card.addView(site);

    card.addView(space(8));
    EditText code = input("Link code (8 letters)", InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
    if (prefillCode != null) code.setText(prefillCode);
    card.addView(code);

    card.addView(space(12));
    Button link = button("Link phone", true);
    TextView err = text("", 13, BAD, false);
    link.setOnClickListener(v -> {
      String s = Sender.normalizeSite(site.getText().toString());
      // Strips separators and upper-cases, so "ab12-cd34" becomes "AB12CD34", which passes the
      // 8-character check.
      String c = code.getText().toString().replaceAll("[^A-Za-z0-9]", "").toUpperCase();
      // A null from normalizeSite means the address was rejected.
      if (s == null) { err.setText("Enter the site address (https only), e.g. shop.example"); return; }
      if (c.length() != 8) { err.setText("The code has 8 letters and numbers."); return; }
      // The button stays disabled while the request runs, so repeated taps cannot start parallel
      // pairings.
      link.setEnabled(false); link.setText("Linking…"); err.setText("");
      new Thread(() -> {
        Sender.Result r = Sender.pair(this, s, c);
        ui.post(() -> {
          // Success is read from Store, not from the result, so whatever pair saved decides which
          // screen appears; after success the SMS permission is requested straight away.
          if (Store.linked(this)) { prefillCode = prefillSite = null; render(); askSms(); }
          else { link.setEnabled(true); link.setText("Link phone");
            // Falls back to a generic message when the result carries no error text.
            err.setText(r.error != null ? r.error : "Could not link. Try a new code."); }
        });
      }).start();
    });
    card.addView(link);
    card.addView(space(6));
    card.addView(err);
    root.addView(card);
    root.addView(space(12));
    permissionCard();
  }

  // ---- Linked ----

  private void renderLinked() {
    SharedPreferences p = Store.prefs(this);

    LinearLayout status = card();
    // Zero is the default when nothing was saved, and it is shown as "never".
    long lastOk = p.getLong("last_ok", 0);
    String err = p.getString("last_error", null);
    boolean smsAllowed = checkSelfPermission(Manifest.permission.RECEIVE_SMS)
        == PackageManager.PERMISSION_GRANTED;
    // "Working" needs both the SMS permission and no stored error; lacking permission takes
    // priority in the heading.
    boolean good = smsAllowed && err == null;
    status.addView(text(good ? "Working" : (smsAllowed ? "Problem" : "SMS not allowed"),
        18, good ? OK : BAD, true));
    status.addView(space(6));
    status.addView(row("Site", p.getString("site", "")));
    status.addView(row("Account", p.getString("account", "")));
    status.addView(row("This phone", p.getString("device", "")));
    status.addView(row("Last contact", lastOk > 0
        ? DateUtils.getRelativeTimeSpanString(lastOk).toString() : "never"));
    int pending = Store.get(this).queueSize();
    status.addView(row("Waiting to send", pending == 0 ? "nothing" : pending + " SMS"));
    if (err != null) { status.addView(space(6)); status.addView(text(err, 13, BAD, false)); }

    status.addView(space(12));
    Button test = button("Check connection & send now", true);
    test.setOnClickListener(v -> {
      test.setEnabled(false); test.setText("Checking…");
      new Thread(() -> {
        // Ping and flush run one after the other on the same thread; the toast reflects only the
        // ping code, while the result of the flush shows up through the re-rendered queue count.
        Sender.Result r = Sender.ping(this);
        Sender.flush(this);
        ui.post(() -> { render(); toastLine(
            r.code == 200 ? "Connected to the site."
                : (r.error != null ? r.error : "Not connected")); });
      }).start();
    });
    status.addView(test);
    root.addView(status);

    root.addView(space(12));
    permissionCard();

    root.addView(space(12));
    LinearLayout history = card();
    history.addView(text("Last payment SMS sent", 15, TEXT, true));
    history.addView(space(6));
    // Each entry holds epoch milliseconds as text, then two display fields, then a status key; a
    // time that is not numeric would make parseLong throw.
    List<String[]> list = Store.get(this).recent(10);
    if (list.isEmpty())
      history.addView(text("None yet. When a bKash / Nagad / Rocket SMS arrives it appears here.",
          13, MUTED, false));
    for (String[] h : list) {
      String when = DateUtils.getRelativeTimeSpanString(Long.parseLong(h[0])).toString();
      history.addView(row(h[1] + " · " + when, h[2] + "  " + label(h[3])));
    }
    root.addView(history);

    root.addView(space(12));
    Button unlink = button("Unlink this phone", false);
    unlink.setOnClickListener(v -> {
      // Only the token and last error are removed, so the saved site stays and fills the pairing
      // form on the next link.
      Store.prefs(this).edit().remove("token").remove("last_error").apply();
      // Cancels the scheduled jobs so nothing keeps sending after unlinking.
      SendJob.cancelAll(this);
      render();
    });
    root.addView(unlink);
    root.addView(space(8));
    root.addView(text("Version 1.0.0 · Example Studio", 12, MUTED, false));
  }

  private String label(String status) {
    // Known status keys get friendly labels; any other key is shown as it is.
    switch (status == null ? "" : status) {
      case "matched": return "Paid";
      case "waiting": return "Waiting for TrxID";
      case "underpaid": return "Less than order";
      case "outgoing": return "Outgoing";
      case "review": return "Needs approval";
      case "unreadable": return "Not understood";
      default: return status;
    }
  }

  // ---- Permissions ----

  private void permissionCard() {
    LinearLayout card = card();
    boolean sms = checkSelfPermission(Manifest.permission.RECEIVE_SMS)
        == PackageManager.PERMISSION_GRANTED;
    PowerManager pm = getSystemService(PowerManager.class);
    // If the power service is unavailable, the app is treated as battery-limited.
    boolean battery = pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());

    card.addView(text("Permissions", 15, TEXT, true));
    card.addView(space(6));
    card.addView(row("Receive SMS", sms ? "Allowed" : "Not allowed"));
    card.addView(row("Battery", battery ? "No limits" : "Limited – may stop in background"));
    card.addView(space(10));

    if (!sms) {
      Button btn = button("Allow SMS", true);
      btn.setOnClickListener(v -> askSms());
      card.addView(btn);
      card.addView(space(6));
    }
    if (!battery) {
      // Orange only once SMS is allowed, so the most urgent step is the only highlighted button.
      Button btn = button("Battery: no limits", sms);
      btn.setOnClickListener(v -> {
        try {
          startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        } catch (Exception ignored) {
          // Some devices cannot open the battery-optimization list; the app's own details page is
          // the fallback.
          startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
              Uri.parse("package:" + getPackageName())));
        }
      });
      card.addView(btn);
      card.addView(space(4));
      card.addView(text("Find OneiPay SMS in the list and choose \"Don't optimize\" / "
          + "\"Unrestricted\".", 12, MUTED, false));
    }
    root.addView(card);
  }

  private void askSms() {
    if (checkSelfPermission(Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED)
      requestPermissions(new String[]{Manifest.permission.RECEIVE_SMS}, 7);
  }

  @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
    render();
  }

  private void toastLine(String s) { Toast.makeText(this, s,
      Toast.LENGTH_SHORT).show(); }

  // ---- Small UI helpers ----

  private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
  private View space(int h) { View v = new View(this);
    // A 1-pixel-wide blank view used only for vertical spacing.
    v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(h))); return v; }

  private TextView text(String s, int sp, int color, boolean bold) {
    TextView t = new TextView(this);
    t.setText(s); t.setTextSize(sp); t.setTextColor(color);
    if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    t.setLineSpacing(0, 1.15f);
    return t;
  }

  private LinearLayout card() {
    LinearLayout l = new LinearLayout(this);
    l.setOrientation(LinearLayout.VERTICAL);
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(CARD); bg.setCornerRadius(dp(14)); bg.setStroke(dp(1), LINE);
    l.setBackground(bg);
    l.setPadding(dp(16), dp(14), dp(16), dp(16));
    return l;
  }

  private LinearLayout row(String k, String v) {
    LinearLayout r = new LinearLayout(this);
    r.setOrientation(LinearLayout.HORIZONTAL);
    r.setPadding(0, dp(3), 0, dp(3));
    TextView key = text(k, 13, MUTED, false);
    // Width 0 with weights 1 and 1.4 splits each row about 42% for the key and 58% for the
    // right-aligned value.
    key.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    TextView val = text(v, 13, TEXT, false);
    val.setGravity(Gravity.END);
    val.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.4f));
    r.addView(key); r.addView(val);
    return r;
  }

  private EditText input(String hint, int type) {
    EditText e = new EditText(this);
    e.setHint(hint); e.setHintTextColor(MUTED); e.setTextColor(TEXT);
    e.setSingleLine(true);
    // The type class has to be combined with the variation or flag passed in, or the variation
    // alone would not give a text field.
    e.setInputType(InputType.TYPE_CLASS_TEXT | type);
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(BG); bg.setCornerRadius(dp(10)); bg.setStroke(dp(1), LINE);
    e.setBackground(bg);
    e.setPadding(dp(12), dp(12), dp(12), dp(12));
    return e;
  }

  private Button button(String label, boolean primary) {
    Button b = new Button(this);
    b.setText(label);
    b.setAllCaps(false);
    b.setTextSize(15);
    // Primary buttons are filled orange with dark text; secondary ones are transparent with an
    // outline and light text.
    b.setTextColor(primary ? 0xFF111111 : TEXT);
    b.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(primary ? ORANGE : 0x00000000);
    bg.setCornerRadius(dp(10));
    if (!primary) bg.setStroke(dp(1), LINE);
    b.setBackground(bg);
    b.setMinHeight(dp(46));
    return b;
  }
}
