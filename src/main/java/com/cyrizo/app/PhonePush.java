/*
 * Stores per-account notification choices in the "phone-push" preferences under keys like
 * "owner/messages", along with a random installation ID. It registers the device's FCM token and
 * chosen categories with the site API. All network work runs on one background thread, so
 * registrations happen in order and never overlap. settings and applyChoices first fetch the
 * signed-in owner, save choices under that owner, then register. sync re-registers after a token
 * change, and display shows a notification only when the category is enabled and the owner still
 * matches.
 */
package com.cyrizo.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PhonePush {
  private static final String ORIGIN = "https://site.example";
  /**
   * KEYS and LABELS line up by index, and the body texts in display use the same order, so a new
   * category must be added to all three.
   */
  static final String[] KEYS = {"messages","comments","follows","likes"};
  static final String[] LABELS = {"Messages","Comments and replies","New followers","Likes"};
  static final int PERMISSION_REQUEST = 729;
  /**
   * One thread, so calls to owner() and register() run one after another.
   */
  private static final ExecutorService IO = Executors.newSingleThreadExecutor();
  private static SharedPreferences prefs(Context c){return c.getSharedPreferences("phone-push",Context.MODE_PRIVATE);}
  private static boolean hasPermission(Context c){return Build.VERSION.SDK_INT<33||c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)==PackageManager.PERMISSION_GRANTED;}
  /**
   * Sends WebView cookies for the origin so the request carries the browser session. It uses POST
   * with a JSON body, or GET when body is null. Any status other than 200, including an unfollowed
   * redirect, throws. Only the first line of the response is parsed as JSON.
   */
  private static JSONObject api(String query,JSONObject body) throws Exception {
    HttpURLConnection c=(HttpURLConnection)new URL(ORIGIN+"/api?"+query).openConnection();
    try{
      c.setConnectTimeout(4000);c.setReadTimeout(4000);c.setInstanceFollowRedirects(false);
      String cookie=CookieManager.getInstance().getCookie(ORIGIN+"/api"); if(cookie!=null)c.setRequestProperty("Cookie",cookie);
      c.setRequestProperty("X-72Virgin-App","1");c.setUseCaches(false);
      if(body!=null){c.setRequestMethod("POST");c.setDoOutput(true);c.setRequestProperty("Content-Type","application/json");try(OutputStream o=c.getOutputStream()){o.write(body.toString().getBytes("UTF-8"));}}
      if(c.getResponseCode()!=200) throw new IOException("Account sync unavailable");
      try(BufferedReader r=new BufferedReader(new InputStreamReader(c.getInputStream(),"UTF-8"))){return new JSONObject(r.readLine());}
    }finally{c.disconnect();}
  }
  static String owner() throws Exception{return api("android_push_owner=1",null).getString("owner");}
  /**
   * Made once from 32 random bytes as 64 lowercase hex characters. For example, byte -1 & 255 =
   * 255 gives "ff". It is synchronized and uses commit() so concurrent first calls cannot store
   * two different IDs.
   */
  static synchronized String installation(Context c){String id=prefs(c).getString("installation",null);if(id==null){byte[]b=new byte[32];new SecureRandom().nextBytes(b);StringBuilder s=new StringBuilder();for(byte x:b)s.append(String.format(Locale.ROOT,"%02x",x&255));id=s.toString();prefs(c).edit().putString("installation",id).commit();}return id;}
  /**
   * Returns false for an empty owner or a category never saved.
   */
  static boolean enabled(Context c,String owner,String key){return !owner.isEmpty()&&prefs(c).getBoolean(owner+"/"+key,false);}
  /**
   * A category counts only if notification permission is granted. When none count, an empty token
   * and empty list are sent and FCM is not asked. A token fetch taking over 12 seconds throws.
   */
  private static void register(Context c,String owner)throws Exception{JSONArray cats=new JSONArray();for(String k:KEYS)if(hasPermission(c)&&enabled(c,owner,k))cats.put(k);String token=cats.length()==0?"":Tasks.await(FirebaseMessaging.getInstance().getToken(),12,TimeUnit.SECONDS);api("android_push_device=1",new JSONObject().put("installation",installation(c)).put("token",token).put("categories",cats).put("expected_owner",owner));}
  /**
   * Does nothing when the owner is empty. Extra values past KEYS are ignored, and missing ones
   * leave earlier choices as they were.
   */
  public static void applyChoices(Context c,boolean[]v){final Context app=c.getApplicationContext();IO.execute(()->{try{String owner=owner();if(owner.isEmpty())return;SharedPreferences.Editor e=prefs(app).edit();for(int i=0;i<KEYS.length&&i<v.length;i++)e.putBoolean(owner+"/"+KEYS[i],v[i]);e.apply();installation(app);register(app,owner);}catch(Exception e){Log.w("72VirginFCM","FCM device registration not available: "+e.getClass().getSimpleName());}});}
  /**
   * Runs only after choices were saved once, because both save paths call installation(). Failures
   * are ignored.
   */
  public static void sync(Context c){final Context app=c.getApplicationContext();IO.execute(()->{try{if(!prefs(app).contains("installation"))return;String o=owner();if(!o.isEmpty())register(app,o);}catch(Exception ignored){}});}
  /**
   * Shows the toast and closes the activity, unless it is already finishing or destroyed.
   */
  private static void say(Activity a,String s){a.runOnUiThread(()->{if(!a.isFinishing()&&!a.isDestroyed()){Toast.makeText(a,s,Toast.LENGTH_LONG).show();a.finish();}});}
  /**
   * The dialog starts from saved choices. Cancel or back closes the activity. Save stores choices
   * locally first. If a category is on and notification permission is missing on API 33+, it
   * requests permission with PERMISSION_REQUEST and returns before registering. Otherwise it
   * registers in the background, and either result closes the activity through say.
   */
  public static void settings(Activity a){IO.execute(()->{try{String o=owner();if(o.isEmpty()){say(a,"Sign in to turn on phone notifications.");return;}a.runOnUiThread(()->{if(a.isFinishing()||a.isDestroyed())return;boolean[]v=new boolean[KEYS.length];for(int i=0;i<v.length;i++)v[i]=enabled(a,o,KEYS[i]);new AlertDialog.Builder(a).setTitle("Phone notifications").setMultiChoiceItems(LABELS,v,(d,w,c)->v[w]=c).setOnCancelListener(d->a.finish()).setNegativeButton("Cancel",(d,w)->a.finish()).setPositiveButton("Save",(d,w)->{SharedPreferences.Editor e=prefs(a).edit();boolean selected=false;for(int i=0;i<KEYS.length;i++){e.putBoolean(o+"/"+KEYS[i],v[i]);selected|=v[i];}e.apply();installation(a);if(selected&&!hasPermission(a)&&Build.VERSION.SDK_INT>=33){a.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},PERMISSION_REQUEST);return;}IO.execute(()->{try{register(a,o);say(a,"Notification settings saved.");}catch(Exception ex){say(a,"Settings saved on this phone. Server sync will retry.");}});}).show();});}catch(Exception e){say(a,"Could not reach notification settings. Check your connection and server setup.");}});}
  /**
   * Skips unknown categories, empty events, missing permission, disabled categories, and owners
   * different from the one owner() now returns (a network call). Each category gets channel "72v_"
   * + category. The tag owner + "/" + event with id 1 means a repeated event replaces its
   * notification. FLAG_IMMUTABLE is added on API 23+.
   */
  static void display(Context c,String owner,String category,String event)throws Exception{int index=Arrays.asList(KEYS).indexOf(category);if(index<0||event.isEmpty()||!hasPermission(c)||!enabled(c,owner,category)||!owner.equals(owner()))return;NotificationManager m=(NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);if(Build.VERSION.SDK_INT>=24&&!m.areNotificationsEnabled())return;String channel="72v_"+category;if(Build.VERSION.SDK_INT>=26){m.createNotificationChannel(PlatformApi.newChannel(channel,LABELS[index],NotificationManager.IMPORTANCE_DEFAULT));}Intent launch=c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());if(launch==null)return;PendingIntent p=PendingIntent.getActivity(c,0,launch,PendingIntent.FLAG_UPDATE_CURRENT|(Build.VERSION.SDK_INT>=23?PendingIntent.FLAG_IMMUTABLE:0));Notification.Builder b=Build.VERSION.SDK_INT>=26?PlatformApi.newBuilder(c,channel):new Notification.Builder(c);String[]body={"You have a new message.","You have a new comment or reply.","Someone followed you.","You received a new like."};m.notify(owner+"/"+event,1,b.setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("72Virgin").setContentText(body[index]).setOnlyAlertOnce(true).setVisibility(Notification.VISIBILITY_PRIVATE).setContentIntent(p).setAutoCancel(true).build());}
}
