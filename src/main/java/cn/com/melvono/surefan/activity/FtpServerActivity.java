package cn.com.melvono.surefan.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cn.com.melvono.surefan.R;
import cn.com.melvono.surefan.utility.HistoryUtility;
import cn.com.melvono.surefan.utility.StringUtility;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * ftp服务器页面
 * 
 */
public class FtpServerActivity extends BaseActivity {

	/** ftp服务器 **/
	private EditText hostView = null;
	/** ftp服务器端口 **/
	private EditText portView = null;
	/** 用户名 **/
	private EditText userView = null;
	/** 密码 **/
	private EditText passwordView = null;
	/** 浏览服务器按钮 **/
	private TextView browserView = null;
	/** 确认 **/
	private TextView confirmView = null;
	/** 取消 **/
	private TextView cancelView = null;
	/** ftp客户端组件 **/
	private FTPClient ftp = new FTPClient();
	/** 视图切换器 **/
	private ViewFlipper viewFlipper = null;
	/** ftp列表 **/
	private ListView ftpView = null;
	/** ftp列表适配器 **/
	private BaseAdapter adapt = new FtpAdapt();
	/** 文件集合 **/
	private List<FTPFile> ftpFileList = new ArrayList<FTPFile>();
	/** 当前路径 **/
	private List<String> pathList = new ArrayList<String>();
	/** 主页 **/
	private TextView mainView = null;
	/** 上级目录 **/
	private TextView backView = null;
	/** 退出按钮 **/
	private TextView exitView = null;
	/** ftp当前路径 **/
	private TextView pathView = null;
	/** 连接成功 **/
	public static final int CONNECT_SUCCESS = 0;
	/** 连接失败 **/
	public static final int CONNECT_FAIL = 1;
	/** 登陆成功 **/
	public static final int LOGIN_SUCCESS = 2;
	/** 登陆失败 **/
	public static final int LOGIN_FAIL = 3;
	/** 获取目录 **/
	public static final int GET_PATH = 0;
	/** ftp服务器地址 **/
	private String host = "";
	/** ftp服务器端口 **/
	private String port = "";
	/** 服务器用户名 **/
	private String user = "";
	/** 服务器密码 **/
	private String password = "";
	/** 获取目录线程 **/
	GetThread getThread;
	/**
	 * Saved servers, each entry one string "host,port,user,password"; read by the browse dialog
	 * and appended by LoginThread after a successful login.
	 */
	private List<String> serverList = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ftp_server);
		initViews();
		initServerViews();
		initConfirmView();
		// Loaded after the listeners are set, which is enough because they only read the list when
		// clicked, after onCreate has returned.
		serverList = HistoryUtility.getFtpHistory();
	}

	/**
	 * 初始化服务器目录操作组件
	 */
	private void initServerViews() {
		// 主页
		mainView = (TextView) findViewById(R.id.back_to_top);
		mainView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pathList.clear();
				// Clearing the stack makes refreshListView build an empty path, so GetThread lists
				// the server's starting folder.
				refreshListView();
			}
		});
		// 上级目录
		backView = (TextView) findViewById(R.id.back);
		backView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// At the top folder the stack is empty and the click does nothing.
				if (pathList.size() >= 1) {
					pathList.remove(pathList.size() - 1);
					refreshListView();
				}
			}
		});
		// 退出
		exitView = (TextView) findViewById(R.id.exit);
		exitView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pathList.clear();
				// Errors while closing are ignored so the page always flips back to the connection
				// form.
				try {
					ftp.logout();
					ftp.disconnect();
				} catch (Exception e) {
				}
				viewFlipper.showPrevious();
			}
		});
		// 服务器目录
		pathView = (TextView) findViewById(R.id.path);
	}

	/**
	 * 刷新ftp文件列表
	 */
	private void refreshListView() {
		// Joins the stack into a server path, e.g. ["pub", "docs"] gives "/pub/docs" and an empty
		// stack gives "".
		StringBuffer sb = new StringBuffer("");
		for (String name : pathList) {
			sb.append("/");
			sb.append(name);
		}
		// 停止上次获取
		if (getThread != null) {
			// Detaches the earlier listing's handler so a slow old result cannot overwrite the new
			// one.
			getThread.stopRun();
		}
		// 设置加载框
		LinearLayout lin = (LinearLayout) View.inflate(ctx,
				R.layout.wait_view, null);
		((TextView) lin.findViewById(R.id.pay_text2))
				.setText(R.string.computing);
		final AlertDialog progressDialog = new AlertDialog.Builder(ctx)
				.setView(lin).create();
		// 获取数据可执行部分
		getThread = new GetThread(ctx, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case GET_PATH:
					// The list object is replaced rather than edited; FtpAdapt reads the field on
					// every call, so notifying is enough.
					ftpFileList = (List<FTPFile>) msg.obj;
					adapt.notifyDataSetChanged();
					progressDialog.dismiss();
					break;
				case CONNECT_FAIL:
					progressDialog.dismiss();
					// A failed listing is treated as a lost connection: confirm runs the login
					// again with the values still in the form, and the flipper moves on.
					confirmView.performClick();
					viewFlipper.showNext();
					break;
				default:
					break;
				}
			}
		}, sb.toString());
		progressDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling the dialog makes whatever the running listing reports later be
				// ignored.
				if (getThread != null) {
					getThread.stopRun();
				}
			}
		});
		// 显示加载框
		progressDialog.show();
		// 执行获取
		new Thread(getThread).start();
		// 设置当前路径
		try {
			// Names come from the server as ISO-8859-1 text; taking those bytes back and decoding
			// them as GBK turns names the server sent in GBK into readable text.
			pathView.setText(new String(sb.toString().getBytes("iso-8859-1"),
					"GBK"));
		} catch (UnsupportedEncodingException e) {
			pathView.setText(sb.toString());
		}
	}

	/**
	 * 初始化ftp连接页面组件
	 */
	private void initConfirmView() {
		// Only clears the form; an open connection is left as it is.
		cancelView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hostView.setText("");
				portView.setText("");
				userView.setText("");
				passwordView.setText("");
			}
		});
		confirmView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Kept in fields because LoginThread reads them off the UI thread and the download
				// URL is built from them later.
				host = hostView.getText().toString();
				port = portView.getText().toString();
				user = userView.getText().toString();
				password = passwordView.getText().toString();
				// 设置等待框
				LinearLayout lin = (LinearLayout) View.inflate(ctx,
						R.layout.wait_view, null);
				((TextView) lin.findViewById(R.id.pay_text2))
						.setText(R.string.connecting);
				final AlertDialog progressDialog = new AlertDialog.Builder(ctx)
						.setView(lin).create();

				// 连接与登陆状态处理
				Handler nHandler = new Handler() {
					public void handleMessage(android.os.Message msg) {
						switch (msg.what) {
						// The connection is up but login is not done yet, so the same dialog stays
						// and only its text changes.
						case CONNECT_SUCCESS:
							((TextView) lin.findViewById(R.id.pay_text2))
									.setText(R.string.logining);
							break;
						case CONNECT_FAIL:
							progressDialog.dismiss();
							Toast.makeText(ctx, R.string.ftp_connect_fail, Toast.LENGTH_LONG)
									.show();
							break;
						case LOGIN_SUCCESS:
							progressDialog.dismiss();
							// Only a full login flips to the file list and starts the first
							// listing.
							viewFlipper.showNext();
							refreshListView();
							break;
						case LOGIN_FAIL:
							progressDialog.dismiss();
							Toast.makeText(ctx, R.string.ftp_login_fail, Toast.LENGTH_LONG)
									.show();
							break;
						default:
							break;
						}
					}
				};
				// 显示等待框
				progressDialog.show();
				final LoginThread loginRun = new LoginThread(ctx, nHandler);
				progressDialog.setOnCancelListener(new OnCancelListener() {

					@Override
					public void onCancel(DialogInterface arg0) {
						// After cancel, later status messages go to an empty handler and are
						// ignored; the login itself keeps running.
						loginRun.stopRun();
					}
				});
				// 执行登陆
				new Thread(loginRun).start();
			}
		});
	}

	/**
	 * 初始化服务器连接页面组件
	 */
	private void initViews() {
		hostView = (EditText) findViewById(R.id.ftp_host);
		portView = (EditText) findViewById(R.id.ftp_port);
		userView = (EditText) findViewById(R.id.ftp_user);
		passwordView = (EditText) findViewById(R.id.ftp_password);
		// 选择ftp
		confirmView = (Button) findViewById(R.id.ftp_confirm);
		cancelView = (Button) findViewById(R.id.ftp_clear);
		browserView = (TextView) findViewById(R.id.browser_ftp_server);
		browserView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the host part of each entry is shown in the chooser.
				CharSequence[] hostArr = new CharSequence[serverList.size()];
				for (int i = 0; i < serverList.size(); i++) {
					String str = serverList.get(i);
					String[] strArr = str.split(",");
					hostArr[i] = strArr[0];
				}
				AlertDialog.Builder serverDialogBuilder = new AlertDialog.Builder(
						ctx).setSingleChoiceItems(hostArr, 0,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Fills as many fields as the entry has, in the order host, port,
								// user, password; e.g. "h,21" sets only host and port and leaves
								// the other two as they were.
								String str = serverList.get(whichButton);
								String[] strArr = str.split(",");
								int len = strArr.length;
								if (len > 0) {
									hostView.setText(strArr[0]);
								}
								if (len > 1) {
									portView.setText(strArr[1]);
								}
								if (len > 2) {
									userView.setText(strArr[2]);
								}
								if (len > 3) {
									passwordView.setText(strArr[3]);
								}
								dialog.dismiss();
							}
						});
				serverDialogBuilder.create().show();
			}
		});
		// 总页面
		viewFlipper = (ViewFlipper) findViewById(R.id.setting);

		// ftp列表
		ftpView = (ListView) findViewById(R.id.ftp_file);
		ftpView.setAdapter(adapt);
		ftpView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row view carries its FTPFile as the tag set in FtpAdapt.getView.
				FTPFile ftpFile = (FTPFile) view.getTag();
				// 添加文件
				if (!ftpFile.isDirectory()) {
					StringBuffer sb = new StringBuffer("ftp://");
					sb.append(user).append(":").append(password)
							.append("@").append(host);
					if (port != null && !"".equals(port)) {
						sb.append(":").append(port);
					}
					for (String path : pathList) {
						sb.append("/");
						try {
							// Each name is turned into GBK text as in the list, then URL-encoded
							// as UTF-8; if an encoding is unsupported the raw name is used.
							sb.append(URLEncoder.encode(new String(path
									.getBytes("iso-8859-1"), "GBK"), "utf-8"));
						} catch (UnsupportedEncodingException e) {
							sb.append(path);
						}
					}
					try {
						sb.append("/").append(
								URLEncoder.encode(new String(ftpFile.getName()
										.getBytes("iso-8859-1"), "GBK"),
										"utf-8"));
					} catch (UnsupportedEncodingException e) {
						sb.append("/").append(ftpFile.getName());
					}
					Intent addIntent = new Intent(ctx, AddTaskActivity.class);
					addIntent.setData(Uri.parse(sb.toString()));
					startActivity(addIntent);
				} else {

					// 选择目录
					if (".".equals(ftpFile.getName().trim())) {
						pathList.clear();
					} else if ("..".equals(ftpFile.getName().trim())) {
						if (pathList.size() >= 1) {
							pathList.remove(pathList.size() - 1);
						}
					} else {
						pathList.add(ftpFile.getName());
					}
					refreshListView();
				}
			}
		});
	}

	/**
	 * Shows ftpFileList, reading the field on each call so a replaced list is picked up after
	 * notifyDataSetChanged.
	 */
	public class FtpAdapt extends BaseAdapter {

		@Override
		public int getCount() {
			return ftpFileList.size();
		}

		@Override
		public Object getItem(int position) {
			return ftpFileList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FTPFile ftpFile = (FTPFile) getItem(position);
			// A new row is inflated for every position, so each row's tag always matches the file
			// at that position.
			LinearLayout mainFrame = (LinearLayout) inflater.inflate(
					R.layout.activity_ftp_item, null);
			ImageView icon = (ImageView) mainFrame.findViewById(R.id.icon);
			if (ftpFile.isDirectory()) {
				icon.setImageResource(R.drawable.manage_folder);
			} else {
				icon.setImageResource(R.drawable.manage_file);
			}
			TextView dirName = (TextView) mainFrame.findViewById(R.id.file);
			try {
				dirName.setText(new String(ftpFile.getName().getBytes(
						"iso-8859-1"), "GBK"));
			} catch (UnsupportedEncodingException e) {
				dirName.setText(ftpFile.getName());
			}
			dirName.setTextSize(18f);
			TextView sizeView = (TextView) mainFrame.findViewById(R.id.size);
			// Only plain files get a size line; folders keep the layout's text.
			if (ftpFile.isFile()) {
				long size = ftpFile.getSize();
				sizeView.setText(new StringBuilder(getString(
						R.string.downloaded_item_size)).append(
						StringUtility.formatSize(size)).toString());
			}
			TextView timeView = (TextView) mainFrame.findViewById(R.id.time);
			// Shows the modification day only, as year-month-day.
			String date = DateFormat.format("yyyy-MM-dd",
					ftpFile.getTimestamp()).toString();
			timeView.setText(date);
			mainFrame.setTag(ftpFile);
			return mainFrame;
		}
	}

	/**
	 * 获取当前ftp目录文件集合
	 * 
	 */
	class GetThread implements Runnable {
		/**
		 * Replaced by stopRun; a plain Handler drops the messages that follow.
		 */
		Handler mHandler = null;
		boolean stopFlag = false;
		Context ctx;
		String path;

		public GetThread(Context ctx, Handler mHandler, String path) {
			this.ctx = ctx;
			this.mHandler = mHandler;
			this.path = path;
		}

		public void stopRun() {
			mHandler = new Handler();
		}

		@Override
		public void run() {
			try {
				FTPFile[] ftpFileArr;
				// With an empty stack the no-argument listing is used, which lists the current
				// working folder.
				if (pathList.size() == 0) {
					ftpFileArr = ftp.listFiles();
				} else {
					ftpFileArr = ftp.listFiles(path);
				}
				List<FTPFile> fileList = Arrays.asList(ftpFileArr);
				// Folders sort before files, then names compare ignoring case; e.g. folder "b",
				// file "A.txt", folder "a" become a, b, A.txt.
				Collections.sort(fileList, new Comparator<FTPFile>() {
					@Override
					public int compare(FTPFile object1, FTPFile object2) {
						if (object1.isDirectory() && !object2.isDirectory()) {
							return -1;
						} else if (!object1.isDirectory()
								&& object2.isDirectory()) {
							return 1;
						} else {
							if (object1.getName().toLowerCase()
									.compareTo(object2.getName().toLowerCase()) > 0) {
								return 1;
							} else if (object1.getName().toLowerCase()
									.compareTo(object2.getName().toLowerCase()) < 0) {
								return -1;
							} else {
								return 0;
							}
						}
					}
				});
				// The sorted listing is handed to the UI thread, which shows it.
				mHandler.obtainMessage(GET_PATH, fileList).sendToTarget();
			} catch (Exception e) {
				// Any failure, including a dropped connection, is reported as CONNECT_FAIL, which
				// the refresh handler answers by logging in again.
				mHandler.sendEmptyMessage(CONNECT_FAIL);
			}
		}
	}

	/**
	 * 登陆服务器
	 * 
	 */
	class LoginThread implements Runnable {
		Handler mHandler = null;
		Context ctx;

		public LoginThread(Context ctx, Handler mHandler) {
			this.ctx = ctx;
			this.mHandler = mHandler;
		}

		public void stopRun() {
			// As in GetThread, later messages then go to a handler that ignores them.
			mHandler = new Handler();
		}

		@Override
		public void run() {
			// A client left from the last login is closed before the new one.
			if (ftp != null && ftp.isConnected()) {
				try {
					ftp.disconnect();
				} catch (IOException e) {
				}
			}
			// A fresh client replaces the shared field, which GetThread then uses for listings.
			ftp = new FTPClient();
			Log.i("FtpServerActivity", host + "+" + port + "+" + user);
			try {
				if (port == null || "".equals(port)) {
					ftp.connect(host);
				} else {
					try {
						// A port that is not a number is cleared and the default port is used, so
						// history then stores an empty port.
						ftp.connect(host, Integer.parseInt(port));
					} catch (NumberFormatException e) {
						port = "";
						ftp.connect(host);
					}
				}
				// connect can succeed while the server still refuses with a non-2xx greeting; that
				// counts as a connection failure.
				if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
					ftp.disconnect();
					Log.i("FtpServerActivity", "login:" + ftp.getReplyString());

					mHandler.sendEmptyMessage(CONNECT_FAIL);
					return;
				} else {
					mHandler.sendEmptyMessage(CONNECT_SUCCESS);
				}

			} catch (Exception e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(CONNECT_FAIL);
				return;
			}
			// With no user name the anonymous account with an empty password is tried, and these
			// values are what history and download URLs then use.
			if (user == null || "".equals(user)) {
				user = "anonymous";
				password = "";
			}

			try {
				// A 20000 ms read timeout, set after connect, covers the login and later listings.
				ftp.setSoTimeout(20000);
				if (!ftp.login(user, password)) {
					try {
						ftp.logout();
						ftp.disconnect();
					} catch (Exception e) {
						e.printStackTrace();
					}
					mHandler.sendEmptyMessage(LOGIN_FAIL);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(LOGIN_FAIL);
				return;
			}
			try {
				// Binary type and passive mode are set after login and before any listing.
				ftp.setFileType(FTPClient.BINARY_FILE_TYPE);
				ftp.enterLocalPassiveMode();
			} catch (IOException e) {
				mHandler.sendEmptyMessage(LOGIN_FAIL);
				return;
			}
			// History gets the exact values that logged in, added once per identical string and
			// saved at once.
			if (!serverList.contains(host + "," + port + "," + user + ","
					+ password)) {
				serverList.add(host + "," + port + "," + user + ","
						+ password);
				HistoryUtility.saveFtpHistory(serverList);
			}
			mHandler.sendEmptyMessage(LOGIN_SUCCESS);
		}

	}

}
