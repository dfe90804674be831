/*
 * Shows a file browser over external storage: it lists one directory, lets the user navigate,
 * create folders, search, and copy, cut, rename or delete entries. Each directory change runs
 * initDataModel, which rebuilds the sorted dirList, clears sizeMap and starts a ComputeThread that
 * fills sizeMap in the background while FileAdapter redraws rows. Copy and cut take two steps: the
 * row menu puts a path into fileList and its mode into operaMap, and initOperaView draws that
 * pending list as a strip. Tapping a strip item copies or moves it into whatever directory is
 * current at that moment. File work runs on plain threads that report back through Handlers
 * created on the UI thread, and those handlers rebuild the list there.
 */
package cn.com.melvono.surefan.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.melvono.surefan.R;
import cn.com.melvono.surefan.utility.FileOperaUtility;
import cn.com.melvono.surefan.utility.FileUtility;
import cn.com.melvono.surefan.utility.StringUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The list state (parentFile, dirList, fileList, operaMap) is read and changed only on the UI
 * thread. Only sizeMap is also written from a worker thread, which is why it is a
 * ConcurrentHashMap.
 */
public class OutFileOperaActivity extends BaseActivity {
	protected ListView dirListView = null;

	protected FileAdapter adapt = null;

	/**
	 * Fixed top of navigation: the "back to SD" button resets to it, Back stops climbing here, and
	 * the info toast switches its used-space figure when the current directory equals it.
	 */
	File rootFile = Environment.getExternalStorageDirectory();

	// 设置当前的父目录
	File parentFile = Environment.getExternalStorageDirectory();

	// 保存这个父目录下的所有文件
	List<File> dirList = new ArrayList<File>();

	// 保存需要操作的文件列表(已排列)
	List<String> fileList = new ArrayList<String>();

	// 操作HashMap
	HashMap<String, Integer> operaMap = new HashMap<String, Integer>();

	// 保存所有文件的大小，在加入删除等时，及时更新
	public ConcurrentHashMap<String, Long> sizeMap = new ConcurrentHashMap<String, Long>();

	TextView backSd;

	TextView backLast;

	TextView addDir;

	TextView gotoView;

	TextView searchView;

	TextView infoView;

	EditText dirName;

	/**
	 * Mode values stored in operaMap per pending path; initOperaView's switch picks the copy or
	 * cut flow from them.
	 */
	private static final int OPERA_COPY = 0;

	private static final int OPERA_CUT = 1;
	// 计算所有的文件或目录的大小，后台运行
	ComputeThread computeThread = null;

	/**
	 * Passed to FileOperaUtility.showDialog when a plain file is tapped; any message it receives
	 * reloads the current directory and redraws the list.
	 */
	Handler nHandler = new Handler() {
		public void handleMessage(Message msg) {
			initDataModel();
			adapt.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_out_file_operator);
		initMenuView();
		findViews();

		// The listing and adapter are set up only when the storage root exists; otherwise adapt
		// stays null.
		if (rootFile != null && rootFile.exists()) {
			initDataModel();
			initListViews();
		}
	}

	private void initMenuView() {
		backSd = (TextView) findViewById(R.id.back_to_sdcard);
		backSd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Jumps straight to the storage root whatever the current depth, then reloads as
				// every navigation does.
				parentFile = rootFile;
				initDataModel();
				adapt.notifyDataSetChanged();
			}
		});

		backLast = (TextView) findViewById(R.id.back);
		backLast.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 如果当前目录不是sd卡目录
				if (!parentFile.getAbsolutePath().equals(
						rootFile.getAbsolutePath())
						&& parentFile.getParentFile() != null) {
					// Back climbs one level and does nothing at the storage root or the
					// file system's root. The test compares absolute path strings.
					parentFile = parentFile.getParentFile();
					initDataModel();
					adapt.notifyDataSetChanged();
				}
			}
		});

		addDir = (TextView) findViewById(R.id.add);
		addDir.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dirName = new EditText(OutFileOperaActivity.this);
				AlertDialog alert = new AlertDialog.Builder(ctx)
						.setTitle(R.string.dir_name)
						.setView(dirName)
						.setPositiveButton(R.string.common_confirm,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										String dir = dirName.getText()
												.toString();
										// "".endsWith(x) is true only when x is empty, so this
										// rejects blank or all-space names and any name containing
										// a path separator.
										if ("".endsWith(dir.trim())
												|| dir.contains("/")) {
											// 名称为空或包含 / 时提示用户
											dirName.requestFocus();
											Toast
													.makeText(
															OutFileOperaActivity.this,
															R.string.add_dir_fail_name,
															Toast.LENGTH_SHORT)
													.show();
											dialog.cancel();
										} else {
											String path = parentFile
													.getAbsolutePath();
											// The new folder is created directly inside the
											// current directory; for example, current
											// /sdcard/Music and name "live" give
											// /sdcard/Music/live.
											String newDirPath = path + "/" + dir;
											File newDirFile = new File(
													newDirPath);
											if (newDirFile.exists()) {
												dirName.requestFocus();
												Toast
														.makeText(
																OutFileOperaActivity.this,
																R.string.add_dir_fail_exist,
																Toast.LENGTH_SHORT)
														.show();
												dialog.cancel();
											} else {
												// mkdir only reports failure by returning false; the
												// dialog still closes and the list reloads either
												// way, so a failed create simply shows no new
												// folder.
												if (!newDirFile.mkdir()) {
													Toast.makeText(OutFileOperaActivity.this, R.string.download_status_file_error, Toast.LENGTH_SHORT).show();
												}
												dialog.dismiss();
												initDataModel();
												adapt.notifyDataSetChanged();
											}
										}
									}
								}).setNegativeButton(R.string.common_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {

									}
								}).create();
				alert.show();
			}
		});

		gotoView = (TextView) findViewById(R.id.goto_op);
		gotoView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				dirName = new EditText(OutFileOperaActivity.this);
				// Prefilled with the current path so the user can edit it rather than type a full
				// path.
				dirName.setText(parentFile.getAbsolutePath());
				AlertDialog alert = new AlertDialog.Builder(ctx)
						.setTitle(R.string.input_path)
						.setView(dirName)
						.setPositiveButton(R.string.common_confirm,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										String dir = dirName.getText()
												.toString();
										File dire = new File(dir);
										// Any existing directory is accepted, including ones
										// outside rootFile; Back then climbs from there until it
										// reaches rootFile or the file system root.
										if (dire.exists()
												&& dire.isDirectory()) {
											parentFile = dire;
											initDataModel();
											adapt.notifyDataSetChanged();
										} else {
											// 该目录不存在或不是一个有效目录
											Toast
													.makeText(
															OutFileOperaActivity.this,
															R.string.invalid_dir,
															Toast.LENGTH_SHORT)
													.show();
										}
									}
								}).setNegativeButton(R.string.common_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {

									}
								}).create();
				alert.show();
			}
		});

		searchView = (TextView) findViewById(R.id.search);
		searchView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dirName = new EditText(OutFileOperaActivity.this);
				// The search key box starts with the current path, which the user is expected to
				// replace with the name to look for.
				dirName.setText(parentFile.getAbsolutePath());
				AlertDialog alert = new AlertDialog.Builder(ctx)
						.setTitle(R.string.input_name)
						.setView(dirName)
						.setPositiveButton(R.string.common_confirm,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {

										String key = dirName.getText()
												.toString();
										LinearLayout lin = (LinearLayout) View
												.inflate(ctx,
														R.layout.wait_view,
														null);
										((TextView) (lin
												.findViewById(R.id.pay_text2)))
												.setText(R.string.searching);
										final AlertDialog progressDialog = new AlertDialog.Builder(
												ctx).setView(lin).create();
										// This local Handler hides the field of the same name;
										// being built on the UI thread, its handleMessage runs
										// there and may touch dirList and the adapter.
										Handler nHandler = new Handler() {
											public void handleMessage(
													Message msg) {
												progressDialog.dismiss();
												// Message 1 carries no list: the listing stays.
												if (msg.what == 0) {
													dirList = (List<File>) msg.obj;
												}
												// Search results replace dirList but no
												// ComputeThread is started for them, so directories
												// in the results show the computing text while plain
												// files show their length. parentFile is unchanged,
												// so Back and reload work from the directory where
												// the search started.
												sizeMap.clear();
												adapt
														.notifyDataSetChanged();
											}
										};
										progressDialog.show();
										// The search starts from the current directory; the
										// progress dialog stays up until SearchThread posts 0 or
										// 1.
										new Thread(new SearchThread(ctx,
												nHandler, parentFile, key))
												.start();
									}
								}).setNegativeButton(R.string.common_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {

									}
								}).create();
				alert.show();
			}
		});

		infoView = (TextView) findViewById(R.id.info);
		infoView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				StringBuffer info = new StringBuffer();
				File path = Environment.getExternalStorageDirectory();
				StatFs stat = new StatFs(path.getPath());
				// The casts to long come before multiplying so the product cannot overflow int;
				// for example, 2,000,000 blocks of 4096 bytes is 8,192,000,000, well past the int
				// limit of 2,147,483,647.
				long availableSize = (long) stat.getAvailableBlocks()
						* stat.getBlockSize();
				long totalSize = (long) stat.getBlockCount() * stat.getBlockSize();
				info.append(getString(R.string.curr_location)).append(
						parentFile.getAbsolutePath()).append("\n");
				//如果处于SD目录
				if (parentFile.getAbsolutePath().equals(
						rootFile.getAbsolutePath())) {
					// At the root, used space is the volume's used blocks times block size, taken
					// from StatFs without walking the tree.
					info.append(getString(R.string.use_space)).append(
							StringUtility.formatSize((long) (stat.getBlockCount() - stat
									.getAvailableBlocks())
									* stat.getBlockSize())).append("\n");
				} else {
					// Below the root, used space is the size of the current directory from
					// FileUtility.getSize, computed here on the UI thread before the toast
					// appears.
					info.append(getString(R.string.use_space)).append(
							StringUtility
									.formatSize(FileUtility
											.getSize(parentFile))).append("\n");
				}
				// Total and available space always describe the external storage volume, never the
				// directory being viewed.
				info.append(getString(R.string.total_space)).append(
						StringUtility.formatSize(totalSize)).append("\n");
				info.append(getString(R.string.avail_space)).append(
						StringUtility.formatSize(availableSize));
				Toast.makeText(OutFileOperaActivity.this, info.toString(),
						Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Rebuilds the pending-operation strip from fileList. Items are inserted at index 0, so the
	 * newest pending entry appears first and every entry sits between dividers. Entries whose file
	 * no longer exists are dropped from fileList on the way.
	 */
	private void initOperaView() {
		LinearLayout scrollView = (LinearLayout) findViewById(R.id.opera_file);
		scrollView.removeAllViews();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		params.rightMargin = 1;
		params.leftMargin = 1;
		// The leading divider is added once, before the loop; each item then adds its own divider
		// on its far side.
		if (fileList.size() > 0) {
			ImageView image = new ImageView(this);
			image.setImageResource(R.drawable.vert_divider);
			scrollView.addView(image, 0, params);
		}
		Iterator<String> itr = fileList.iterator();

		while (itr.hasNext()) {
			String filePath = itr.next();
			File file = new File(filePath);
			if (!file.exists()) {//如果文件不存在，从list中删除
				itr.remove();
				continue;
			}
			TextView text = new TextView(this);
			text.setBackgroundResource(R.drawable.flow_window);
			text.setGravity(Gravity.CENTER_VERTICAL);
			text.setPadding(3, 2, 3, 2);
			if (file.isDirectory()) {
				text.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.manage_folder, 0, 0, 0);
			} else {
				text.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.manage_file, 0, 0, 0);
			}
			text.setText(file.getName());

			// The File on the tag is what the click handler reads back, so each strip item acts on
			// its own path.
			text.setTag(file);
			text.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final File file = (File) v.getTag();
					// Every path in fileList was put into operaMap in the same step, with OPERA_COPY
					// or OPERA_CUT.
					int ope = operaMap.get(file.getAbsolutePath());
					// The mode was chosen in the row menu; tapping the item only confirms and
					// applies it to the directory being viewed now.
					switch (ope) {
					case OPERA_COPY:
						new AlertDialog.Builder(OutFileOperaActivity.this)
								.setTitle(R.string.tip).setMessage(
										R.string.copy_confirm).setPositiveButton(
										R.string.common_confirm,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// The destination keeps the source's name inside the
												// current directory; when that equals the source
												// path, the file is already here and nothing is
												// copied.
												File toFile = new File(
														parentFile,
														file.getName());
												//如果两个目录相同，所以直接返回
												if (toFile.getAbsolutePath()
														.equals(
																file
																		.getAbsolutePath())) {
													Toast
															.makeText(
																	OutFileOperaActivity.this,
																	R.string.transfer_fail,
																	Toast.LENGTH_SHORT)
															.show();
												} else {
													LinearLayout lin = (LinearLayout) View
															.inflate(
																	ctx,
																	R.layout.wait_view,
																	null);
													((TextView) (lin
															.findViewById(R.id.pay_text2)))
															.setText(R.string.copying);
													final AlertDialog progressDialog = new AlertDialog.Builder(
															ctx).setView(lin)
															.create();
													// Runs for both 0 (success) and 1 (exception) from
													// CopyThread. Either way the dialog closes, the
													// listing reloads and the file leaves the pending
													// list; 1 also tells of the error.
													Handler nHandler = new Handler() {
														public void handleMessage(
																Message msg) {
															progressDialog
																	.dismiss();
															// Only the copy flow reports failure; CopyThread
															// sends 1 when FileUtility.copy throws.
															if (msg.what == 1) {
																Toast.makeText(ctx, R.string.download_status_file_error, Toast.LENGTH_SHORT).show();
															}
															sizeMap.clear();
															initDataModel();
															adapt
																	.notifyDataSetChanged();
															// The entry leaves fileList and operaMap whatever
															// the result, and the strip is redrawn without it.
															fileList
																	.remove(file
																			.getAbsolutePath());
															operaMap
																	.remove(file
																			.getAbsolutePath());
															initOperaView();
														}
													};
													progressDialog.show();
													// The copy runs off the UI thread; the handler above
													// closes the progress dialog when the thread posts
													// its result.
													new Thread(new CopyThread(
															ctx, nHandler, file,
															toFile)).start();
												}
											}
										}).setNegativeButton(
										R.string.common_cancel, null).create()
								.show();
						break;
					case OPERA_CUT:
						new AlertDialog.Builder(OutFileOperaActivity.this)
								.setTitle(R.string.tip).setMessage(
										R.string.cut_confirm).setPositiveButton(
										R.string.common_confirm,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												File toFile = new File(
														parentFile,
														file.getName());
												// As with copy, moving an item onto its own path is
												// refused with a toast and the item stays pending.
												if (toFile.getAbsolutePath()
														.equals(
																file
																		.getAbsolutePath())) {
													Toast
															.makeText(
																	OutFileOperaActivity.this,
																	R.string.transfer_fail,
																	Toast.LENGTH_SHORT)
															.show();
												} else {
													LinearLayout lin = (LinearLayout) View
															.inflate(
																	ctx,
																	R.layout.wait_view,
																	null);
													((TextView) (lin
															.findViewById(R.id.pay_text2)))
															.setText(R.string.cuting);
													final AlertDialog progressDialog = new AlertDialog.Builder(
															ctx).setView(lin)
															.create();
													// The cut handler does not look at msg.what: success
													// and failure alike reload the list and drop the
													// entry from the pending lists.
													Handler nHandler = new Handler() {
														public void handleMessage(
																Message msg) {
															progressDialog
																	.dismiss();
															sizeMap.clear();
															initDataModel();
															adapt
																	.notifyDataSetChanged();
															fileList
																	.remove(file
																			.getAbsolutePath());
															operaMap
																	.remove(file
																			.getAbsolutePath());
															initOperaView();
														}
													};
													progressDialog.show();
													new Thread(new CutThread(
															ctx, nHandler, file,
															toFile)).start();
												}
											}
										}).setNegativeButton(
										R.string.common_cancel, null).create()
								.show();
						break;
					}
				}

			});

			// Trace for fileList [A, B]: the leading divider gives [d]; A gives [A, d] then [d, A,
			// d]; B gives [d, B, d, A, d].
			ImageView image = new ImageView(this);
			image.setImageResource(R.drawable.vert_divider);
			scrollView.addView(text, 0, params);
			scrollView.addView(image, 0, params);
		}
	}

	/**
	 * Reloads the listing for parentFile and restarts background size computation. Every
	 * navigation, create, rename, delete and finished transfer calls it, followed by
	 * notifyDataSetChanged.
	 */
	private void initDataModel() {
		File[] files = parentFile.listFiles();
		// listFiles returns null when parentFile cannot be read or is not a directory; the
		// previous dirList is then kept and sorted again.
		if (files != null) {
			dirList = Arrays.asList(files);
		}

		// Directories sort before files, then names compare case-insensitively: "Music" (dir) <
		// "zip" (dir) < "a.txt" < "B.txt". Arrays.asList is fixed-size but allows set, so the sort
		// works on it in place.
		Collections.sort(dirList, new Comparator<File>() {
			// 排序比较器,按照目录,文件的顺序，目录在前，文件在后
			public int compare(File object1, File object2) {
				return (object1.isDirectory() && !object2.isDirectory()) ? -1
						: (!object1.isDirectory() && object2.isDirectory()) ? 1
								: (object1.getName().toLowerCase().compareTo(
										object2.getName().toLowerCase()) > 0) ? 1
										: (object1.getName().toLowerCase()
												.compareTo(object2.getName()
														.toLowerCase()) < 0) ? (-1)
												: 0;

			}
		});
		// 将HashMap清空，然后把大小放在线程中计算
		sizeMap.clear();
		// The old thread checks its flag before each entry, so it stops after the getSize call it
		// is running finishes.
		if (computeThread != null) {
			computeThread.stopRun();
		}
		// The worker sends one message per entry sized, so rows fill in one at a time instead of
		// after the whole directory is done.
		computeThread = new ComputeThread(ctx, new Handler() {
			public void handleMessage(Message msg) {
				adapt.notifyDataSetChanged();
			}
		}, dirList);
		new Thread(computeThread).start();
	}

	/**
	 * Row taps use the File that getView stores on the row's tag.
	 */
	private void initListViews() {
		adapt = new FileAdapter();
		dirListView.setAdapter(adapt);
		dirListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				File file = (File) view.getTag();
				// Directories are entered in place; anything else opens the shared file dialog.
				if (file.isDirectory()) {
					parentFile = file;
					initDataModel();
					adapt.notifyDataSetChanged();
				} else {
					String ext = null;
					// The extension is the text after the last dot, only when the dot is not the
					// first character: "a.tar.gz" gives "gz", while ".nomedia" and "README" leave
					// ext null, so no MIME type is looked up from a name.
					int idx = file.getName().lastIndexOf(".");
					if (idx > 0) {
						ext = file.getName().substring(idx + 1);
					}
					String mimeType = MimeTypeMap.getSingleton()
							.getMimeTypeFromExtension(ext);
					// mimeType may be null when the extension is unknown or missing.
					FileOperaUtility.showDialog(ctx, file, mimeType, null,
							nHandler);
				}
			}

		});
	}

	private void findViews() {
		dirListView = (ListView) findViewById(R.id.dir_list);
	}

	public class FileAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Reads the activity's dirList each time, so replacing that list (reload or search)
			// and notifying is enough to change what is shown.
			return dirList.size();
		}

		@Override
		public Object getItem(int position) {
			return dirList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final File file = (File) getItem(position);
			// A new row is inflated on every call instead of reusing convertView.
			LinearLayout mainFrame = (LinearLayout) inflater.inflate(
					R.layout.activity_out_item, null);
			ImageView icon = (ImageView) mainFrame.findViewById(R.id.icon);

			if (file.isDirectory()) {
				icon.setImageResource(R.drawable.manage_folder);
			} else {
				icon.setImageResource(R.drawable.manage_file);
			}
			TextView dirName = (TextView) mainFrame.findViewById(R.id.file);
			dirName.setText(file.getName());
			dirName.setTextSize(18);

			//计算文件(夹)大小
			TextView sizeView = (TextView) mainFrame.findViewById(R.id.size);
			// A computed size wins. Without one, plain files show their length at once and
			// directories show the computing text until ComputeThread reaches them.
			if (sizeMap.containsKey(file.getAbsolutePath())) {
				long size = sizeMap.get(file.getAbsolutePath());
				sizeView
						.setText(getString(R.string.downloaded_item_size)
								+ StringUtility.formatSize(size));
			} else {
				if (file.isFile()) {
					long size = file.length();
					sizeView
							.setText(getString(R.string.downloaded_item_size)
									+ StringUtility.formatSize(size));
				} else {
					sizeView.setText(R.string.computing);
				}
			}

			//显示时间
			TextView timeView = (TextView) mainFrame.findViewById(R.id.time);
			// The file's last-modified time is shown as a date only, for example 2021-03-05.
			String date = DateFormat.format("yyyy-MM-dd", file.lastModified())
					.toString();
			timeView.setText(date);

			//操作选择，复制，剪切，删除和重命名
			TextView opeView = (TextView) mainFrame.findViewById(R.id.oprater);
			opeView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(ctx).setSingleChoiceItems(
							R.array.file_opera, 0,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									switch (whichButton) {
									//0为复制，1为剪切，2为重命名，3为删除
									case 0:
										//如果当前文件已经存在于待操作列表中，则先删除
										if (fileList.contains(file
												.getAbsolutePath())) {
											fileList.remove(file
													.getAbsolutePath());
										}
										// Removing and adding again moves the path to the end of
										// fileList, which initOperaView shows first in the strip.
										fileList.add(file.getAbsolutePath());
										// put replaces any earlier mode, so choosing cut after
										// copy for the same file leaves one pending cut.
										operaMap
												.put(file.getAbsolutePath(), OPERA_COPY);
										initOperaView();
										break;
									case 1:
										//如果当前文件已经存在于待操作列表中，则先删除
										if (fileList.contains(file
												.getAbsolutePath())) {
											fileList.remove(file
													.getAbsolutePath());
										}
										fileList.add(file.getAbsolutePath());
										operaMap
												.put(file.getAbsolutePath(), OPERA_CUT);
										initOperaView();
										break;
									case 2:
										final EditText dirName = new EditText(
												OutFileOperaActivity.this);
										dirName.setText(file.getName());
										AlertDialog alert = new AlertDialog.Builder(
												ctx).setTitle(
												R.string.input_name).setView(
												dirName).setPositiveButton(
												R.string.common_confirm,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														String dir = dirName
																.getText()
																.toString();
														// The new name is resolved under the current
														// directory, not under the file's own parent; for a
														// search result these can be different directories.
														File dire = new File(
																parentFile,
																dir);
														// An empty name resolves to the current directory
														// itself, which exists, so it is refused with the
														// exists message.
														if (dire.exists()) {
															Toast
																	.makeText(
																			OutFileOperaActivity.this,
																			R.string.add_fail_exist,
																			Toast.LENGTH_SHORT)
																	.show();

														} else {
															// The rename is done through moveTo on the UI
															// thread, and the listing is reloaded right after.
															FileUtility
																	.moveTo(
																			file
																					.getAbsolutePath(),
																			dire
																					.getAbsolutePath());
															initDataModel();
															adapt
																	.notifyDataSetChanged();
														}
													}
												}).setNegativeButton(
												R.string.common_cancel,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {

													}
												}).create();
										alert.show();
										break;
									case 3:
										LinearLayout lin = (LinearLayout) View
												.inflate(ctx,
														R.layout.wait_view,
														null);
										((TextView) (lin
												.findViewById(R.id.pay_text2)))
												.setText(R.string.deleteing);
										final AlertDialog progressDialog = new AlertDialog.Builder(
												ctx).setView(lin).create();
										// The delete handler ignores msg.what, so success and
										// failure both clear the entry from the pending lists and
										// reload.
										Handler nHandler = new Handler() {
											public void handleMessage(
													Message msg) {
												progressDialog.dismiss();
												fileList.remove(file
														.getAbsolutePath());
												operaMap.remove(file
														.getAbsolutePath());
												initOperaView();
												initDataModel();
												adapt.notifyDataSetChanged();
											}
										};
										progressDialog.show();
										// Delete starts as soon as it is picked in the menu, with
										// no confirmation step.
										new Thread(new DeleteThread(ctx,
												nHandler, file)).start();
										break;
									}
									// Closes the operation chooser after any choice; the rename
									// and delete dialogs started above stay up on their own.
									dialog.dismiss();
								}
							}).create().show();
				}
			});
			// The row's tag is what onItemClick reads to decide between entering a directory and
			// opening a file.
			mainFrame.setTag(file);
			return mainFrame;
		}

	}

	/**
	 * 计算文件(夹)大小的线程
	 */
	class ComputeThread implements Runnable {

		// 处理刷新的Handler
		Handler mHandler = null;

		Context ctx;

		// 是否停止标志
		volatile boolean stopFlag = false;

		/**
		 * The list object passed in at start; initDataModel gives each new thread the dirList
		 * current at that moment.
		 */
		List<File> list;

		public ComputeThread(Context ctx, Handler mHandler, List<File> list) {
			this.ctx = ctx;
			this.list = list;
			this.mHandler = mHandler;
		}

		/**
		 * Called from the UI thread; stopFlag is volatile so the worker sees the change on its
		 * next check.
		 */
		public void stopRun() {
			stopFlag = true;
		}

		public void run() {
			// Runs at background priority so recursive size walks compete less with the UI thread.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			for (File file : list) {
				if (stopFlag) {
					break;
				}
				long size = FileUtility.getSize(file);
				sizeMap.put(file.getAbsolutePath(), size);
				// Each sized entry triggers one adapter refresh through the handler built in
				// initDataModel.
				mHandler.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * Copies one file or folder to the target path off the UI thread and posts 0 on success or 1
	 * on any exception.
	 */
	static class CopyThread implements Runnable {

		File file = null;

		File toFile = null;

		// 处理刷新的Handler
		Handler mHandler = null;

		Context ctx;

		public CopyThread(Context ctx, Handler mHandler, File file, File toFile) {
			this.ctx = ctx;
			this.file = file;
			this.toFile = toFile;
			this.mHandler = mHandler;
		}

		public void run() {
			try {
				FileUtility.copy(file.getAbsolutePath(), toFile
						.getAbsolutePath());
				mHandler.sendEmptyMessage(0);
			} catch (Exception e) {
				mHandler.sendEmptyMessage(1);
			}
		}
	}

	/**
	 * Moves one entry with FileUtility.moveTo, reporting 0 or 1 the same way as CopyThread.
	 */
	static class CutThread implements Runnable {

		File file = null;

		File toFile = null;

		// 处理刷新的Handler
		Handler mHandler = null;

		Context ctx;

		public CutThread(Context ctx, Handler mHandler, File file, File toFile) {
			this.ctx = ctx;
			this.file = file;
			this.mHandler = mHandler;
			this.toFile = toFile;
		}

		public void run() {
			try {
				FileUtility.moveTo(file.getAbsolutePath(), toFile
						.getAbsolutePath());
				mHandler.sendEmptyMessage(0);
			} catch (Exception e) {
				mHandler.sendEmptyMessage(1);
			}
		}
	}

	/**
	 * Deletes one path through FileUtility.delete and reports 0 or 1; the delete handler treats
	 * both the same.
	 */
	static class DeleteThread implements Runnable {

		File file = null;

		// 处理刷新的Handler
		Handler mHandler = null;

		Context ctx;

		public DeleteThread(Context ctx, Handler mHandler, File file) {
			this.ctx = ctx;
			this.file = file;
			this.mHandler = mHandler;
		}

		public void run() {
			try {
				FileUtility.delete(file.getAbsolutePath());
				mHandler.sendEmptyMessage(0);
			} catch (Exception e) {
				mHandler.sendEmptyMessage(1);
			}
		}
	}

	/**
	 * Searches under a directory for a key and hands the found files to the UI thread.
	 */
	static class SearchThread implements Runnable {

		File file = null;

		String key = null;

		// 处理刷新的Handler
		Handler mHandler = null;

		Context ctx;

		public SearchThread(Context ctx, Handler mHandler, File file, String key) {
			this.ctx = ctx;
			this.file = file;
			this.mHandler = mHandler;
			this.key = key;
		}

		public void run() {
			try {
				List<File> list = FileUtility.searchFile(file.getAbsolutePath(),
						key);
				// obtainMessage(0, list) puts the result list in msg.obj, which the search handler
				// casts back to List<File> on what 0.
				Message msg = mHandler.obtainMessage(0, list);
				msg.sendToTarget();
			} catch (Exception e) {
				mHandler.sendEmptyMessage(1);
			}
		}
	}
}
