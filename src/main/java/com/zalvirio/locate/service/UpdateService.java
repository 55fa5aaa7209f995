/*
 * Fetches version info from an HTTP endpoint and compares its version code with the installed one.
 * When the server's code is higher, it stores the server's checksum, tells the listener, and posts
 * a notification if the app is not in the foreground. downloadAndInstallUpdate then queues the APK
 * in DownloadManager. A broadcast receiver waits for the download whose id matches downloadId,
 * checks its SHA-256 hash against the stored checksum and opens the system installer. The download
 * id field and the "last_server_checksum" preference carry state between these steps, so the check
 * must run before a download for the hash to be compared.
 */
package com.zalvirio.locate.service;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.zalvirio.locate.R;
import com.zalvirio.locate.model.AppVersion;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class UpdateService {
    
    private static final String TAG = "UpdateService";
    // 서버에서 업데이트 정보를 가져오는 URL (시스템 속성 locate.updateUrl 로 바꿀 수 있음)
    private static final String UPDATE_CHECK_URL = System.getProperty("locate.updateUrl", "https://updates.example/api/version"); // 서버 엔드포인트
    /**
     * The check writes "last_server_checksum" to this preferences file, and installApkFromUri
     * reads it back.
     */
    private static final String PREFS_NAME = "update_prefs";
    /**
     * CHANNEL_ID carries the download and install notifications (ids 1 and 2), and
     * NOTIF_CHANNEL_ID_BG carries the update-available notice (id 1001).
     */
    private static final String CHANNEL_ID = "update_channel";
    private static final String NOTIF_CHANNEL_ID_BG = "update_channel_bg";
    
    private Context context;
    private OkHttpClient httpClient;
    private DownloadManager downloadManager;
    private NotificationManager notificationManager;
    /**
     * Holds the id returned by DownloadManager.enqueue, which the receiver and installApk match
     * against; each new download overwrites it.
     */
    private long downloadId;
    
    /**
     * OkHttp runs enqueue callbacks on its own worker threads, so these methods are not called on
     * the main thread.
     */
    public interface UpdateCheckListener {
        void onUpdateAvailable(AppVersion appVersion);
        void onNoUpdateAvailable();
        void onError(String error);
    }
    
    public UpdateService(Context context) {
        this.context = context;
            // OkHttp 로깅 인터셉터
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor(message -> Log.d(TAG, "OkHttp: " + message));
            // BASIC level logs the request line and the response code and size, but not headers or
            // bodies.
            logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
            // A server that accepts the connection but stalls reaches onFailure after the 7-second
            // read timeout.
            this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS) // 연결 타임아웃
                .readTimeout(7, TimeUnit.SECONDS)    // 응답 대기 시간
                .writeTimeout(5, TimeUnit.SECONDS)
                .addInterceptor(logging)
                .build();
        this.downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        // Android keeps the settings of a channel that already exists, so creating both channels
        // on every construction does no harm.
        createNotificationChannel();
        createBackgroundNotificationChannel();
    }
    
    private void createNotificationChannel() {
        // Channels exist only from API 26, and on older versions NotificationCompat ignores the
        // channel id.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "앱 업데이트",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setDescription("앱 업데이트 알림");
            notificationManager.createNotificationChannel(channel);
        }
    }
    
    private void createBackgroundNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIF_CHANNEL_ID_BG,
                    "업데이트 알림 (백그라운드)",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setDescription("백그라운드에서 업데이트 가능 알림");
            notificationManager.createNotificationChannel(channel);
        }
    }
    
    /**
     * Returns at once, and the outcome arrives later through the listener; a null listener is
     * allowed and each callback checks for it.
     */
    public void checkForUpdates(UpdateCheckListener listener) {
        Log.d(TAG, "checkForUpdates: requesting update info from " + UPDATE_CHECK_URL);
        // 체크 시작 토스트 표시
        try {
            // Showing a toast can throw on a thread without a Looper, so the failure is logged and
            // the check still goes ahead.
            android.widget.Toast.makeText(context, "업데이트 체크 시작", android.widget.Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "토스트 표시 실패: " + e.getMessage(), e);
        }

        Request request = new Request.Builder()
                .url(UPDATE_CHECK_URL)
                .build();
                
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "업데이트 확인 실패: " + e.getMessage(), e);
                if (listener != null) {
                    listener.onError("업데이트 확인에 실패했습니다: " + e.getMessage());
                }
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d(TAG, "update check response code: " + response.code());
                try {
                    // string() consumes the body and can be read only once, so the same string
                    // serves both the log line and parsing.
                    String body = response.body() != null ? response.body().string() : null;
                    Log.d(TAG, "update check response body: " + (body != null ? body : "<empty>") );
                    // Non-2xx codes and missing or empty bodies all go to onError; for example, a
                    // 404 with body "not found" becomes "서버 응답 오류: 404 - not found".
                    if (!response.isSuccessful() || body == null || body.length() == 0) {
                        String errMsg = "서버 응답 오류: " + response.code();
                        Log.w(TAG, errMsg);
                        if (listener != null) listener.onError(errMsg + (body != null ? " - " + body : ""));
                        return;
                    }

                    Gson gson = new Gson();
                    AppVersion appVersion;
                    try {
                        // Gson returns null for a whitespace-only body, and a null result falls
                        // through to onNoUpdateAvailable below.
                        appVersion = gson.fromJson(body, AppVersion.class);
                    } catch (Exception jsonEx) {
                        Log.e(TAG, "JSON 파싱 실패: " + jsonEx.getMessage(), jsonEx);
                        if (listener != null) listener.onError("버전 정보 파싱 실패: " + jsonEx.getMessage());
                        return;
                    }

                    // The lookup returns 0 when the package can't be found, so then any positive
                    // server code counts as newer.
                    int currentVersionCode = getCurrentVersionCode();
                    Log.d(TAG, "currentVersionCode=" + currentVersionCode + ", serverVersionCode=" + (appVersion != null ? appVersion.getVersionCode() : "null"));

                    // The comparison is strict: with 12 installed, a server code of 13 reports an
                    // update, while 12 reports none.
                    if (appVersion != null && appVersion.getVersionCode() > currentVersionCode) {
                        // 서버가 제공한 checksum을 로컬에 저장하여 다운로드 후 무결성 검증에 사용
                            try {
                            // The stored value is replaced or removed on each newer-version
                            // result, so it always reflects the last update offered; when it is
                            // removed, installApkFromUri skips the hash comparison.
                            if (appVersion.getChecksum() != null) {
                                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                                    .putString("last_server_checksum", appVersion.getChecksum())
                                    .apply();
                            } else {
                                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                                    .remove("last_server_checksum")
                                    .apply();
                            }
                        } catch (Exception e) {
                            Log.w(TAG, "체크섬 저장 실패: " + e.getMessage());
                        }

                        // The listener is told first; the background notification is posted only
                        // when isAppInForeground returns false.
                        if (listener != null) listener.onUpdateAvailable(appVersion);
                        // 백그라운드 알림 (앱이 포어그라운드가 아니면 사용자에게 알림)
                        if (!isAppInForeground()) {
                            showBackgroundUpdateNotification(appVersion);
                        }
                    } else {
                        if (listener != null) listener.onNoUpdateAvailable();
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "onResponse 처리 중 예외: " + ex.getMessage(), ex);
                    if (listener != null) listener.onError("응답 처리 중 오류: " + ex.getMessage());
                }
            }
        });
    }
    
    private int getCurrentVersionCode() {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "버전 정보를 가져올 수 없습니다", e);
            return 0;
        }
    }
    
    /**
     * On API 26 and above, without install permission, it opens the settings screen and returns
     * without downloading, so the caller must call again after the user grants it.
     */
    public void downloadAndInstallUpdate(AppVersion appVersion) {
        // Android 8.0+ 에서 설치 권한 확인
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (!context.getPackageManager().canRequestPackageInstalls()) {
                requestInstallPermission();
                return;
            }
        }
        
        downloadUpdate(appVersion);
    }
    
    private void requestInstallPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            // The "package:" URI opens this app's own entry in the unknown-sources settings.
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            // NEW_TASK is needed because the context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            
            android.widget.Toast.makeText(context, 
                "앱 설치 권한을 허용해주세요", 
                android.widget.Toast.LENGTH_LONG).show();
        }
    }
    
    private void downloadUpdate(AppVersion appVersion) {
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The name comes from the version string; for example, version "1.4.2" gives
        // "locate_update_v1.4.2.apk" in the public Downloads folder.
        String apkFileName = "locate_update_v" + appVersion.getVersion() + ".apk";
        
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(appVersion.getDownloadUrl()));
        request.setTitle("Locate 앱 업데이트");
        request.setDescription("버전 " + appVersion.getVersion() + " 다운로드 중...");
        // The system download notification stays visible during the download and after it
        // completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkFileName);
        request.setMimeType("application/vnd.android.package-archive");
        
        // enqueue returns at once, and the id is saved so the completion broadcast can be matched.
        downloadId = downloadManager.enqueue(request);
        
        // 다운로드 완료 브로드캐스트 리시버 등록
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // A receiver is registered for each download and unregistered only when the matching id
        // completes.
        context.registerReceiver(downloadCompleteReceiver, filter);
        
        // 알림 표시
        showDownloadNotification();
    }
    
    private void showDownloadNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_download)
                .setContentTitle("앱 업데이트 다운로드")
                .setContentText("업데이트를 다운로드하고 있습니다...")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOngoing(true);
        
        // Id 1 is shared: it is cancelled on a failed download and replaced by the install
        // notification, and setOngoing keeps the user from swiping it away.
        notificationManager.notify(1, builder.build());
    }
    
    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields -1, which does not match a real download id, so the broadcast
            // is ignored.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (id == downloadId) {
                // 다운로드 완료, 설치 시작
                installApk();
                // Unregistering after the install attempt stops later download broadcasts from
                // reaching this receiver.
                context.unregisterReceiver(this);
            }
        }
    };
    
    private void installApk() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        
        // When the query returns no row, nothing is installed and the cursor is only closed.
        if (cursor.moveToFirst()) {
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            // Any status other than successful cancels the ongoing notification 1 and shows a
            // failure toast.
            if (DownloadManager.STATUS_SUCCESSFUL == status) {
                Uri uri = Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
                installApkFromUri(uri);
            } else {
                notificationManager.cancel(1);
                android.widget.Toast.makeText(context, "다운로드에 실패했습니다", 
                    android.widget.Toast.LENGTH_SHORT).show();
            }
        }
        cursor.close();
    }
    
    private void installApkFromUri(Uri uri) {
        try {
            // 설치 전 체크섬을 검사하여 무결성 확보
            try {
                String expected = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("last_server_checksum", null);
                // The hash is compared only when a non-empty checksum was stored by the last
                // check; otherwise the code goes straight to the installer.
                if (expected != null && expected.length() > 0) {
                    Log.d(TAG, "검증: expected checksum found, verifying downloaded APK");
                    // 콘텐츠 리졸버로 APK 데이터를 읽어 해시 계산
                    java.io.InputStream is = context.getContentResolver().openInputStream(uri);
                    if (is != null) {
                        MessageDigest dig = MessageDigest.getInstance("SHA-256");
                        // The file is read in 8 KB chunks, so the whole APK is never held in
                        // memory.
                        byte[] buf = new byte[8192];
                        int len;
                        while ((len = is.read(buf)) != -1) dig.update(buf, 0, len);
                        is.close();
                        byte[] hash = dig.digest();
                        StringBuilder sb = new StringBuilder();
                        // Each byte becomes two lowercase hex digits, giving 64 characters for
                        // SHA-256; the comparison ignores case, so an uppercase server checksum
                        // still matches.
                        for (byte b : hash) sb.append(String.format("%02x", b));
                        String actual = sb.toString();
                        Log.d(TAG, "APK checksum: actual=" + actual + ", expected=" + expected);
                        if (!actual.equalsIgnoreCase(expected)) {
                            Log.e(TAG, "APK checksum mismatch - aborting install");
                            android.widget.Toast.makeText(context, "다운로드한 APK의 무결성 검증에 실패했습니다.", android.widget.Toast.LENGTH_LONG).show();
                            return;
                        }
                    } else {
                        Log.e(TAG, "APK could not be opened for checksum verification - aborting install");
                        android.widget.Toast.makeText(context, "다운로드한 APK의 무결성 검증에 실패했습니다.", android.widget.Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            } catch (Exception e) {
                // Any error while opening, reading or hashing counts as a failed check and stops
                // the install.
                Log.e(TAG, "체크섬 검증 중 오류: " + e.getMessage());
                android.widget.Toast.makeText(context, "다운로드한 APK의 무결성 검증에 실패했습니다.", android.widget.Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The read grant lets the installer open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            
            // The path of the downloaded file's URI is wrapped into a content URI under the
            // authority packageName + ".fileprovider", which must match a provider declared for
            // the app.
            File apkFile = new File(uri.getPath());
            Uri apkUri = FileProvider.getUriForFile(context, 
                    context.getPackageName() + ".fileprovider", apkFile);
            
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // After the installer is launched, the same intent also backs a notification so the
            // user can reopen the installer later.
            context.startActivity(intent);
            
            // 설치 안내 알림
            showInstallNotification(intent);
            
        } catch (Exception e) {
            Log.e(TAG, "APK 설치 실패", e);
            android.widget.Toast.makeText(context, "설치에 실패했습니다: " + e.getMessage(), 
                android.widget.Toast.LENGTH_LONG).show();
        }
    }
    
    private void showInstallNotification(Intent installIntent) {
        // Swaps the ongoing download notification 1 for a tappable one with id 2, which
        // auto-cancel removes on tap.
        notificationManager.cancel(1); // 다운로드 알림 제거
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_install)
                .setContentTitle("업데이트 다운로드 완료")
                .setContentText("탭하여 설치를 완료하세요")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(android.app.PendingIntent.getActivity(context, 0, installIntent, android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true);
        
        notificationManager.notify(2, builder.build());
    }
    
    /** 앱이 포그라운드 상태인지 확인 */
    private boolean isAppInForeground() {
        // Returns true only when a running process that lists this package has
        // IMPORTANCE_FOREGROUND; a missing ActivityManager counts as foreground, while a null
        // process list or an exception counts as background.
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return true;
            List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
            if (list == null) return false;
            String pkg = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo info : list) {
                if (info.pkgList != null) {
                    for (String p : info.pkgList) {
                        if (pkg.equals(p) && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "포그라운드 체크 실패: " + e.getMessage());
        }
        return false;
    }
    
    private void showBackgroundUpdateNotification(AppVersion appVersion) {
        try {
            // 탭하면 다운로드 URL로 이동
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appVersion.getDownloadUrl()));
            // A tap opens the download URL in whatever app handles it; with request code 0 and
            // FLAG_UPDATE_CURRENT, repeated notices reuse one PendingIntent carrying the latest
            // URL.
            android.app.PendingIntent pending = android.app.PendingIntent.getActivity(context, 0, intent, android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIF_CHANNEL_ID_BG)
                    .setSmallIcon(R.drawable.ic_download)
                    .setContentTitle("Locate 업데이트 이용 가능")
                    .setContentText("버전 " + appVersion.getVersion() + "이(가) 사용 가능합니다. 탭하여 다운로드")
                    .setContentIntent(pending)
                    .setAutoCancel(true);

            // The fixed id 1001 means a newer update notice replaces the older one.
            notificationManager.notify(1001, builder.build());
        } catch (Exception e) {
            Log.w(TAG, "백그라운드 알림 표시 실패: " + e.getMessage());
        }
    }
}
