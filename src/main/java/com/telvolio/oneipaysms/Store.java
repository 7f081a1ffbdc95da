/*
 * The app's saved state: one SharedPreferences for the link and status values, and one SQLite
 * database of the payment SMS, queued until Sender.flush hands them to the site and then kept as
 * history with the status and amount the site answered.
 */
package com.telvolio.oneipaysms;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public final class Store extends SQLiteOpenHelper {

  static Store one;

  private Store(Context c) { super(c, "oneipaysms.db", null, 1); }

  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences("oneipaysms", Context.MODE_PRIVATE);
  }

  static boolean linked(Context c) { return prefs(c).getString("token", null) != null; }

  static synchronized Store get(Context c) {
    if (one == null) one = new Store(c.getApplicationContext());
    return one;
  }

  @Override public void onCreate(SQLiteDatabase db) {
    // A row without a status is still queued.
    db.execSQL("CREATE TABLE sms (id INTEGER PRIMARY KEY, sender TEXT, body TEXT,"
        + " received INTEGER, amount TEXT, status TEXT)");
  }

  @Override public void onUpgrade(SQLiteDatabase db, int from, int to) {}

  void queue(String sender, String body, long received) {
    ContentValues v = new ContentValues();
    v.put("sender", sender); v.put("body", body); v.put("received", received);
    getWritableDatabase().insert("sms", null, v);
  }

  void sent(String id, String status, String amount) {
    ContentValues v = new ContentValues();
    v.put("status", status); v.put("amount", amount);
    getWritableDatabase().update("sms", v, "id = ?", new String[]{id});
  }

  int queueSize() {
    return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "sms", "status IS NULL");
  }

  /** The queued SMS, oldest first: {id, sender, body, received}. */
  List<String[]> queued() {
    return rows("SELECT id, sender, body, received FROM sms WHERE status IS NULL ORDER BY id");
  }

  List<String[]> recent(int n) {
    return rows("SELECT received, sender, amount, status FROM sms WHERE status IS NOT NULL"
        + " ORDER BY id DESC LIMIT ?", String.valueOf(n));
  }

  private List<String[]> rows(String sql, String... args) {
    List<String[]> out = new ArrayList<>();
    try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
      while (c.moveToNext())
        out.add(new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3)});
    }
    return out;
  }
}
