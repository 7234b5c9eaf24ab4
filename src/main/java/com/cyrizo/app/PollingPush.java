/*
 * Polls the website's JSON API for new chat messages and unread activity, and turns changes into
 * Android notifications. Checks are triggered in several ways: a fixed-delay task every 20 seconds
 * in the foreground, a persisted 15-minute periodic job, one-shot jobs after a screen wake and
 * after backgrounding, and a manual check from an activity. All of these jobs target PollingJob.
 * Each call to check takes LOCK, reads the WebView login cookie, and wipes stored progress when
 * that cookie's hash changes. It then compares the highest seen message ids and the unread count
 * against SharedPreferences before posting. Per-category toggles in the same preferences gate both
 * scheduling and posting, and per-type details are handed to ActivityNotifications on a separate
 * single worker.
 */
package com.cyrizo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PollingPush {
    /**
     * Each trigger has its own job id, because scheduling with an id that is already pending
     * replaces that job; sharing ids would let a wake job cancel the periodic one.
     */
    private static final int JOB_ID = 7219001;
    private static final int WAKE_JOB_ID = 7219002;
    private static final int BACKGROUND_JOB_ID = 7219003;
    /**
     * A follow-up after backgrounding runs no sooner than 30 seconds and no later than 120 seconds
     * after it is scheduled.
     */
    private static final long BACKGROUND_MIN_MS = 30_000L;
    private static final long BACKGROUND_MAX_MS = 120_000L;
    /**
     * Cap on a response body: 24 × 1024 × 1024 = 25,165,824 bytes.
     */
    private static final int MAX_CACHE_BYTES = 24 * 1024 * 1024;
    private static final String DEBUG_STATUS = "last_check_status";
    private static final String HOME = "https://site.example";
    /**
     * A single thread, so manual, wake and foreground checks queued here run one after another
     * rather than in parallel.
     */
    private static final ScheduledExecutorService TASKS = Executors.newSingleThreadScheduledExecutor();
    /**
     * Handle of the repeating foreground poll; it is read and replaced only inside the
     * synchronized foreground method.
     */
    private static ScheduledFuture<?> foreground;
    /**
     * elapsedRealtime of the last accepted wake; it starts at 0, so the first wake always passes
     * the 20-second gate.
     */
    private static long lastWakeCheck;
    /**
     * LABELS[i] is the dialog text for KEYS[i], so both arrays must keep the same order and
     * length.
     */
    private static final String[] LABELS = {"Messages", "Comments and replies", "Followers", "Likes"};
    private static final String[] KEYS = {"messages", "comments", "follows", "likes"};
    /**
     * Serializes check across the executor thread and any other caller, so two polls never update
     * the stored ids at once.
     */
    private static final Object LOCK = new Object();

    private static final ExecutorService DETAIL_WORKER = Executors.newSingleThreadExecutor();
    /**
     * True while a detail run is queued or active; it keeps detail runs from piling up on
     * DETAIL_WORKER.
     */
    private static final AtomicBoolean DETAIL_RUNNING = new AtomicBoolean(false);

    /**
     * Returns the outcome text the last check saved, or a placeholder before any check has run.
     */
    public static String status(Context context) { return pref(context).getString(DEBUG_STATUS, "No check yet"); }

    /** Runs a check in the background and shows the resulting status in a dialog. */
    public static void checkNow(Activity activity) {
        // The background check only needs the application context; the activity is used again only
        // to show the dialog.
        Context app = activity.getApplicationContext();
        TASKS.execute(() -> {
            check(app);
            activity.runOnUiThread(() -> {
                // The check can outlast the activity, so the dialog is skipped once the activity
                // is finishing or destroyed.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                new AlertDialog.Builder(activity)
                    .setTitle("Notification check")
                    .setMessage(status(app))
                    .setPositiveButton("OK", (x, y) -> activity.finish())
                    .show();
            });
        });
    }
    private PollingPush() {}

    /**
     * All polling state and category toggles share this private file; check clears it on a session
     * change, keeping only the toggles.
     */
    private static SharedPreferences pref(Context c) { return c.getSharedPreferences("polling-push-v1", Context.MODE_PRIVATE); }
    /**
     * Before API 33 posting needs no runtime permission, so it counts as granted.
     */
    private static boolean allowed(Context c) { return Build.VERSION.SDK_INT < 33 || c.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED; }
    /**
     * Defaults to true, so every category is on until the user saves a choice.
     */
    private static boolean enabled(Context c, String key) { return pref(c).getBoolean(key, true); }
    private static boolean any(Context c) { for (String key : KEYS) if (enabled(c, key)) return true; return false; }

    public static void settings(Activity a) {
        boolean[] selected = new boolean[KEYS.length];
        // The dialog opens with the saved choices, and the listener updates this array in place.
        for (int i = 0; i < KEYS.length; i++) selected[i] = enabled(a, KEYS[i]);
        new AlertDialog.Builder(a)
            .setTitle("Phone notifications (website polling)")
            .setMultiChoiceItems(LABELS, selected, (d, which, value) -> selected[which] = value)
            .setPositiveButton("Save", (d, w) -> {
                SharedPreferences.Editor e = pref(a).edit();
                for (int i = 0; i < KEYS.length; i++) e.putBoolean(KEYS[i], selected[i]);
                e.apply();
                // PhonePush receives a copy, so later changes to the dialog's array do not reach
                // it.
                PhonePush.applyChoices(a, selected.clone());
                // The periodic job is re-evaluated and is cancelled if every category was turned
                // off.
                schedule(a);
                // Permission is requested only when something is enabled. The activity is left
                // open in that branch so the permission result can come back to it.
                if (any(a) && !allowed(a) && Build.VERSION.SDK_INT >= 33) {
                    a.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, PhonePush.PERMISSION_REQUEST);
                } else a.finish();
            })
            .setNeutralButton("Test", (d, w) -> {
                if (!allowed(a) && Build.VERSION.SDK_INT >= 33) {
                    // Remembers that Test was pressed, so permissionResult can send the test once
                    // the user has answered.
                    pref(a).edit().putBoolean("pending_test", true).apply();
                    a.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, PhonePush.PERMISSION_REQUEST);
                } else { test(a); a.finish(); }
            })
            .setNegativeButton("Cancel", (d, w) -> a.finish())
            .setOnCancelListener(d -> a.finish())
            .show();
    }

    /**
     * Uses its own notification id, 7219, so the test never replaces a message (1) or activity (2)
     * notification.
     */
    public static void test(Context c) { if (allowed(c)) notify(c, "test", "Phone notifications are working.", 7219); }

    public static void permissionResult(Context c) {
        // The pending test runs whatever the answer was; test then posts nothing if permission is
        // still missing.
        if (pref(c).getBoolean("pending_test", false)) {
            pref(c).edit().remove("pending_test").apply();
            test(c);
        }
        schedule(c);
    }

    /** Complements the scheduled job by polling immediately when the user wakes/unlocks the phone. */
    public static synchronized void onScreenAwake(Context c) {
        long now = SystemClock.elapsedRealtime();
        // This is a 20-second debounce. A wake at 100,000 ms after one accepted at 85,000 ms gives
        // 15,000 < 20,000, so it is ignored.
        if (now - lastWakeCheck < 20_000L) return;
        // The timestamp is updated before the category and permission checks, so even a wake that
        // polls nothing starts a new 20-second window.
        lastWakeCheck = now;
        if (!any(c) || !allowed(c)) return;
        Context app = c.getApplicationContext();
        TASKS.execute(() -> check(app));

        // Also queue a one-shot network job for the same check.
        try {
            JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // This one-shot job runs 1 to 30 seconds later on any network, as a second chance if
            // the direct check had no connection.
            if (jobs != null) jobs.schedule(new JobInfo.Builder(WAKE_JOB_ID, new ComponentName(app, PollingJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(1_000L)
                .setOverrideDeadline(30_000L)
                .build());
        } catch (RuntimeException e) { Log.w("72VirginPoll", "Wake job delayed", e); }
    }

    public static void onBackground(Context c) {
        // With everything disabled or no permission, nothing is scheduled.
        if (!any(c) || !allowed(c)) return;
        Context app = c.getApplicationContext();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobs == null) return;
        try {
            // One-shot follow-up check shortly after the app goes to the background.
            jobs.schedule(new JobInfo.Builder(BACKGROUND_JOB_ID, new ComponentName(app, PollingJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(BACKGROUND_MIN_MS)
                .setOverrideDeadline(BACKGROUND_MAX_MS)
                .build());
        } catch (RuntimeException e) { Log.w("72VirginPoll", "Background follow-up scheduling failed", e); }
    }

    /** Polls every 20 seconds while the app is in the foreground; leaving it schedules a follow-up job. */
    public static synchronized void foreground(Context c, boolean active) {
        // cancel(false) lets a check that is already running finish and stops only future runs.
        if (foreground != null) { foreground.cancel(false); foreground = null; }
        // Leaving the foreground hands polling over to the one-shot background job.
        if (!active) onBackground(c);
        if (!active || !any(c)) return;

        Context app = c.getApplicationContext();
        // The first poll comes 3 seconds after entering the foreground, then 20 seconds after each
        // poll finishes.
        foreground = TASKS.scheduleWithFixedDelay(() -> check(app), 3, 20, TimeUnit.SECONDS);
    }

    public static void schedule(Context c) {
        JobScheduler jobs = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobs == null) return;
        // The job is cancelled first, so when no category is enabled the periodic job simply stays
        // off.
        jobs.cancel(JOB_ID);
        if (any(c)) jobs.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(c, PollingJob.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(15 * 60 * 1000L)
            .setPersisted(true)
            .build());
    }

    private static JSONObject get(String query, String cookie) throws Exception {
        // The query is appended without encoding, so callers must pass a ready-made query string.
        HttpURLConnection c = (HttpURLConnection) new URL(HOME + "/api?" + query).openConnection();
        try {
        c.setConnectTimeout(8000); c.setReadTimeout(15000);
        // Redirects are not followed, so a 3xx answer fails the check below as "HTTP 3xx" instead
        // of sending the cookie elsewhere.
        c.setInstanceFollowRedirects(false); c.setUseCaches(false);
        c.setRequestProperty("Cookie", cookie);
        c.setRequestProperty("Accept", "application/json");
        if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
        try (InputStream in = new BufferedInputStream(c.getInputStream())) {
            ByteArrayOutputStream b = new ByteArrayOutputStream(); byte[] t = new byte[8192]; int n;
            // The size is checked after each chunk, so reading stops with an IOException as soon
            // as the body passes the cap.
            while ((n = in.read(t)) != -1) { b.write(t, 0, n); if (b.size() > MAX_CACHE_BYTES) throw new IOException("Response too big"); }
            return new JSONObject(b.toString("UTF-8"));
        }
        } finally { c.disconnect(); }
    }

    /**
     * Package-level access to the HTTP helper and the toggles, for other classes in this package.
     */
    static JSONObject apiJson(String query, String cookie) throws Exception { return get(query, cookie); }
    static boolean categoryEnabled(Context c, String key) { return enabled(c, key); }

    static void notifyActivity(Context c, String key, String title, String text, int id, String target) {
        if (!enabled(c, key)) return;
        notifyDetailed(c, "activity", title, text, id, target);
    }

    static void detailedActivity(Context c, String typeKey, String title, String text,
                                 String target, int id) {
        if (!enabled(c, typeKey)) return;
        // Masking keeps the low 30 bits, 0 to 1,073,741,823, and adding 10,000 keeps ids positive
        // and clear of 1, 2 and 7219. For example, id −1 becomes 1,073,751,823.
        notifyDetailed(c, "activity", title, text, 10_000 + (id & 0x3fffffff), target);
    }

    private static void saveStatus(Context context, String status) {
        pref(context).edit().putString(DEBUG_STATUS, status).apply();
    }

    private static String sha(String value) throws Exception {
        byte[] b = MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"));
        // Each byte becomes two lowercase hex digits, giving a 64-character string for SHA-256.
        StringBuilder s = new StringBuilder(); for (byte item : b) s.append(String.format(Locale.ROOT, "%02x", item & 255));
        return s.toString();
    }

    public static void check(Context c) {
        synchronized (LOCK) {
        if (!any(c) || !allowed(c)) { saveStatus(c, "Phone notifications disabled or permission missing"); return; }
        try {
            String cookie = CookieManager.getInstance().getCookie(HOME + "/api");
            // Without the WebView login cookie the API cannot be asked, so only the reason is
            // saved.
            if (cookie == null || cookie.trim().isEmpty()) { saveStatus(c, "Website login cookie unavailable"); return; }
            String hash = sha(cookie); SharedPreferences p = pref(c);
            // On the very first run the stored value is empty and never equals a 64-character
            // hash, so the reset branch also runs then.
            if (!hash.equals(p.getString("session", ""))) {
                // A changed login must not reveal the previous account's unread counters.
                // Only the category choices are carried over to the new session.
                boolean[] old = new boolean[KEYS.length];
                for (int i = 0; i < KEYS.length; i++) old[i] = p.getBoolean(KEYS[i], true);
                // Clearing removes the chat_ ids, counts and initialized flags, so the next
                // comparison rebuilds a silent baseline.
                SharedPreferences.Editor reset = p.edit().clear().putString("session", hash);
                for (int i = 0; i < KEYS.length; i++) reset.putBoolean(KEYS[i], old[i]);
                reset.commit();
            }
            SharedPreferences.Editor e = p.edit();
            // A failure here is logged and swallowed, so the activity count below is still
            // checked.
            if (enabled(c, "messages")) try {
                JSONObject chats = get("get_all_chats_for_cache=1", cookie);
                if (!chats.optBoolean("success", false)) throw new IOException("No chat data");
                JSONArray chatArray = chats.optJSONArray("chats");
                if (chatArray == null) throw new IOException("Missing chats");
                // On the first pass after a reset, message ids are recorded but no message counts
                // as new.
                boolean initialized = p.getBoolean("messages_initialized", false);
                int newest = 0; String newestName = "72Virgin", newestText = ""; String target = "/notifications";
                for (int i = 0; i < chatArray.length(); i++) {
                    JSONObject item = chatArray.optJSONObject(i); if (item == null) continue;
                    // Chat ids must match this pattern because they become part of a preference
                    // key and a notification target.
                    String id = item.optString("id", ""); if (id.matches("[a-zA-Z0-9_-]{1,80}") == false) continue;
                    JSONArray arr = item.optJSONArray("messages"); if (arr == null) continue;
                    // old is the highest message id already seen in this chat, and 0 if the chat
                    // is new.
                    long old = p.getLong("chat_" + id, 0L), maxId = old; int chatNew = 0; String chatText = "";
                    for (int j = 0; j < arr.length(); j++) {
                        JSONObject m = arr.optJSONObject(j); if (m == null) continue;
                        long mid = m.optLong("id", 0L); if (mid > maxId) maxId = mid;
                        // A message is new only if its id is above the stored one, it was
                        // received, and it was not deleted for either side.
                        if (initialized && enabled(c, "messages") && mid > old && mid > 0 && "received".equals(m.optString("type")) && !m.optBoolean("deleted_for_me", false) && !m.optBoolean("deleted_for_all", false)) { newest++; chatNew++; chatText = m.optString("message", "").trim(); }
                    }
                    // The highest id is stored even when nothing is notified, so those messages
                    // are not reported later.
                    if (maxId > old) e.putLong("chat_" + id, maxId);
                    // newest counts new messages across all chats, but the name, text and target
                    // come from the last chat in the array that had any.
                    if (chatNew > 0) {
                        JSONObject data = item.optJSONObject("chat");
                        newestName = data == null ? "" : data.optString("name", "");
                        if (newestName.isEmpty()) newestName = "72Virgin user";
                        newestText = chatText.isEmpty() ? "sent you a message" : chatText;
                        // Text longer than 130 characters keeps its first 130 followed by an
                        // ellipsis.
                        if (newestText.length() > 130) newestText = newestText.substring(0, 130) + "…";
                        // Only numeric chat ids open the chat directly; any other id opens the
                        // notifications page.
                        target = id.matches("[0-9]{1,20}") ? "/?chat=" + id : "/notifications";
                    }
                }
                e.putBoolean("messages_initialized", true);
                // With 3 new messages the text reads "3 new messages — " plus the latest text. Id
                // 1 replaces any earlier message notification.
                if (newest > 0) notifyDetailed(c, "messages", newestName, newest > 1 ? (newest + " new messages — " + newestText) : newestText, 1, target);
            } catch (Exception messageError) { Log.w("72VirginPoll", "Chat check failed", messageError); }
            try {
                JSONObject activity = get("get_unread_notification_count=1", cookie);
                if (activity.has("count")) {
                    int count = activity.optInt("count", 0);
                    // The default is the current count, so the first reading shows no increase.
                    int old = p.getInt("activity_count", count);
                    boolean wasInitialized = p.getBoolean("activity_initialized", false);
                    // Only a rise notifies: 4 then 6 posts, 6 then 3 posts nothing and stores 3 as
                    // the new baseline.
                    if (wasInitialized && count > old && (enabled(c, "likes") || enabled(c, "follows") || enabled(c, "comments"))) notify(c, "activity", "You have new comments, follows or likes.", 2);
                    e.putInt("activity_count", count).putBoolean("activity_initialized", true);
                }
            } catch (Exception activityError) { Log.w("72VirginPoll", "Activity check failed", activityError); }
            // One apply writes the changes from both sections together, including the ids from a
            // message section that failed part way.
            e.apply();

            // Per-type activity details run on a separate worker, one run at a time.
            if (DETAIL_RUNNING.compareAndSet(false, true)) DETAIL_WORKER.execute(() -> {
                try {
                    ActivityNotifications.check(c, cookie, p);
                } catch (Exception detailError) {
                    Log.w("72VirginPoll", "Optional activity details unavailable", detailError);
                } finally {
                    DETAIL_RUNNING.set(false);
                }
            });
            // This is reported even when a section failed, because those failures were caught and
            // only logged.
            saveStatus(c, "Poll completed successfully");
        } catch (Exception e) { saveStatus(c, "Poll failure: " + e.getClass().getSimpleName()); Log.w("72VirginPoll", "Polling failed", e); }
        }
    }

    private static void notify(Context c, String key, String text, int id) {
        NotificationManager m = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Below API 24 there is no app-level switch to query, so notifications are assumed
        // enabled.
        if (m != null && (Build.VERSION.SDK_INT < 24 || m.areNotificationsEnabled())) {
        String channel = "72virgin_ajax_v2_" + key;
        // The channel is created on each call, and recreating an existing channel does not change
        // the importance the user set.
        if (Build.VERSION.SDK_INT >= 26) { m.createNotificationChannel(new NotificationChannel(channel, "72Virgin " + key, NotificationManager.IMPORTANCE_HIGH)); }
        Intent open = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        // Without a launch intent there is nothing to open, so no notification is posted.
        if (open == null) return;
        // The request code is the notification id, so each id keeps its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes it.
        PendingIntent pi = PendingIntent.getActivity(c, id, open, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        Notification n = (Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(c, channel) : new Notification.Builder(c))
            .setSmallIcon(android.R.drawable.ic_dialog_email).setContentTitle("72Virgin").setContentText(text).setContentIntent(pi).setAutoCancel(true).build();
        // Tag plus id identify the notification, so a new one with the same id replaces the old
        // one.
        m.notify("72virgin_ajax", id, n);
        }
    }

    private static void notifyDetailed(Context c, String key, String title, String text, int id, String target) {
        NotificationManager m = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Unlike notify, this also checks the runtime permission, because ActivityNotifications
        // can reach it through detailedActivity.
        if (m == null || !allowed(c) || (Build.VERSION.SDK_INT >= 24 && !m.areNotificationsEnabled())) return;
        String channel = "72virgin_ajax_v2_" + key;
        if (Build.VERSION.SDK_INT >= 26) {
            m.createNotificationChannel(new NotificationChannel(channel, "72Virgin " + key, NotificationManager.IMPORTANCE_HIGH));
        }
        // The tap opens NotificationOpenActivity with the target path instead of just launching
        // the app.
        Intent open = NotificationOpenActivity.intentFor(c, target);
        PendingIntent pi = PendingIntent.getActivity(c, id, open, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        // The drawable is looked up by name, and 0 means it is absent, so the platform mail icon
        // is used instead.
        int icon = c.getResources().getIdentifier("ic_notification_dove", "drawable", c.getPackageName());
        if (icon == 0) icon = android.R.drawable.ic_dialog_email;
        Notification n = (Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(c, channel) : new Notification.Builder(c))
            .setSmallIcon(icon)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build();
        m.notify("72virgin_ajax", id, n);
    }
}
