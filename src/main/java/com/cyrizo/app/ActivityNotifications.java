/*
 * Checks a cheap unread-count endpoint first and, only when that count changed or more than 30
 * seconds passed since the last full fetch, downloads the /notifications HTML with the session
 * cookie and parses it with Jsoup. Unread items whose ids are not yet stored in SharedPreferences
 * become local notifications through PollingPush, at most ten per call. The first successful run
 * only records the ids already present, so existing items are never announced. Seen ids, the last
 * count and the initialized flag are saved together at the end, and the static lastFullFetch is
 * shared by every caller in the process.
 */
package com.cyrizo.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Reads the authenticated, server-rendered /notifications HTML and posts
 * local notifications for new unread activity items.
 */
final class ActivityNotifications {
    private ActivityNotifications() {}
    private static final String ROOT = "https://site.example";
    /**
     * Zero means no full fetch yet in this process; it is set only after the prefs write, so a run
     * that throws does not open the 30-second skip window.
     */
    private static long lastFullFetch = 0L;

    static void check(Context context,String cookie,SharedPreferences prefs)throws Exception{
        JSONObject count=PollingPush.apiJson("get_unread_notification_count=1",cookie);
        if(!count.has("count"))throw new IllegalStateException("Notification count missing");
        int unread=count.optInt("count",0);
        // Defaults to the current count, so on a first run the count never looks changed.
        int previousCount=prefs.getInt("details_activity_count",unread);
        boolean initialized=prefs.getBoolean("details_activity_initialized",false);
        long now=SystemClock.elapsedRealtime();
        // Example: last fetch at 100000 ms, now 125000 ms, unread 3 and stored 3, so it returns
        // with no page request; elapsedRealtime keeps this immune to wall-clock changes.
        if(lastFullFetch!=0L&&now-lastFullFetch<=30_000L&&unread==previousCount) return;
        HttpURLConnection conn=(HttpURLConnection)new URL(ROOT+"/notifications").openConnection();
        Document doc;
        try{
            // With redirects off, any redirect yields a non-200 code and throws instead of parsing
            // whatever page it points to.
            conn.setConnectTimeout(7000);conn.setReadTimeout(20000);conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("Cookie",cookie);conn.setRequestProperty("Accept","text/html");conn.setUseCaches(false);
            if(conn.getResponseCode()!=HttpURLConnection.HTTP_OK)throw new IllegalStateException("HTML HTTP "+conn.getResponseCode());
            try(InputStream input=conn.getInputStream()){doc=Jsoup.parse(input,"UTF-8",ROOT);}
        }finally{conn.disconnect();}
        Elements items=doc.select("#notificationsList .notification-item");
        // Throwing here skips the prefs write, so the stored seen set and count stay as they were.
        if(items.isEmpty()&&unread>0)throw new IllegalStateException("Notification list missing; retained prior state");
        // Copied because the set returned by getStringSet must not be modified in place.
        Set<String> seen=new HashSet<>(prefs.getStringSet("activity_seen_ids",new HashSet<String>()));
        HashSet<String> current=new HashSet<>();
        int delivered=0;
        for(Element item:items){
            String id=item.attr("data-id");
            if(id.isEmpty())continue;
            current.add(id);
            // Ids are added to current before this filter, so skipped items are still marked seen
            // afterwards.
            if(!initialized||seen.contains(id)||!item.hasClass("unread-notification"))continue;
            Element nameNode=item.selectFirst(".info .name");if(nameNode==null)continue;
            String actor=nameNode.ownText().trim();
            Element messageNode=nameNode.selectFirst("span[style*=font-size:0.7rem]");
            if(messageNode==null)messageNode=nameNode.select("span").last();
            if(messageNode==null)continue;
            String msg=messageNode.text().trim();String l=msg.toLowerCase(Locale.ROOT);String cat;
            // Keywords are tested in this order, so a message with both "comment" and "liked"
            // counts as comments; a message matching none is dropped.
            if(l.contains("comment")||l.contains("repl"))cat="comments";
            else if(l.contains("liked")||l.contains("reaction"))cat="likes";
            else if(l.contains("follow"))cat="follows";
            else continue;
            if(!PollingPush.categoryEnabled(context,cat))continue;
            // Strips a leading actor name case-insensitively, e.g. actor "Ann" and "ann liked your
            // post" become "liked your post".
            if(!actor.isEmpty()&&msg.regionMatches(true,0,actor,0,actor.length()))msg=msg.substring(actor.length()).trim();
            if(msg.isEmpty())msg=cat.equals("comments")?"commented on your post":cat.equals("likes")?"liked your post":"started following you";
            // For follows, take the numeric user id after /seed/ in the avatar's onerror
            // and route to that profile.
            String url="/notifications";
            if("follows".equals(cat)){
                Element avatar = item.selectFirst("img");
                if(avatar!=null){
                    String onerr = avatar.attr("onerror");
                    int s = onerr.indexOf("/seed/");
                    if(s>=0){
                        String rest = onerr.substring(s+6);
                        // Keeps the digits before the first non-digit, e.g. "123.png')" gives
                        // "123"; a non-digit first gives "", which fails the check below.
                        String uid = rest.split("[^0-9]",2)[0];
                        // Validate so a malformed scrape can never turn into an odd final URL.
                        if(uid.matches("[0-9]{1,20}")) url="/profile/"+uid;
                    }
                }
            } else {
                // Pull the /feed/<...> path out of the link's onclick and validate it
                // so a malformed scrape can never turn into an odd final URL.
                Element link = item.selectFirst(".notif-post-link");
                if(link!=null){
                    String onc = link.attr("onclick");
                    int s = onc.indexOf("/feed/");
                    if(s>=0){
                        String p = onc.substring(s);
                        // Cuts at the single quote that closes the JavaScript string holding the
                        // path.
                        int q = p.indexOf("'");
                        if(q>=0) p = p.substring(0,q);
                        if(p.matches("/feed/[a-zA-Z0-9_-]{1,90}(#comment-[a-zA-Z0-9_-]{1,90}(-reply-[a-zA-Z0-9_-]{1,90})?)?")) url=p;
                    }
                }
            }
            // The hash of the item id is passed as an int, so a given id always maps to the same
            // number.
            PollingPush.detailedActivity(context,cat,actor.isEmpty()?"72Virgin":actor,msg,url,id.hashCode());
            delivered++;
            // Breaking here also leaves later items out of current, so they stay unseen and can be
            // delivered on a later check.
            if(delivered>=10)break;
        }
        seen.addAll(current);
        // Above 250 ids, the set is rebuilt from the first 110 seen ids in page order, and
        // everything else is dropped; items left after the cap stay unseen.
        if(seen.size()>250){
            HashSet<String> trimmed=new HashSet<>();int kept=0;
            for(Element item:items){String id=item.attr("data-id");if(!id.isEmpty()&&seen.contains(id)&&++kept<=110)trimmed.add(id);}
            seen=trimmed;
        }
        // All three values are written in one edit and applied asynchronously.
        prefs.edit().putStringSet("activity_seen_ids",seen).putInt("details_activity_count",unread).putBoolean("details_activity_initialized",true).apply();
        lastFullFetch=now;
    }
    private static final class Event{String id,actor,message,type;Event(String i,String a,String m,String t){id=i;actor=a;message=m;type=t;}}
}
