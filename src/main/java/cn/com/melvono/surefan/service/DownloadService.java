package cn.com.melvono.surefan.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import cn.com.melvono.surefan.R;
import cn.com.melvono.surefan.SurefanDownloader;
import cn.com.melvono.surefan.bean.DownloaderBean;
import cn.com.melvono.surefan.bean.GuoType;
import cn.com.melvono.surefan.download.DownloadTask;
import cn.com.melvono.surefan.download.FtpTask;
import cn.com.melvono.surefan.provider.DownloaderProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DownloadService extends Service {
    public final static int DOWNLOAD_CHANGE = 0;
    
    /**
     * Callbacks keyed by task id; the receiver removes an entry when it handles that task's
     * broadcast, so a registered callback fires at most once.
     */
    private static Map<String, DownloadCallback> map = new HashMap<String, DownloadCallback>();
    
    /**
     * Static and synchronized because the watcher thread, the broadcast receiver and static
     * callers all touch it; readers iterate over a copy rather than over this list.
     */
    private static List<DownloadTask> downloadingList = Collections.synchronizedList(new ArrayList<DownloadTask>());
    
    private static int MAX_DOWNLOAD_NUM = 3;
    
    MediaPlayer player = null;
    
    /**
     * Returns a new ArrayList copy so callers can iterate while other threads add or remove tasks;
     * adding to or removing from the copy never changes the service's list.
     */
    public static List<DownloadTask> getDownloadingList() {
    List<DownloadTask> _list = new ArrayList<DownloadTask>();
    _list.addAll(downloadingList);
    return _list;
}
    
    /**
     * Linear search over a snapshot; fetch is reset to null after every miss, so a loop that ends
     * without a match returns null rather than the last element.
     */
    public static DownloadTask getDownloadTaskById(String _id){
        List<DownloadTask> list = getDownloadingList();
        DownloadTask fetch = null;
        for(Iterator<DownloadTask> iter = list.iterator();iter.hasNext();){
        fetch = iter.next();
        DownloaderBean fetchInfo = fetch.getFetchInfo();
        if(fetchInfo.getId().equals(_id)){
            break;
        }else{
            fetch = null;
        }
        }
        return fetch;
    }
    
    /**
     * Same search as getDownloadTaskById but by name; beans with a null name are skipped, and the
     * first task whose name matches wins.
     */
    public static DownloadTask getDownloadTaskByResName(String _resName){
        List<DownloadTask> list = getDownloadingList();
        DownloadTask fetch = null;
        for(Iterator<DownloadTask> iter = list.iterator();iter.hasNext();){
        fetch = iter.next();
        DownloaderBean fetchInfo = fetch.getFetchInfo();
        if(fetchInfo.getName() != null && fetchInfo.getName().equals(_resName)){
            break;
        }else{
            fetch = null;
        }
        }
        return fetch;
    }
    
    /**
     * When justAddToList is false the task is set to STATUS_PAUSE; when true it keeps its
     * constructor state. No duplicate-id check is made here, unlike onCreate.
     */
    public static void addDownloadTask(Context ctx, DownloaderBean downloaderBean, boolean justAddToList){    	
    	DownloadTask fetch= null;
    	if(downloaderBean.getUrl().startsWith("ftp://"))
    	{
    		fetch = new FtpTask(downloaderBean, ctx);
    	}
    	else
    	{
    		fetch = new DownloadTask(downloaderBean, ctx);
    	}
        if (!justAddToList) {
            fetch.setState(DownloadTask.STATUS_PAUSE);
        }
        downloadingList.add(fetch);        
    }
    
    /**
     * Acts only on tasks already in the list. A thread that was never started (state NEW) is just
     * marked READY for the watcher to start. A started Thread cannot be started again, so
     * otherwise a fresh task of the same kind is built from the same bean and context.
     */
    public static void startDownload(DownloadTask fetch){
        int i = downloadingList.indexOf(fetch);
        if(i >= 0){
            if(fetch.getState() == Thread.State.NEW){
                fetch.setState(DownloadTask.STATUS_READY);
            }else{
            	DownloadTask fetch2 = null;
            	if(fetch.getFetchInfo().getUrl().startsWith("ftp://"))
            	{
            		fetch2 = new FtpTask(fetch.getFetchInfo(), fetch.getCtx());            		          
            	}
            	else
            	{
            		fetch2 = new DownloadTask(fetch.getFetchInfo(), fetch.getCtx());
            	}               
                // Removing first and then inserting at the old index i puts the replacement at the
                // position of the task it replaces.
                downloadingList.remove(fetch);
                downloadingList.add(i, fetch2);
            }
        }
    }
    
    @Override
    public void onCreate() {
        List<DownloaderBean> list = DownloaderProvider.listAllDownloadingTask(getApplicationContext());
        
        for(DownloaderBean downloaderBean : list){  
        	// A task still listed from before the service was last destroyed is kept, not added again.
        	if(getDownloadTaskById(downloaderBean.getId()) != null){
        		continue;
        	}
        	DownloadTask fetch = null;        	
        	if(downloaderBean.getUrl().startsWith("ftp://"))
        	{        		
        		fetch = new FtpTask(downloaderBean, getApplicationContext());               		          
        	}
        	else
        	{
        		fetch = new DownloadTask(downloaderBean, getApplicationContext());
        	}
            // Restored tasks start paused, so the watcher ignores them until startDownload marks
            // them READY.
            fetch.setState(DownloadTask.STATUS_PAUSE);
            downloadingList.add(fetch);
        }        
        // The watcher runs until onDestroy clears startWatcher.
        new Thread(new DownloadListWatcher()).start();
        
        receiver = new DownloadCompleteReceiver();
        // Only broadcasters holding this permission can deliver status changes to the receiver;
        // the registration is undone in onDestroy.
        registerReceiver(receiver, new IntentFilter(DownloadTask.DOWNLOAD_STATUS_CHANGE), "cn.com.melvono.surefan.permission.DOWNLOAD_STATUS", null);
        
        super.onCreate();       
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    /**
     * Stops the task and deletes its temp file. An IOException from getTempFile is logged, and the
     * task is still removed from the list and from the provider.
     */
    public static void removeDownloadingFileFetch(DownloadTask fileFetch){
        fileFetch.stopDownload();
        DownloaderBean fetchInfo = fileFetch.getFetchInfo();
        try {
            File mainFile = fetchInfo.getTempFile();
            if(mainFile != null)
            mainFile.delete();
        } catch (IOException e) {
            e.printStackTrace();
        }
        downloadingList.remove(fileFetch);     
        DownloaderProvider.deleteDownloadTask(fileFetch.getCtx(), fetchInfo);        
    }
    /**
     * Volatile so the watcher thread sees onDestroy's write and leaves its loop within about one
     * sleep period.
     */
    private volatile boolean startWatcher = true;
    

    private BroadcastReceiver receiver = null;
    @Override
    public void onDestroy() {
        if(player != null){
            player.release();
            player = null;
        }
        startWatcher = false;
        unregisterReceiver(receiver);
        super.onDestroy();
    }  
    /**
     * 监视下载文件的线程
     */
    class DownloadListWatcher implements Runnable {        
        /**
         * Each pass copies the list and counts tasks whose final state lies strictly between 0 and
         * 50 as occupying a slot. It sorts the copy by priority, highest first, and starts ready,
         * never-started tasks until two slots are taken. Example: one task active and ready tasks
         * with priorities 5, 9 and 1 sort to 9, 5, 1; only the priority-9 task starts, which
         * brings the count to 2.
         */
        @Override
        public void run() {
            while (startWatcher) {                
                int downloadNum = 0;
                List<DownloadTask> tempDownloadingList = new ArrayList<DownloadTask>();
                tempDownloadingList.addAll(downloadingList);
                if (tempDownloadingList.size() > 0) {
                    for (DownloadTask fileFetch : tempDownloadingList) {
                        if (fileFetch.getFinalState() > 0 && fileFetch.getFinalState() < 50){
                            downloadNum++;
                        }
                    }
                    MAX_DOWNLOAD_NUM = 3;
                    Collections.sort(tempDownloadingList, new PriorityComparator());
                    Iterator<DownloadTask> itr = tempDownloadingList.iterator();
                    if(downloadNum < 2){
                    while (itr.hasNext()) {
                        DownloadTask  fetch= itr.next();
                        // Both checks are needed: NEW excludes threads already started, and READY
                        // excludes paused tasks; the count check stops starting tasks once the
                        // second slot is filled.
                        if(fetch.getState() == Thread.State.NEW && (fetch.getFinalState() == DownloadTask.STATUS_READY) && downloadNum < 2){
                            fetch.start(); //如果是新的fileFetch就开始下载 
                            downloadNum++;
                        }
                    }
                    }
                }
                try {
                    // A task made ready waits up to this two-second interval before being started.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    private class DownloadCompleteReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(DownloadTask.DOWNLOAD_STATUS_CHANGE)){
                // A missing FETCH_STATUS extra defaults to 0.
                String fetchId = intent.getStringExtra("FETCH_ID");
                int status = intent.getIntExtra("FETCH_STATUS", 0);
                
                // This local snapshot hides the static field, which is why the real list is named
                // explicitly as DownloadService.downloadingList when the task is removed.
                List<DownloadTask> downloadingList = getDownloadingList();
                DownloaderBean fetchInfo = null;
                DownloadTask fetch = null;
                for(Iterator<DownloadTask> iter = downloadingList.iterator();iter.hasNext();){
                    fetch = iter.next();
                    fetchInfo = fetch.getFetchInfo();
                    // A task matches only when its id equals the broadcast id and the broadcast
                    // status is STATUS_SUCCESS; any other status leaves fetchInfo null, and the
                    // method returns.
                    if(fetchInfo.getId().equals(fetchId) && status == DownloadTask.STATUS_SUCCESS){
                        break;
                    }else{
                        fetchInfo = null;
                    }
                }
                if(fetchInfo == null){
                    return;
                }
                if(status == DownloadTask.STATUS_SUCCESS){
                    // The task leaves the list before the rename is tried, so it is dropped even
                    // if notifyDownloadFinish returns early.
                    DownloadService.downloadingList.remove(fetch);
                    DownloadCallback callBack = map.remove(fetchInfo.getId());
                    notifyDownloadFinish(fetchInfo);
                    if(callBack != null)
                        callBack.onDownloadFinish(fetchInfo.getId(), new File(fetchInfo.getPath() + "/" + fetchInfo.getName()));
                }else{
                        DownloadCallback callBack = map.remove(fetchInfo.getId());
                        callBack.onDownloadFail(fetchInfo.getId());
                }
                
            }
        }
    }
    /**
     * Creates the target directory if needed and renames the temp file to path/name. If the rename
     * fails or throws, it returns without touching the provider or posting anything. On success it
     * sets state 2, records the finish time, saves the bean through the provider, and posts an
     * auto-cancelling notification whose tap opens SurefanDownloader. For audio it also asks the
     * media scanner to index the file.
     */
    public void notifyDownloadFinish(DownloaderBean fetchInfo){
        Context ctx = getApplicationContext();
        
        File finishFile = new File(fetchInfo.getPath()+ "/" + fetchInfo.getName());
        try {
            File root = new File(fetchInfo.getPath());
            if(!root.exists()){
                root.mkdirs();
            }
            if(!fetchInfo.getTempFile().renameTo(finishFile)){
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        
        fetchInfo.setState(2);
        fetchInfo.setFinishTime(System.currentTimeMillis());
        DownloaderProvider.updateDownloadTask(ctx, fetchInfo,true);
        
        NotificationManager mNM = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        
        
        
        String fileName = fetchInfo.getName();
        
        final String info = fileName + ctx.getString(R.string.finish_download);
        
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, new Intent(ctx, SurefanDownloader.class), 0);

        Notification notification = new Notification.Builder(ctx).setSmallIcon(R.drawable.download_finish).setTicker(info)
                .setWhen(System.currentTimeMillis()).setContentTitle(ctx.getString(R.string.lasted_download))
                .setContentText(info).setContentIntent(contentIntent).build();

        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.vibrate = new long[]{200l};
        
        // Reusing R.string.app_name as the notification id makes each finish notification replace
        // the previous one.
        mNM.notify(R.string.app_name, notification);         
        
        //通知媒体更新
        if(fetchInfo.getType() ==  GuoType.AUDIO.ordinal()){
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(finishFile));
            sendBroadcast(intent);
        }
    }
    /**
     * 文件下载回调接口
     */
    public interface DownloadCallback {
        void onDownloadStart(String resId);
        void onDownloadFail(String resId);
        void onDownloadFinish(String resId, File file);
    }
    
    /**
     * Sorts higher priority first: for priorities 9 and 5, compare returns 5 - 9 = -4, so the
     * priority-9 task comes first.
     */
    public class PriorityComparator implements Comparator<DownloadTask> {        
        @Override
        public int compare(DownloadTask object1, DownloadTask object2) {
            DownloaderBean fetchInfo1 =  object1.getFetchInfo();
            DownloaderBean fetchInfo2 = object2.getFetchInfo();
            return fetchInfo2.getPriority() - fetchInfo1.getPriority();
        }        
    }
}
