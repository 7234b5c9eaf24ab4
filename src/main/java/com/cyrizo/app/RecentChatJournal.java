/*
 * Keeps a small per-owner journal of the latest confirmed message in each chat, stored as one JSON
 * object keyed by chat id in the app's no-backup directory. Every entry point first checks that
 * the owner is valid and matches the current outbox owner, so a stale owner neither reads nor
 * writes. Writes go through AtomicFile, and each record rewrites the file with only the 24 newest
 * rows younger than 48 hours. Readers get a single row, a trimmed list for display, or an HTML
 * chat window rebuilt from a row. The synchronized methods lock on the class, so their
 * read-modify-write cycles don't interleave within the process.
 */
package com.cyrizo.app;

import android.content.Context;
import android.text.TextUtils;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RecentChatJournal {
    /**
     * MAX caps the number of stored rows. AGE is 48 hours in milliseconds (48 × 3,600,000 =
     * 172,800,000).
     */
    private static final int MAX=24; private static final long AGE=172800000L;
    private RecentChatJournal() {}
    /**
     * One file per owner, with the owner string placed in the file name as given. Every caller
     * checks scope() before reaching this.
     */
    private static File location(Context c,String owner){return new File(c.getNoBackupFilesDir(),"recent-confirmed-v1-"+owner+".json");}
    private static boolean scope(Context c,String owner){return OfflineOutbox.ownerOk(owner)&&owner.equals(VoicePlayerStyler.outboxOwner(c));}
    /**
     * A missing file, a file over 350,000 bytes, or any read or parse error all yield an empty
     * object, so callers see an empty journal.
     */
    private static JSONObject read(Context c,String owner){try{File f=location(c,owner);if(!f.isFile()||f.length()>350000)return new JSONObject();return new JSONObject(new String(new AtomicFile(f).readFully(),StandardCharsets.UTF_8));}catch(Exception ignored){return new JSONObject();}}
    /**
     * On failure the partial write is discarded with failWrite and the exception is rethrown,
     * which leaves the previous file intact.
     */
    private static void write(Context c,String owner,JSONObject out)throws Exception{AtomicFile f=new AtomicFile(location(c,owner));FileOutputStream s=null;try{s=f.startWrite();s.write(out.toString().getBytes(StandardCharsets.UTF_8));f.finishWrite(s);}catch(Exception e){if(s!=null)f.failWrite(s);throw e;}}
    private static String cap(String s,int n){return s.length()>n?s.substring(0,n):s;}
    /**
     * Accepts 1 to 20 decimal digits with no leading zero. That rule is what lets record compare
     * ids by length first and then lexically.
     */
    private static boolean validId(String message) { return message!=null&&message.matches("[1-9][0-9]{0,19}"); }
    /**
     * Keeps rows whose key passes chatOk, whose msg is valid and whose age is under AGE. A row
     * without "at" reads as 0 and counts as expired. The result is sorted newest first and cut to
     * MAX.
     */
    private static List<JSONObject> newest(JSONObject j){List<JSONObject>r=new ArrayList<>();long now=System.currentTimeMillis();for(Iterator<String>k=j.keys();k.hasNext();){String chat=k.next();JSONObject row=j.optJSONObject(chat);if(OfflineOutbox.chatOk(chat)&&row!=null&&validId(row.optString("msg"))&&now-row.optLong("at")<AGE)r.add(row);}r.sort((a,b)->Long.compare(b.optLong("at"),a.optLong("at")));return r.size()>MAX?new ArrayList<>(r.subList(0,MAX)):r;}
    static synchronized boolean record(Context c,String owner,JSONObject in){
        // Null input, an out-of-scope owner, a bad chat id or a bad message id are all rejected
        // before the file is touched.
        if(in==null||!scope(c,owner)) return false; String chat=in.optString("chat"),message=in.optString("msg"); if(!OfflineOutbox.chatOk(chat)||!validId(message)) return false;
        // An existing row blocks the update unless the new id is numerically larger. With no
        // leading zeros a longer string is bigger; strings of equal length compare lexically. For
        // example, stored "99" and new "100" is accepted on length, stored "500" and new "499" is
        // rejected, and a repeated id is rejected too. The name must be non-empty after trimming
        // to 100 chars, and empty text becomes "Message". The file is rebuilt from newest(), so
        // expired rows drop out on every record.
        try{JSONObject j=read(c,owner);JSONObject prior=j.optJSONObject(chat); if(prior!=null){String old=prior.optString("msg"); if(validId(old)&&(old.length()>message.length()||(old.length()==message.length()&&old.compareTo(message)>=0))) return false;}String name=cap(in.optString("name").trim(),100),text=cap(in.optString("text").trim(),4000);if(name.isEmpty()) return false;j.put(chat,new JSONObject().put("chat",chat).put("msg",message).put("name",name).put("text",text.isEmpty()?"Message":text).put("at",System.currentTimeMillis()));JSONObject out=new JSONObject();for(JSONObject row:newest(j))out.put(row.optString("chat"),row);write(c,owner,out);return true;}catch(Exception ignored){return false;}
    }
    /**
     * With a null message the chat's row is removed unconditionally; otherwise it is removed only
     * if it still holds that id, so a stale remove can't erase a newer record. Unlike record, this
     * writes back without pruning.
     */
    static synchronized void remove(Context c,String owner,String chat,String message){if(!scope(c,owner)||!OfflineOutbox.chatOk(chat))return;try{JSONObject j=read(c,owner);JSONObject r=j.optJSONObject(chat);if(r==null||(message!=null&&!message.equals(r.optString("msg"))))return;j.remove(chat);write(c,owner,j);}catch(Exception ignored){}}
    static synchronized JSONObject row(Context c,String owner,String chat){
        // Uses the same validity and age rules as newest(), so a row past 48 hours yields null
        // here even while it is still in the file.
        if(!scope(c,owner)||!OfflineOutbox.chatOk(chat)) return null; JSONObject row=read(c,owner).optJSONObject(chat); if(row==null||!validId(row.optString("msg"))||System.currentTimeMillis()-row.optLong("at")>=AGE) return null; return row;
    }
    static synchronized String list(Context c,String owner){
        // The list is newest first and carries chat, name, time and text cut to 140 chars, but not
        // the message id. An out-of-scope owner gets "[]", and a row that fails to serialize is
        // skipped.
        JSONArray out=new JSONArray(); if(!scope(c,owner)) return out.toString(); for(JSONObject row:newest(read(c,owner))) try{out.put(new JSONObject().put("chat",row.optString("chat")).put("name",row.optString("name")).put("text",cap(row.optString("text"),140)).put("at",row.optLong("at")));}catch(JSONException ignored){}
        return out.toString();
    }
    /**
     * Builds the markup of an open chat window holding the row's message as one sent bubble, with
     * the header status set to Offline. Returns an empty string for a null row or an invalid id.
     */
    static String fallbackThread(JSONObject r){
        if(r==null)return "";String name=TextUtils.htmlEncode(r.optString("name")),text=TextUtils.htmlEncode(r.optString("text")),message=r.optString("msg");
        if(!validId(message))return "";
        // Name, text and time are HTML-escaped, while the id goes in raw after validId has limited
        // it to digits. The time uses "h:mm a" in the default locale, so 14:05 shows as "2:05 PM"
        // in an English locale.
        String time=TextUtils.htmlEncode(new SimpleDateFormat("h:mm a",Locale.getDefault()).format(new Date(r.optLong("at"))));
        return "<div class=\"chat-window active\" id=\"chatWindow\" style=\"display:flex\">"
                + "<div class=\"chat-window-header\" id=\"chatWindowHeader\">"
                + "<a href=\"/inbox\" class=\"back-btn\" role=\"button\" aria-label=\"Back to Chats\" style=\"text-decoration:none;display:block\">"
                + "<svg viewBox=\"0 0 24 24\" width=\"20\" height=\"20\" aria-hidden=\"true\"><path fill=\"currentColor\" d=\"M20 11H7.83l5.59-5.59L12 4l-8 8 8 8 1.42-1.41L7.83 13H20v-2z\"/></svg>"
                + "</a>"
                + "<div class=\"avatar\" aria-hidden=\"true\"></div>"
                + "<div class=\"chat-header-info\">"
                + "<div id=\"chatHeaderName\" class=\"name\">" + name + "</div>"
                + "<div id=\"chatHeaderStatus\" class=\"status\">Offline</div>"
                + "</div>"
                + "</div>"
                + "<div class=\"chat-container\" id=\"chatContainer\">"
                + "<div id=\"messagesContainer\"><div class=\"message sent\" data-msg-id=\"" + message + "\">"
                + "<span class=\"msg-text\" style=\"white-space:pre-wrap\">" + text + "</span>"
                + "<span class=\"msg-time\">" + time + " \u2713</span>"
                + "</div></div>"
                + "</div>"
                + "<div class=\"input-box\" id=\"chatInputBox\">"
                + "<div class=\"upload-btn-group\">"
                + "<button id=\"singleAttachBtn\" class=\"single-attach-btn\" aria-label=\"Attach Media\"></button>"
                + "</div>"
                + "<div class=\"input-wrapper\">"
                + "<textarea id=\"userInput\" placeholder=\"Type a message...\" rows=\"1\" style=\"height:48px;min-height:48px\"></textarea>"
                + "</div>"
                + "<button id=\"sendBtn\" class=\"send-btn\" aria-label=\"Record voice message\">\ud83c\udf99</button>"
                + "</div>"
                + "</div>";
    }
}
