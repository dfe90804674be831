/*
 * Downloads one file over FTP into a temp file, resuming from the byte count already saved in the
 * shared DownloaderBean. run() loops over connection attempts, bounded by CONNECTION_TIMES:
 * connect, log in, find the remote file's size, restart the transfer at the saved offset, then
 * copy the stream chunk by chunk. After each chunk it records progress through DownloaderProvider.
 * Connection or read failures go back to the top of the loop for another attempt. The finally
 * block releases the connection and saves the final status, then broadcasts it.
 */
package cn.com.melvono.surefan.download;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.com.melvono.surefan.bean.DownloaderBean;
import cn.com.melvono.surefan.provider.DownloaderProvider;
import cn.com.melvono.surefan.utility.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FtpTask extends DownloadTask {

	/**
	 * FTP-specific result codes kept in finalState; getStatusTip turns them into the result text
	 * saved at the end.
	 */
	public static final int STATUS_CONNECT_FAIL = 61;

	public static final int STATUS_LOGIN_FAIL = 62;

	public static final int STATUS_GET_ERROR = 63;

	public static final int STATUS_SERVER_REFUSE = 60;

	/**
	 * A new task starts in STATUS_READY.
	 */
	public FtpTask(DownloaderBean info, Context ctx) {
		this(info, ctx, STATUS_READY);
	}

	public FtpTask(DownloaderBean info, Context ctx, int status) {
		super(info, ctx, status);
	}

	@Override
	public void run() {
		// Records the start time and the bytes already finished at launch, before any connection
		// is tried.
		startTime = System.currentTimeMillis();
		startLength = fetchInfo.getFinish();
		finalState = STATUS_START;
		DownloaderProvider.notifyForce();
		// The stored URL is percent-decoded as UTF-8; GBK and then the raw string are fallbacks if
		// an encoding is rejected.
		String code = "utf-8";
		String decodedUrl = null;
		try {
			decodedUrl = URLDecoder.decode(fetchInfo.getUrl(), code);
		} catch (UnsupportedEncodingException e1) {
			code = "GBK";
			try {
				decodedUrl = URLDecoder.decode(fetchInfo.getUrl(), code);
			} catch (UnsupportedEncodingException e) {
				decodedUrl = fetchInfo.getUrl();
			}
		}
		// Drops this thread to background priority so the transfer does not compete with
		// foreground work.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		FTPClient ftp = null;
		stopFlag = false;
		InputStream is = null;
		long lRemoteSize = 0;
		byte[] buffer = new byte[DOWNLOAD_BYTES];
		try {
			retry: while (true) {
				if (stopFlag) {
					finalState = STATUS_PAUSE;
					return;
				}
				// Gives up with STATUS_RECONNECT_FAIL once connectionTimes reaches CONNECTION_TIMES.
				if (connectionTimes >= CONNECTION_TIMES) {
					finalState = STATUS_RECONNECT_FAIL;
					return;
				}
				connectionTimes++;
				finalState = STATUS_CONNECT;
				DownloaderProvider.notifyForce();
				URL url = new URL(decodedUrl);
				// The last pass's connection and stream are released before a new client is made.
				if (ftp != null && ftp.isConnected()) {
					try {
						ftp.disconnect();
					} catch (IOException ioe) {
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
					}
				}
				// 实例化ftp
				ftp = new FTPClient();
				// Echoes every FTP command and reply to standard output.
				ftp.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(System.out), true));
				try {
					if (url.getPort() == -1) {
						// When the URL has no separate port but the host text still holds one, it
						// is split by hand, e.g. "host:2121" connects to "host" on port 2121.
						String[] urlInfo = url.getHost().split(":");
						if (urlInfo.length > 1) {
							ftp.connect(urlInfo[0], Integer.parseInt(urlInfo[1]));
						} else {
							ftp.connect(url.getHost());
						}
					} else {
						ftp.connect(url.getHost(), url.getPort());
					}
					// Read timeout of 5000 ms, set after connect, so a stalled server makes later
					// reads throw.
					ftp.setSoTimeout(5000);
					int reply = ftp.getReplyCode();
					// A negative greeting counts as one used attempt and retries with
					// STATUS_SERVER_REFUSE.
					if (!FTPReply.isPositiveCompletion(reply)) {// 判断是否连接成功
						ftp.disconnect();
						finalState = STATUS_SERVER_REFUSE;
						DownloaderProvider.notifyForce();
						continue;
					}
				} catch (Exception e) {
					if (ftp.isConnected()) {
						try {
							ftp.disconnect();
						} catch (IOException ioe) {
						}
					}
					finalState = STATUS_CONNECT_FAIL;
					DownloaderProvider.notifyForce();
					continue;
				}
				try {
					String[] infos = null;
					boolean loggedIn = false;
					// Credentials come from the URL's "user:pass" first, then from the
					// Base64-stored auth, then anonymous; a lone user name logs in with an empty
					// password.
					if (url.getUserInfo() != null) {
						infos = url.getUserInfo().split(":");
						if (infos.length == 1)
							loggedIn = ftp.login(infos[0], "");
						else
							loggedIn = ftp.login(infos[0], infos[1]);
						if (!loggedIn) {
							try {
								ftp.logout();
							} catch (Exception e) {
							}
							finalState = STATUS_LOGIN_FAIL;
							DownloaderProvider.notifyForce();
							continue;
						}
					} else if (fetchInfo.getAuth() != null && !"".equals(fetchInfo.getAuth())) {
						String auth = new String(Base64.decode(fetchInfo.getAuth()));
						infos = auth.split(":");
						if (infos.length == 1)
							loggedIn = ftp.login(infos[0], "");
						else
							loggedIn = ftp.login(infos[0], infos[1]);
						if (!loggedIn) {
							try {
								ftp.logout();
							} catch (Exception e) {
							}
							finalState = STATUS_LOGIN_FAIL;
							DownloaderProvider.notifyForce();
							continue;
						}
					} else {
						if (!ftp.login("anonymous", "")) {// 匿名登录
							try {
								ftp.logout();
							} catch (Exception e) {
							}
							finalState = STATUS_LOGIN_FAIL;
							DownloaderProvider.notifyForce();
							continue;
						}
					}
					
					// Binary mode keeps bytes unchanged, and passive mode has the client open the
					// data connection.
					ftp.setFileType(FTPClient.BINARY_FILE_TYPE);
					ftp.enterLocalPassiveMode();

					// Each GBK byte of the path becomes one ISO-8859-1 char, which the client's
					// default ISO-8859-1 control encoding sends back as that same byte.
					String remotePath = new String(url.getFile().getBytes("GBK"), "iso-8859-1");
					// Lists the parent directory to read the size, e.g. "/pub/a.bin" lists "/pub"
					// and looks for "a.bin"; "/a.bin" lists "".
					FTPFile[] remoteFiles = ftp.listFiles(remotePath.substring(0, remotePath.lastIndexOf("/")));
					String remoteName = remotePath.substring(remotePath.lastIndexOf("/") + 1);
					FTPFile remoteFile = null;
					for (FTPFile f : remoteFiles) {
						if (f.getName().equals(remoteName)) {
							remoteFile = f;
							break;
						}
					}
					if (remoteFile == null) {
						finalState = STATUS_GET_ERROR;
						return;
					}
					lRemoteSize = remoteFile.getSize();

					// REST at the saved byte count makes the server send only the remainder.
					ftp.setRestartOffset(fetchInfo.getFinish());
					is = ftp.retrieveFileStream(new String(url.getFile().getBytes("GBK"), "iso-8859-1"));
				} catch (FTPConnectionClosedException fcce) {
					Log.i("FtpTask", "exception=" + fcce.getMessage());
					finalState = STATUS_CONNECT_FAIL;
					continue;
				} catch (IOException e) {
					Log.i("FtpTask", "exception=" + e.getMessage());
					finalState = STATUS_CONNECT_FAIL;
					continue;
				}
				// Opening in "rw" mode creates the temp file if it is absent before the writer
				// opens it.
				RandomAccessFile randomFile = new RandomAccessFile(fetchInfo.getTempFile().getAbsolutePath(), "rw");
				randomFile.seek(fetchInfo.getFinish());
				randomFile.close();
				finalState = STATUS_CONNECT;

				try {
					// State 0 means no length has been recorded: the remote size is stored and
					// state becomes 1. A known length that no longer matches the server resets
					// progress to zero and uses up another attempt.
					if (fetchInfo.getState() == 0) {
						fetchInfo.setLength(lRemoteSize);
						fetchInfo.setState(1);
						DownloaderProvider.updateDownloadTask(ctx, fetchInfo, true);
					} else if (lRemoteSize != fetchInfo.getLength()) {
						fetchInfo.setFinish(0);
						fetchInfo.setState(0);
						DownloaderProvider.updateDownloadTask(ctx, fetchInfo, true);
						continue;
					}
				} catch (Exception e) {
					finalState = STATUS_FILE_ERROR;
					return;
				}

				// The writer appends at the finished offset, matching the REST position.
				fileAccess = new FileWriter(fetchInfo.getTempFile().getAbsolutePath(), fetchInfo.getFinish());
				while (true) {
					if (stopFlag) {
						// The retry loop's top check ends the task with STATUS_PAUSE.
						continue retry;
					}
					finalState = STATUS_DOWNLOAD;
					try {
						int readedLength = is.read(buffer, 0, DOWNLOAD_BYTES);
						if (readedLength <= 0) {
							// Stream end counts as done (STATUS_SUCCESS) only when the saved bytes equal the
							// expected length.
							if (fetchInfo.getLength() == fetchInfo.getFinish()) {
								finalState = STATUS_SUCCESS;
							} else {
								finalState = STATUS_LENGTH_ERROR;
							}
							return;
						}
						// hasEnoughSpace is asked before every chunk; a full device ends with
						// STATUS_NO_SPACE instead of retrying.
						if (hasEnoughSpace(readedLength)) {
							int len = fileAccess.write(buffer, 0, readedLength);
							if (len < 0) {
								finalState = STATUS_FILE_ERROR;
								return;
							}
							// Progress is saved after every chunk, so a later resume starts
							// exactly after the last written byte.
							fetchInfo.setFinish(fetchInfo.getFinish() + len);
							DownloaderProvider.updateDownloadTask(ctx, fetchInfo, true);
							// More bytes than expected ends with STATUS_LENGTH_ERROR.
							if (fetchInfo.getLength() < fetchInfo.getFinish()) {
								finalState = STATUS_LENGTH_ERROR;
								return;
							}
						} else {
							finalState = STATUS_NO_SPACE;
							return;
						}
					} catch (IOException e) {
						break;
					}
					try {
						// A 20 ms pause between reads limits the transfer rate.
						Thread.sleep(20);
					} catch (Exception e) {
					}
				}
				// Read failed: close the file and the stream, wait and reconnect
				fileAccess.close();
				try {
					is.close();
					// Waits 10 seconds before the next connection attempt.
					Thread.sleep(10000);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			finalState = STATUS_UNKNOWN_ERROR;
			e.printStackTrace();
		} finally {
			// Set on every exit path, so callers polling stopFlag see the task as stopped.
			this.stopFlag = true;
			if (fileAccess != null) {
				fileAccess.close();
			}
			try {
				ftp.logout();
			} catch (Exception e) {
			}
			if (ftp != null && ftp.isConnected()) {
				try {
					ftp.disconnect();
				} catch (IOException ioe) {
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
			// The final status is stored as text, then broadcast with the task id so listeners can
			// refresh.
			fetchInfo.setResult(ctx.getString(getStatusTip(finalState)));
			DownloaderProvider.updateDownloadTask(ctx, fetchInfo, true);
			Intent intent = new Intent(DOWNLOAD_STATUS_CHANGE);
			intent.putExtra("FETCH_ID", fetchInfo.getId());
			intent.putExtra("FETCH_STATUS", finalState);
			ctx.sendBroadcast(intent);
		}

	}

}
