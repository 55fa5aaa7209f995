/*
 * Keeps the ids of notices the user has closed in a private SharedPreferences file, as one string
 * set under a single key. Each change reads the stored set through getDismissedNotices, edits a
 * fresh copy and writes the whole set back with apply, so every read and write goes through that
 * one key.
 */
package com.zalvirio.locate.notice;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * 사용자가 닫은 공지 목록을 저장하고 관리하는 기능
 */
public class NoticeManager {
    
    private static final String PREFS_NAME = "notices_prefs";
    private static final String DISMISSED_NOTICES_KEY = "dismissed_notices";
    private static final String TAG = "NoticeManager";
    
    private final SharedPreferences prefs;
    
    public NoticeManager(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
    
    /** 공지를 (클라이언트측) 닫기상태로 표시 */
    public void dismissNotice(String noticeId) {
        // Adding an id that is already there leaves the set as it was, but the set is still
        // written back.
        Set<String> dismissedNotices = new HashSet<>(getDismissedNotices());
        dismissedNotices.add(noticeId);
        
        prefs.edit()
                .putStringSet(DISMISSED_NOTICES_KEY, dismissedNotices)
                .apply();
        
        Log.d(TAG, "Notice dismissed: " + noticeId);
    }
    
    /** 닫아놓았던 공지 id들을 받기*/
    public Set<String> getDismissedNotices() {
        Set<String> dismissedNotices = prefs.getStringSet(DISMISSED_NOTICES_KEY, new HashSet<>());
        // A copy is returned so callers can change it without touching the set SharedPreferences
        // holds internally.
        return dismissedNotices != null ? new HashSet<>(dismissedNotices) : new HashSet<>();
    }
    
    /** 현재 공지가 닫기된 상태인가를 판정함 */
    public boolean isNoticeDismissed(String noticeId) {
        return getDismissedNotices().contains(noticeId);
    }
    
    /*공지가 닫기된 기록들을 다 지움*/
    public void clearAllDismissals() {
        // Once the key is removed, later reads fall back to the empty default set.
        prefs.edit()
                .remove(DISMISSED_NOTICES_KEY)
                .apply();
        Log.d(TAG, "All dismissals cleared");
    }
    
    /*개별적으로 공지가 닫기된 기록을 지움*/
    public void removeDismissal(String noticeId) {
        Set<String> dismissedNotices = new HashSet<>(getDismissedNotices());
        boolean removed = dismissedNotices.remove(noticeId);
        
        // The set is written only when the id was present, so removing an unknown id writes
        // nothing.
        if (removed) {
            prefs.edit()
                    .putStringSet(DISMISSED_NOTICES_KEY, dismissedNotices)
                    .apply();
            Log.d(TAG, "Dismissal removed for notice: " + noticeId);
        }
    }
}
