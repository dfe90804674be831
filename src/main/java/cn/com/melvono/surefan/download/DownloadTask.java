/*
 * Downloads one HTTP resource on a background thread and resumes from the byte count already
 * finished by sending a Range header and writing into the task's temp file through FileWriter. The
 * run method retries after connect failures and read errors within a connection budget held in a
 * field that run does not reset, and it saves progress through DownloaderProvider after every
 * chunk. Its end state, one of the STATUS_ codes, is stored on the bean as a localized result
 * string and broadcast with the task id. stopDownload ends the loops by setting a volatile flag
 * that run checks between reads.
 */
package cn.com.melvono.surefan.download;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.os.StatFs;

import cn.com.melvono.surefan.R;
import cn.com.melvono.surefan.bean.DownloaderBean;
import cn.com.melvono.surefan.provider.DownloaderProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends Thread {
    /**
     * 广播，下载状态变化.
     */
    public static final String DOWNLOAD_STATUS_CHANGE = "cn.com.melvono.surefan.DOWNLOAD_STATUS_CHANGE";
    /**
     * Connect and read timeout in milliseconds: 300000 is five minutes.
     */
    public static final int CONNECTION_TIMEOUT = 300000;
    /**
     * Upper bound on connection attempts, counted in connectionTimes; this covers the first
     * connect and every retry.
     */
    public static final int CONNECTION_TIMES = 60;
    /**
     * Read buffer size, 5120 bytes, so progress is saved after each read of up to that many bytes.
     */
    protected static final int DOWNLOAD_BYTES = 1024 * 5;

    /**
     * Codes 0 to 5 are progress states; codes above 50 are end states.
     */
    public static final int STATUS_READY = 0;
    public static final int STATUS_START = 1;
    public static final int STATUS_CONNECT = 2;
    public static final int STATUS_DOWNLOAD = 3;
    public static final int STATUS_RECONNECT = 4;
    public static final int STATUS_SUCCESS = 5;
    public static final int STATUS_PAUSE = 51;
    public static final int STATUS_TIMEOUT = 52;
    public static final int STATUS_RECONNECT_FAIL = 53;
    public static final int STATUS_NO_SPACE = 54;
    public static final int STATUS_UNKNOWN_ERROR = 55;
    public static final int STATUS_STOP = 56;
    public static final int STATUS_LENGTH_ERROR = 57;
    public static final int STATUS_FILE_ERROR = 58;
    public static final int STATUS_GET_ERROR = 59;

    /**
     * Any status above 50 counts, so STATUS_PAUSE (51) and STATUS_STOP (56) are reported as errors
     * too, as are codes 60 to 63.
     */
    public static boolean isErrorStatus(int status) {
        return status > 50;
    }

    /**
     * Maps a status code to its string resource id; codes 60 to 63 have no constant here and map
     * to the ftp_ strings, and any unknown code falls back to the ready text.
     */
    public static int getStatusTip(int status) {
        int tip = R.string.download_status_ready;
        switch (status) {
            case STATUS_READY:
                tip = R.string.download_status_ready;
                break;
            case STATUS_START:
                tip = R.string.download_status_start;
                break;
            case STATUS_CONNECT:
                tip = R.string.download_status_connect;
                break;
            case STATUS_DOWNLOAD:
                tip = R.string.download_status_download;
                break;
            case STATUS_RECONNECT:
                tip = R.string.download_status_reconnect;
                break;
            case STATUS_SUCCESS:
                tip = R.string.download_status_success;
                break;
            case STATUS_PAUSE:
                tip = R.string.download_status_pause;
                break;
            case STATUS_TIMEOUT:
                tip = R.string.download_status_timeout;
                break;
            case STATUS_RECONNECT_FAIL:
                tip = R.string.download_status_reconnect_fail;
                break;
            case STATUS_NO_SPACE:
                tip = R.string.download_status_no_space;
                break;
            case STATUS_UNKNOWN_ERROR:
                tip = R.string.download_status_unknown_error;
                break;
            case STATUS_STOP:
                tip = R.string.download_status_bestop;
                break;
            case STATUS_LENGTH_ERROR:
                tip = R.string.download_status_length_error;
                break;
            case STATUS_FILE_ERROR:
                tip = R.string.download_status_file_error;
                break;
            case STATUS_GET_ERROR:
                tip = R.string.download_status_get_error;
                break;
            case 60:
                tip = R.string.ftp_server_refuse;
                break;
            case 61:
                tip = R.string.ftp_connect_fail;
                break;
            case 62:
                tip = R.string.ftp_login_fail;
                break;
            case 63:
                tip = R.string.ftp_get_error;
                break;
            default:
                tip = R.string.download_status_ready;
        }
        return tip;
    }

    /**
     * Download record shared with the provider: url, auth, total length, finished bytes and a
     * state flag. run changes it and saves it through DownloaderProvider.updateDownloadTask.
     */
    protected DownloaderBean fetchInfo;
    protected Context ctx = null;
    protected int connectionTimes = 0;
    /**
     * Last state reached; it is written by the download thread, by setState and by stopDownload,
     * and it is read by isRun and getFinalState.
     */
    protected int finalState = STATUS_READY;
    protected FileWriter fileAccess = null;
    /**
     * Starts true, so before run begins isRun reports running only for STATUS_READY; run clears
     * the flag and its finally block sets it again.
     */
    protected volatile boolean stopFlag = true;

    /**
     * Captured when run starts; compared with the bean's later finish count, they give the bytes
     * fetched and time spent in this run.
     */
    protected long startTime;
    protected long startLength;

    public DownloadTask(DownloaderBean info, Context context) {
        this(info, context, STATUS_READY);
    }

    /**
     * Lets a caller create the task in a chosen state, such as STATUS_STOP, which isRun reports as
     * not running.
     */
    public DownloadTask(DownloaderBean info, Context context, int finalState) {
        ctx = context;
        fetchInfo = info;
        this.finalState = finalState;
    }

    public void setState(int state) {
        this.finalState = state;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getStartLength() {
        return startLength;
    }

    public void run() {
        startTime = System.currentTimeMillis();
        startLength = fetchInfo.getFinish();
        // Cleared before the loops; from here on, a stopDownload call ends the inner or outer loop
        // at its next check.
        stopFlag = false;
        finalState = STATUS_START;
        String urlStr = fetchInfo.getUrl();
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        InputStream input = null;
        HttpURLConnection httpConnection = null;
        byte[] buffer = new byte[DOWNLOAD_BYTES];
        int readedLength = 0;
        try {
            // Each pass opens a fresh connection; a new pass follows a connect failure, a read
            // error, or a length mismatch that reset progress.
            while (!stopFlag) {
                // For example, with 60 attempts already used, the next pass ends with
                // STATUS_RECONNECT_FAIL without connecting.
                if (connectionTimes >= CONNECTION_TIMES) {
                    finalState = STATUS_RECONNECT_FAIL;
                    return;
                }
                connectionTimes++;
                URL url = new URL(urlStr);
                httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.setConnectTimeout(CONNECTION_TIMEOUT);
                httpConnection.setReadTimeout(CONNECTION_TIMEOUT);
                // 开始位置
                String prop = "bytes=" + fetchInfo.getFinish() + "-";
                // Requests the rest of the file; for example, with 2048 bytes finished the header
                // value is bytes=2048-.
                httpConnection.setRequestProperty("RANGE", prop);
                if (fetchInfo.getAuth() != null
                        && !"".equals(fetchInfo.getAuth())) {
                    // The bean's auth value is sent unchanged after the basic prefix.
                    httpConnection.setRequestProperty("Authorization", "basic "
                            + fetchInfo.getAuth());
                }
                finalState = STATUS_CONNECT;
                try {
                    httpConnection.connect();
                    // Any HTTP status of 400 or more ends the task at once with STATUS_GET_ERROR
                    // and is not retried.
                    if (httpConnection.getResponseCode() >= 400) {
                        finalState = STATUS_GET_ERROR;
                        return;
                    } else {
                        input = httpConnection.getInputStream();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure to connect or to open the stream is treated as a timeout and
                    // retried on the next pass, which uses one more attempt.
                    finalState = STATUS_TIMEOUT;
                    continue;
                }
                try {
                    // State 0 means the total is not known yet: the first response's
                    // Content-Length becomes the total, and state 1 marks it as set.
                    if (fetchInfo.getState() == 0) {
                        fetchInfo.setLength(httpConnection.getContentLength());
                        fetchInfo.setState(1);
                        DownloaderProvider.updateDownloadTask(ctx, fetchInfo,
                                true);
                    } else {
                        // On resume, the body length must equal the total minus the finished
                        // bytes; for example, a total of 10000 with 4000 finished expects 6000. A
                        // server that ignores Range and sends 10000 gives 14000, so progress
                        // resets to 0 and the next pass starts the file over.
                        if (httpConnection.getContentLength()
                                + fetchInfo.getFinish() != fetchInfo.getLength()) {
                            fetchInfo.setFinish(0);
                            fetchInfo.setState(0);
                            DownloaderProvider.updateDownloadTask(ctx, fetchInfo,
                                    true);
                            input.close();
                            httpConnection.disconnect();
                            continue;
                        }
                    }
                } catch (Exception e) {
                    // Any failure while checking or saving the length info ends the task with
                    // STATUS_FILE_ERROR.
                    finalState = STATUS_FILE_ERROR;
                    return;
                }
                // Opens the temp file positioned at the finished offset, matching the Range start,
                // so new bytes land right after those already saved.
                fileAccess = new FileWriter(fetchInfo.getTempFile()
                        .getAbsolutePath(), fetchInfo.getFinish());
                while (!stopFlag) {
                    finalState = STATUS_DOWNLOAD;
                    try {
                        readedLength = input.read(buffer, 0, DOWNLOAD_BYTES);
                        // read returns -1 at end of stream; that counts as success only when the
                        // finished bytes equal the total, and otherwise the body ended early.
                        if (readedLength <= 0) {
                            if (fetchInfo.getLength() == fetchInfo.getFinish()) {
                                finalState = STATUS_SUCCESS;
                                return;
                            }
                            finalState = STATUS_LENGTH_ERROR;
                            return;
                        }
                        // Free space is checked only for this chunk, not for the rest of the file.
                        if (!hasEnoughSpace(readedLength)) {
                            finalState = STATUS_NO_SPACE;
                            return;
                        }
                        int writeLen = fileAccess.write(buffer, 0, readedLength);
                        // FileWriter.write returns -1 when the write threw.
                        if (writeLen < 0) {
                            finalState = STATUS_FILE_ERROR;
                            return;
                        }
                        // Progress is saved after every chunk, so a later run resumes from the
                        // last written byte.
                        fetchInfo.setFinish(fetchInfo.getFinish() + writeLen);
                        DownloaderProvider.updateDownloadTask(ctx, fetchInfo,
                                true);
                        // Having more bytes than the known total ends the download with
                        // STATUS_LENGTH_ERROR.
                        if (fetchInfo.getLength() < fetchInfo.getFinish()) {
                            finalState = STATUS_LENGTH_ERROR;
                            return;
                        }
                        try {
                            // The 20 ms pause after each 5120-byte chunk holds the rate to at most
                            // about 256000 bytes per second.
                            Thread.sleep(20);
                        } catch (Exception e) {
                        }
                    } catch (IOException ex) {
                        // A read error closes this connection and waits 10 seconds; break then
                        // returns to the outer loop, which reconnects from the saved offset unless
                        // a stop was requested.
                        fileAccess.close();
                        try {
                            input.close();
                            httpConnection.disconnect();
                            Thread.sleep(10000);
                            break;
                        } catch (Exception e1) {
                            break;
                        }
                    }
                }
            }
            // Reached only once stopFlag ends the outer loop, so the task ends paused.
            finalState = STATUS_PAUSE;
            return;
        } catch (Exception ex) {
            // Other exceptions, such as a malformed URL or a failure opening the temp file, end
            // the task with STATUS_UNKNOWN_ERROR.
            finalState = STATUS_UNKNOWN_ERROR;
            ex.printStackTrace();
            return;
        } finally {
            // Runs on every exit path: it releases the file and connection, saves the result text
            // for finalState, and broadcasts the final status with the task id.
            stopFlag = true;
            if (fileAccess != null) {
                fileAccess.close();
            }
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e2) {
                }
            }
            if (httpConnection != null) {
                try {
                    httpConnection.disconnect();
                } catch (Exception e2) {
                }
            }
            fetchInfo.setResult(ctx.getString(getStatusTip(finalState)));
            DownloaderProvider.updateDownloadTask(ctx, fetchInfo, true);
            // 发送广播
            Intent intent = new Intent(DOWNLOAD_STATUS_CHANGE);
            intent.putExtra("FETCH_ID", fetchInfo.getId());
            intent.putExtra("FETCH_STATUS", finalState);
            ctx.sendBroadcast(intent);
        }
    }

    /**
     * Only sets the flag and broadcasts a pause; a read that is already blocked runs until it
     * returns, and run's finally block then broadcasts again with the state it ended in.
     */
    public void stopDownload() {
        stopFlag = true;
        finalState = STATUS_PAUSE;
        Intent intent = new Intent(DOWNLOAD_STATUS_CHANGE);
        intent.putExtra("FETCH_ID", fetchInfo.getId());
        intent.putExtra("FETCH_STATUS", STATUS_PAUSE);
        ctx.sendBroadcast(intent);
    }

    /**
     * STATUS_READY counts as running, so a task that has not started is treated as active;
     * STATUS_STOP counts as not running, and any other state follows the flag.
     */
    public boolean isRun() {
        if (finalState == STATUS_READY) {
            return true;
        } else if (finalState == STATUS_STOP) {
            return false;
        } else {
            return !stopFlag;
        }
    }

    public DownloaderBean getFetchInfo() {
        return fetchInfo;
    }

    public Context getCtx() {
        return ctx;
    }

    public int getFinalState() {
        return finalState;
    }

    /**
     * Free space is the block size times the available blocks; for example, 4096 * 10 = 40960
     * bytes, enough for a 5120-byte chunk because the test is strictly greater.
     */
    public static boolean hasEnoughSpace(long fileLength) {
        File path = Environment.getExternalStorageDirectory(); // 取得sdcard文件路径
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        long availableSpace = blockSize * availableBlocks;
        return availableSpace > fileLength;
    }
}
