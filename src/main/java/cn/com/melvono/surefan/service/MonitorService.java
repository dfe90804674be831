/*
 * Polls clipboard text every 1.5 seconds on a background thread. When the text changes to an http
 * URL whose MIME type is known and does not contain "text", it opens AddTaskActivity with that URL
 * and type. The MIME type comes from the extension after the last dot, or else from the
 * Content-Type of a network request. Text already on the clipboard at creation becomes the
 * baseline, so it never triggers. onDestroy clears the volatile flag, which ends the loop.
 */
package cn.com.melvono.surefan.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.text.ClipboardManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import cn.com.melvono.surefan.activity.AddTaskActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class MonitorService extends Service {
    private volatile boolean startWatcher = true;
    
    /**
     * Last clipboard text seen; after onCreate sets the baseline, only the watcher thread writes
     * it.
     */
    private String lastStr = "";
    @Override
    public void onCreate() {
        super.onCreate();
        ClipboardManager cmb = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
        CharSequence text = cmb.getText();
        lastStr = text != null ? text.toString() : "";
        new Thread(new ClipboardWatcher()).start();       
    }

    @Override
    public IBinder onBind(Intent intent) {
        
        return null;
    }


    @Override
    public void onDestroy() {
        startWatcher = false;
        super.onDestroy();
    }

    /**
     * 监视剪贴板的线程
     */
    class ClipboardWatcher implements Runnable {        
        @Override
        public void run() {
            while (startWatcher) {
                ClipboardManager cmb = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                CharSequence text = cmb.getText();
                // Null clipboard text is skipped, and lastStr keeps its previous value.
                String currText = text != null ? text.toString() : null;
                if(currText != null){
                    if(!currText.equals(lastStr)){//如果不相同
                        if(URLUtil.isHttpUrl(currText)){
                            String mimetype = null;
                            int idx = currText.lastIndexOf(".");
                            if(idx > 0){
                                String ext = currText.substring(idx + 1);
                                MimeTypeMap mime = MimeTypeMap.getSingleton();
                                mimetype = mime.getMimeTypeFromExtension(ext);
                            }                        
                            if(mimetype == null){
                                    try {
                                        URL url = new URL(currText);
                                        URLConnection conn = url.openConnection();
                                        // getContentType performs the request. If it fails, the
                                        // exception is logged, mimetype stays null, and nothing is
                                        // opened for this text.
                                        conn.setConnectTimeout(2000);
                                        mimetype = conn.getContentType();
                                        ((HttpURLConnection) conn).disconnect();                                        
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                            }
                            // Any type containing "text", such as text/html or text/plain, is
                            // skipped, so ordinary web pages do not open the add-task screen.
                            if(mimetype != null && !mimetype.contains("text")) {// 文本类型不返回
                                Intent intent = new Intent(getApplicationContext(), AddTaskActivity.class);
                                intent.setDataAndType(Uri.parse(currText), mimetype);                                
                                // NEW_TASK is needed because the activity is started from a
                                // Service context rather than from an activity.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        }
                        // The text is recorded whether or not a screen opened, so the same text is
                        // not checked or fetched again on every poll.
                        lastStr = currText;
                    }                    
                }
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
   
}
