/*
 * Turns the URI this activity was opened with into a download task. It fills in the URL, file name
 * and target folder fields; on confirm it checks them, stores the task through DownloaderProvider
 * and hands it to DownloadService. onCreate and onNewIntent run the same init sequence, and each
 * step reads the url, mimeType and type fields set just before it, so type must be resolved before
 * initPathView runs. The NAME, PATH and ID extras turn the screen into an editor for an existing
 * task. The folder last used is kept in preferences under LAST_PATH.
 */
package cn.com.melvono.surefan.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cn.com.melvono.surefan.R;
import cn.com.melvono.surefan.bean.DownloaderBean;
import cn.com.melvono.surefan.bean.GuoType;
import cn.com.melvono.surefan.provider.DownloaderProvider;
import cn.com.melvono.surefan.service.DownloadService;
import cn.com.melvono.surefan.utility.Base64;
import cn.com.melvono.surefan.widget.FlowWindow;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class AddTaskActivity extends BaseActivity {
	private EditText urlView = null;
	private EditText nameView = null;
	private EditText pathView = null;
	
	private TextView browserView = null;
	private TextView confirmView = null;
	private TextView waitView = null;
	private TextView cancelView = null;
	private TextView commonSetting = null;
	private ViewFlipper viewFlipper = null;
	
	/**
	 * Read only by the URL watcher; while false, every URL edit overwrites the name field.
	 */
	private boolean hasNameEdit = false;
	/**
	 * Request code for the FileOperaActivity folder picker, matched in onActivityResult.
	 */
	public static final int GET_PATH = 0;
	private String url = "";//外部下载的地址
	private String path = "";
	private String mimeType = "";
	private GuoType type = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_task);
		// 设置sharepreference this 两个地方获取的sharepreference是一样的;
		preference = PreferenceManager.getDefaultSharedPreferences(this);
		// The intent must carry data: getData() returning null throws a NullPointerException here.
		url = getIntent().getData().toString();
		mimeType = getIntent().getType();
		// With no MIME type on the intent it is guessed from the URL's extension, e.g.
		// ".../song.mp3" gives "mp3".
		if(mimeType == null || "".equals(mimeType)) {
			String ext = MimeTypeMap.getFileExtensionFromUrl(url);
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		}
		// type picks the default folder in initPathView and is stored as its ordinal with the
		// task.
		type = GuoType.getTypeByMime(mimeType);
		
		initViews();
		
		initUrlView();
		
		initNameView();
		
		initPathView();
		
		initConfirmView();
		initSetting();
		
		Intent mLoadAction = new Intent("cn.com.melvono.surefan.DOWNLOAD");
		startService(mLoadAction);
		
		
		boolean openFlowWindow = preference.getBoolean("open_flow_window", false);
		if(openFlowWindow) {
			// The flow window is shown only when FlowWindow has no showView yet.
			if(FlowWindow.showView == null) {
				FlowWindow.showProgress(this);
			}
		}
	}
	
	private void initSetting() {
		commonSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ViewFlipper wraps around, so repeated taps cycle through its pages.
				viewFlipper.showPrevious();
			}
		});
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent must come first because the init methods read the NAME, PATH and ID extras
		// through getIntent().
		setIntent(intent);
		url = intent.getData().toString();
		mimeType = intent.getType();
		if(mimeType == null || "".equals(mimeType)) {
			String ext = MimeTypeMap.getFileExtensionFromUrl(url);
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		}
		type = GuoType.getTypeByMime(mimeType);
		
		initViews();
		initUrlView();
		initNameView();
		initPathView();
		initConfirmView();
		initSetting();
		super.onNewIntent(intent);
	}

	private void initNameView() {
		String name = url;
		try {
			//默认的名字,用于更新任务时,读取任务的名称;
			if(getIntent().getStringExtra("NAME") != null) {
				name = getIntent().getStringExtra("NAME");
				nameView.setText(name);
			} else {
				// Drops the query string; a "?" at index 0 is kept.
				int idx = name.lastIndexOf("?");
				if(idx > 0) {
					name = name.substring(0, idx);
				}
				idx = name.lastIndexOf("/");
				// Without any "/" the name field is left untouched.
				if(idx >= 0) {
					String encode = "utf-8";// 先按utf8解析
					String GBK = "GBK";
					String filename = name.substring(idx+1);
					try {
						String decoded = URLDecoder.decode(filename, encode);
						// Bytes that are not UTF-8 come out as U+FFFD: such a name is read as GBK.
						filename = decoded.indexOf('\uFFFD') < 0 ? decoded : URLDecoder.decode(filename, GBK);
					} catch (UnsupportedEncodingException e1) { // 如果utf8解析失败,按GBK解析一次
						try {
							filename = URLDecoder.decode(filename, GBK);
						} catch (UnsupportedEncodingException e2) {
				        }
					}
					// Keeps only the last path part of the decoded name, e.g. "x%2Fy.zip" decodes
					// to "x/y.zip" and becomes "y.zip".
					filename = new File(filename).getName();
					nameView.setText(filename);
				}
			}
		} catch (Exception e) {
		}
	}
	
	private void initPathView() {
		// Precedence: PATH extra, then the LAST_PATH preference, then the type's default folder.
		path = type.getFileDirPath();
		if(getIntent().getStringExtra("PATH") != null) {
			path = getIntent().getStringExtra("PATH");
		} else {
			path = preference.getString("LAST_PATH", path);
		}
		//检查路径,如果不存在 创建
		File file = new File(path);
		if(!file.exists()) {
			file.mkdirs();
		}
		pathView.setText(path);
		browserView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddTaskActivity.this, FileOperaActivity.class);
				startActivityForResult(intent, GET_PATH);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == GET_PATH && data != null) {
			// Only the text field changes; the confirm handlers read the folder from pathView, not
			// from the path field.
			String path = data.getStringExtra("PATH");
			pathView.setText(path);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The wait and confirm buttons run the same checks and differ only in the last flag passed to
	 * DownloadService.addDownloadTask (false vs true).
	 */
	private void initConfirmView() {
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		waitView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String url = urlView.getText().toString();
					String path = pathView.getText().toString();
					String name = nameView.getText().toString();
					// Accepted when the text contains "ftp:" anywhere or URLUtil.isHttpUrl accepts
					// the trimmed text.
					if("".equals(url.trim()) || !(url.contains("ftp:") 
							|| URLUtil.isHttpUrl(url.trim()))) {
						urlView.requestFocus();
						Toast.makeText(ctx, R.string.add_fail_url, Toast.LENGTH_SHORT).show();
					} else if("".equals(name.trim())) {
						nameView.requestFocus();
						Toast.makeText(ctx, R.string.add_fail_name, Toast.LENGTH_SHORT).show();
					} else {
						//如果已经存在此文件
						File file = new File(path + "/" + name);
						if(file.exists()) {
							Toast.makeText(ctx, R.string.add_fail_exist, Toast.LENGTH_SHORT).show();
							nameView.requestFocus();
						} else {
							// The type is guessed again from the URL as it is now in the field;
							// the mimeType field itself stays empty.
							if(mimeType == null || "".equals(mimeType.trim())) {
								String ext = MimeTypeMap.getFileExtensionFromUrl(url);
								String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
								type = GuoType.getTypeByMime(mimeType);
							}
							
						    // With an ID extra the old record is deleted and a new one is added,
						    // rather than updated in place.
						    if(getIntent().getStringExtra("ID") != null) {
						    	DownloaderBean bean = new DownloaderBean();
						    	bean.setId(getIntent().getStringExtra("ID"));
						    	DownloaderProvider.deleteDownloadTask(ctx, bean);
							}
							// The type is stored by ordinal, so reordering GuoType's constants
							// changes the meaning of tasks already stored.
							DownloaderBean bean = DownloaderProvider.addDownloadTask(ctx, url, path, name, getAuth(), type.ordinal());
							DownloadService.addDownloadTask(AddTaskActivity.this, bean, false);
							// LAST_PATH is saved only after a task was added.
							preference.edit().putString("LAST_PATH", path).commit();
							finish();
						}
					}
				} catch (Exception e) {
					// Any exception in the steps above is reported as a bad URL.
					urlView.requestFocus();
					Toast.makeText(ctx, R.string.add_fail_url, Toast.LENGTH_SHORT).show();
				}
			}
		});
		confirmView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Same checks and steps as the wait button; only the flag passed to
					// DownloadService differs.
					String url = urlView.getText().toString();
					String path = pathView.getText().toString();
					String name = nameView.getText().toString();
					if("".equals(url.trim()) || !(url.contains("ftp:") 
							|| URLUtil.isHttpUrl(url.trim()))) {
						urlView.requestFocus();
						Toast.makeText(ctx, R.string.add_fail_url, Toast.LENGTH_SHORT).show();
					} else if("".equals(name.trim())) {
						nameView.requestFocus();
						Toast.makeText(ctx, R.string.add_fail_name, Toast.LENGTH_SHORT).show();
					} else {
						//如果已经存在此文件
						File file = new File(path + "/" + name);
						if(file.exists()) {
							Toast.makeText(ctx, R.string.add_fail_exist, Toast.LENGTH_SHORT).show();
							nameView.requestFocus();
						} else {
							if(mimeType == null || "".equals(mimeType.trim())) {
								String ext = MimeTypeMap.getFileExtensionFromUrl(url);
								String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
								type = GuoType.getTypeByMime(mimeType);
							}
							
						    if(getIntent().getStringExtra("ID") != null) {
						    	DownloaderBean bean = new DownloaderBean();
						    	bean.setId(getIntent().getStringExtra("ID"));
						    	DownloaderProvider.deleteDownloadTask(ctx, bean);
							}
							DownloaderBean bean = DownloaderProvider.addDownloadTask(ctx, url, path, name, getAuth(), type.ordinal());
							DownloadService.addDownloadTask(AddTaskActivity.this, bean, true);
							preference.edit().putString("LAST_PATH", path).commit();
							finish();
						}
					}
				} catch (Exception e) {
					urlView.requestFocus();
					Toast.makeText(ctx, R.string.add_fail_url, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

    //认证信息编码
	private String getAuth() {
	    // Returns an empty string when both fields are empty, otherwise Base64 of "user:pass",
	    // e.g. user "a" with no password encodes "a:".
	    String auth = "";
	    String user = ((EditText)findViewById(R.id.user)).getText().toString();
	    String pass = ((EditText)findViewById(R.id.password)).getText().toString();
	    if(!"".equals(user) || !"".equals(pass)) {
	    	auth = Base64.encode((user + ":" + pass).getBytes());		    	
	    }
	    return auth;
	}
	private void initUrlView() {
		// On first creation setText runs before this watcher is attached, so initNameView sets the
		// name; on a new intent, watchers added by earlier calls fire.
		urlView.setText(url);
		urlView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,
            		int before,int count) {
            	try {
            		//用户手动编辑,则使用用户编辑的信息
            		if(!hasNameEdit) {
						String name = s.toString();
						int idx = name.lastIndexOf("?");
						if(idx > 0) {
							name = name.substring(0, idx);
						}
						idx = name.lastIndexOf("/");
						if(idx >= 0) {
							nameView.setText(name.substring(idx+1));
						}		            		
            		}
				} catch (Exception e) {
				}
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
	}
	
	private void initViews() {
		urlView = (EditText) findViewById(R.id.task_url);
		nameView = (EditText) findViewById(R.id.task_name);
		pathView = (EditText) findViewById(R.id.task_path);
		// The three buttons are stored in TextView fields, which works because Button extends
		// TextView.
		waitView = (Button) findViewById(R.id.wait_confirm);
		confirmView = (Button) findViewById(R.id.task_confirm);
		cancelView = (Button) findViewById(R.id.task_cancel);
		browserView = (TextView) findViewById(R.id.browser_text);
		commonSetting = (TextView) findViewById(R.id.common_setting);
		viewFlipper = (ViewFlipper) findViewById(R.id.setting);
	}
	
	 //应用 资源列表
	 private static final int DIALOG_APPLY = 0; 
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_APPLY:
			dialog = new AlertDialog.Builder(ctx)
			.setSingleChoiceItems(R.array.apply_resource, 0, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					onChoiceItemChange(whichButton);
					dialog.dismiss();
				}
			})
			.create();
			break;
		}
		if(dialog == null)
			dialog = super.onCreateDialog(id);
		return dialog;
	}
	private void onChoiceItemChange(int whichButton) {
		// Item 0 opens the URL in the system's default viewer for mimeType and finishes if no app
		// handles it; item 2 just finishes.
		switch (whichButton) {
		case 0:
			//终端默认应用程序
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(url), mimeType);
			try {
				startActivity(intent);
			} catch(ActivityNotFoundException e) {
				finish();
			}
			break;
		case 1:
			//内置播放器
			break;
		case 2:
			finish();
			break;
		}
	}
}
