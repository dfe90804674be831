/*
 * Offers action menus for downloaded files as Android dialogs, where the chosen row index selects
 * the action. showDialog picks a menu from substrings of the MIME type. A null or unmatched type
 * goes to showTypeSelectDialog, which calls showDialog again with a MIME type for the category the
 * user picks. Actions open the file with ACTION_VIEW, rename it, extract an archive on a worker
 * thread, set a ringtone or wallpaper, or delete the file and mark its DownloaderBean with state
 * 5. Each action that changes the file tells the caller by sending message 0 to its Handler.
 */
package cn.com.melvono.surefan.utility;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.com.melvono.surefan.R;
import cn.com.melvono.surefan.bean.DownloaderBean;
import cn.com.melvono.surefan.bean.GuoType;
import cn.com.melvono.surefan.provider.DownloaderProvider;

import java.io.File;

public class FileOperaUtility {

	static public void showDialog(final Context ctx, final File file, final String mimeType, final DownloaderBean bean, final Handler mHandler) {
		// With no known type, the user first picks a category, and that choice leads back here
		// with a concrete type.
		if (mimeType == null) {
			showTypeSelectDialog(ctx, file, bean, mHandler);
		} else if (mimeType.indexOf("rar") >= 0 || mimeType.indexOf("zip") >= 0) {
			new AlertDialog.Builder(ctx).setSingleChoiceItems(R.array.zip_item, 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					switch (whichButton) {
					case 0:
						// The wait dialog stays up until the worker thread reports back through
						// nHandler.
						final LinearLayout lin = (LinearLayout) View.inflate(ctx, R.layout.wait_view, null);
						final AlertDialog progressDialog = new AlertDialog.Builder(ctx).setView(lin).create();
					
						// Created inside onClick, this handler is bound to the calling thread's
						// looper. Its handleMessage therefore runs there, so it can dismiss the
						// dialog and show toasts. It reads 0 as extracted and 1 as failed,
						// matching what UnzipThread sends.
						final Handler nHandler = new Handler() {
							public void handleMessage(Message msg) {
								progressDialog.dismiss();
								switch (msg.what) {
									case 0:
										Toast.makeText(ctx, ctx.getString(R.string.extract_success, file.getAbsolutePath() + "_release"), Toast.LENGTH_SHORT).show();
										// Only a successful extraction is passed on to the caller
										// as message 0.
										mHandler.sendEmptyMessage(0);
										break;
									case 1:
										Toast.makeText(ctx, R.string.extract_fail, Toast.LENGTH_SHORT).show();
										break;
								}
							}
						};
						progressDialog.show();
						new Thread(new UnzipThread(ctx, nHandler, file)).start();

						break;
					case 1:
						showTypeSelectDialog(ctx, file, bean, mHandler);
						break;
					case 2:
						showRenameDialog(ctx, file, bean, mHandler);
						break;
					// The last row of each menu deletes the file. When a download record exists it
					// is first set to state 5 and saved, and then the caller is told.
					case 3:
						if (bean != null) {
							bean.setState(5);
							DownloaderProvider.updateDownloadTask(ctx, bean, true);
						}
						file.delete();
						mHandler.sendEmptyMessage(0);
						break;
					}
					dialog.dismiss();
				}
			}).create().show();
		} else if (mimeType.indexOf("application/") >= 0) {
			new AlertDialog.Builder(ctx).setSingleChoiceItems(
					R.array.common_item, 
					0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					switch (whichButton) {
					case 0:
						try {
							Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(file), mimeType);
							
							ctx.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(ctx, R.string.open_fail, Toast.LENGTH_SHORT).show();
						}
						break;
					case 1:
						showTypeSelectDialog(ctx, file, bean, mHandler);
						break;
					case 2:
						showRenameDialog(ctx, file, bean, mHandler);
						break;
					case 3:
						if (bean != null) {
							bean.setState(5);
							DownloaderProvider.updateDownloadTask(ctx, bean, true);
						}
						file.delete();
						mHandler.sendEmptyMessage(0);
						break;
					}
					dialog.dismiss();
				}
			}).create().show();
		} else if (mimeType.indexOf("audio/") >= 0) {
			new AlertDialog.Builder(ctx).setSingleChoiceItems(
					R.array.ring_item, 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					switch (whichButton) {
					case 0:
						try {
							Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(file), mimeType);
							ctx.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
							Toast.makeText(ctx, R.string.open_fail, Toast.LENGTH_SHORT).show();
						}
						break;
					case 1:
						showTypeSelectDialog(ctx, file, bean, mHandler);
						break;
					case 2:
						showRenameDialog(ctx, file, bean, mHandler);
						break;
					case 3:
						// The ringtone needs a MediaStore content URI rather than a file path. The
						// file is therefore looked up in external audio by its display name alone.
						Uri mBaseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
						StringBuilder where = new StringBuilder();
						where.append(MediaStore.Audio.Media.DISPLAY_NAME + " = ? ");

						Cursor mCursor = ctx.getContentResolver().query(
								mBaseUri, null, where.toString() , new String[]{file.getName()}, null);
						try {
							// A file that is not indexed yields zero rows and only a failure
							// toast. When several rows share the name, the first row's _id is
							// used.
							if (mCursor.getCount() <= 0) {
								Toast.makeText(ctx, R.string.set_ring_fail, Toast.LENGTH_SHORT).show();
							} else {
								mCursor.moveToNext();
								long newId = mCursor.getLong(mCursor.getColumnIndex("_id"));
								Uri mSelectedUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, newId);
								// For example, a row with _id 42 becomes the external audio URI
								// with "/42" appended.
								RingtoneManager.setActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE, mSelectedUri);
								Toast.makeText(ctx, R.string.set_ring_success, Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							Toast.makeText(ctx, R.string.set_ring_fail, Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						} finally {
							mCursor.close();
						}
						break;
					case 4:
						mBaseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
						where = new StringBuilder();
						where.append(MediaStore.Audio.Media.DISPLAY_NAME + " = ? ");

						mCursor = ctx.getContentResolver().query(
								mBaseUri, null, where.toString() , new String[]{file.getName()}, null);
						try {
							if (mCursor.getCount() <= 0) {
								Toast.makeText(ctx, R.string.set_ring_fail, Toast.LENGTH_SHORT).show();
							} else {
								mCursor.moveToNext();
								long newId = mCursor.getLong(mCursor.getColumnIndex("_id"));
								Uri mSelectedUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, newId);
								// The lookup is the same as in row 3; only the ringtone type
								// differs.
								RingtoneManager.setActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_NOTIFICATION, mSelectedUri);
								Toast.makeText(ctx, R.string.set_ring_success, Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							Toast.makeText(ctx, R.string.set_ring_fail, Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						} finally {
							mCursor.close();
						}
						break;
					case 5:
						mBaseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
						where = new StringBuilder();
						where.append(MediaStore.Audio.Media.DISPLAY_NAME + " = ? ");

						mCursor = ctx.getContentResolver().query(
								mBaseUri, null, where.toString() , new String[]{file.getName()}, null);
						try {
							if (mCursor.getCount() <= 0) {
								Toast.makeText(ctx, R.string.set_ring_fail, Toast.LENGTH_SHORT).show();
							} else {
								mCursor.moveToNext();
								long newId = mCursor.getLong(mCursor.getColumnIndex("_id"));
								Uri mSelectedUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, newId);
								// The lookup is the same as in row 3, this time for the alarm
								// sound.
								RingtoneManager.setActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_ALARM, mSelectedUri);
								Toast.makeText(ctx, R.string.set_ring_success, Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							Toast.makeText(ctx, R.string.set_ring_fail, Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						} finally {
							mCursor.close();
						}
						break;
					case 6:
						if (bean != null) {
							bean.setState(5);
							DownloaderProvider.updateDownloadTask(ctx, bean, true);
						}
						file.delete();
						mHandler.sendEmptyMessage(0);
						break;
					}
					dialog.dismiss();
				}
			}).create().show();
		} else if (mimeType.indexOf("video/") >= 0) {
			new AlertDialog.Builder(ctx).setSingleChoiceItems(
					R.array.common_item, 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					switch (whichButton) {
					case 0:
						try {
							Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(file), mimeType);
							
							ctx.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(ctx, R.string.open_fail, Toast.LENGTH_SHORT).show();
						}
						break;
					case 1:
						showTypeSelectDialog(ctx, file, bean, mHandler);
						break;
					case 2:
						showRenameDialog(ctx, file, bean, mHandler);
						break;
					case 3:
						if (bean != null) {
							bean.setState(5);
							DownloaderProvider.updateDownloadTask(ctx, bean, true);
						}
						file.delete();
						mHandler.sendEmptyMessage(0);
						break;
					}
					dialog.dismiss();
				}
			}).create().show();
		} else if (mimeType.indexOf("image/") >= 0) {
			new AlertDialog.Builder(ctx).setSingleChoiceItems(
					R.array.image_item, 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					switch (whichButton) {
					case 0:
						try {
							Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(file), mimeType);
							
							ctx.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(ctx, R.string.open_fail, Toast.LENGTH_SHORT).show();
						}
						break;
					case 1:
						showTypeSelectDialog(ctx, file, bean, mHandler);
						break;
					case 2:
						showRenameDialog(ctx, file, bean, mHandler);
						break;
					case 3:
						try {
							// Decoding and wallpaper errors are all caught and reported as a
							// failed-wallpaper toast.
							ctx.setWallpaper(BitmapFactory.decodeFile(file.getAbsolutePath()));
							Toast.makeText(ctx, R.string.set_wallpaper_success, Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							Toast.makeText(ctx, R.string.set_wallpaper_fail, Toast.LENGTH_SHORT).show();
						}
						break;
					case 4:
						if (bean != null) {
							bean.setState(5);
							DownloaderProvider.updateDownloadTask(ctx, bean, true);
						}
						file.delete();
						mHandler.sendEmptyMessage(0);
						break;
					}
					dialog.dismiss();
				}
			}).create().show();
		} else {
			showTypeSelectDialog(ctx, file, bean, mHandler);
		}
	}

	/**
	 * Its single row, index 0, removes the record and the file. It uses the same steps as the
	 * delete rows in showDialog.
	 */
	public static void showDeleteDialog(final Context ctx, final File file, final DownloaderBean bean, final Handler mHandler) {
		new AlertDialog.Builder(ctx).setSingleChoiceItems(
				R.array.no_exist_item, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
				case 0:
					if (bean != null) {
						bean.setState(5);
						DownloaderProvider.updateDownloadTask(ctx, bean, true);
					}
					file.delete();
					mHandler.sendEmptyMessage(0);
					break;
				}
				dialog.dismiss();
			}
		}).create().show();
	}
	
	/**
	 * The dialog is pre-filled with the current name. On confirm the file is renamed within its
	 * own directory, and then the stored task name, the bean's name and type, and the media index
	 * are updated. Cancel only closes the dialog.
	 */
	public static void showRenameDialog(final Context ctx, final File file, final DownloaderBean bean, final Handler mHandler) {
		final EditText textView = new EditText(ctx);
		textView.setText(file.getName());
		textView.setPadding(5, 2, 5, 2);
		new AlertDialog.Builder(ctx).setTitle(R.string.rename).setView(textView).
			setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String name = textView.getText().toString();
					String path = file.getParent();
					// The entered text is used as-is. An empty name makes the destination the
					// parent directory itself, which already exists.
					File dest = new File(path + "/" + name);
					// An existing name is refused, as renameTo would replace that file.
					if (dest.exists() || !file.renameTo(dest)) {
						// Existence is tested again here, so a failed rename onto a free name
						// shows the file-error message instead.
						Toast.makeText(ctx, dest.exists() ? R.string.add_fail_exist : R.string.download_status_file_error, Toast.LENGTH_SHORT).show();
						return;
					}
					// file still holds the old path because File objects never change. For
					// example, renaming "a.mp3" to "b.mp3" passes the parent path, "a.mp3" and
					// "b.mp3".
					DownloaderProvider.updateDownloadTaskName(ctx, path, file.getName(), name);
					if (bean != null) {
						// The type comes from the text after the last dot: "song.mp3" gives "mp3".
						// A name without a dot gives an empty extension.
						int idx = name.lastIndexOf(".");
						String ext = "";
						if (idx >= 0) {
							ext = name.substring(idx + 1);
						}
						String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
						
						// The bean keeps the type as the enum's ordinal, so reordering GuoType
						// constants would change stored values.
						int type = GuoType.getTypeByMime(mimeType).ordinal();
						
						bean.setName(name);
						bean.setType(type);
						DownloaderProvider.updateDownloadTask(ctx, bean);
						
						// For audio, a media scan is requested for the new path. The ringtone
						// actions above find files in MediaStore by display name.
						if (GuoType.getTypeByMime(mimeType) == GuoType.AUDIO) {
							Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dest));
							ctx.sendBroadcast(intent);
						}
					}

					mHandler.sendEmptyMessage(0);
				}
			}).setNegativeButton(R.string.common_cancel, null).create().show();
	}
	/**
	 * Rows 0 to 4 map to application, audio, video, image and zip types. Each reopens showDialog
	 * with that category's menu, and row 4 reaches the archive branch.
	 */
	public static void showTypeSelectDialog(final Context ctx, final File file, final DownloaderBean bean, final Handler mHandler) {
		new AlertDialog.Builder(ctx).setSingleChoiceItems(
				R.array.open_type_option, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
				case 0:
					showDialog(ctx, file, "application/*", bean, mHandler);
					break;
				case 1:
					showDialog(ctx, file, "audio/*", bean, mHandler);
					break;
				case 2:
					showDialog(ctx, file, "video/*", bean, mHandler);
					break;
				case 3:
					showDialog(ctx, file, "image/*", bean, mHandler);
					break;
				case 4:
					showDialog(ctx, file, "application/zip", bean, mHandler);
					break;
				}
				dialog.dismiss();
			}
			
		}).create().show();
	}
	/**
	 * Runs on a worker thread and reports the outcome only through the handler: 0 on success, 1 on
	 * any exception.
	 */
	static class UnzipThread implements Runnable {
		public UnzipThread(Context ctx, Handler mHandler, File file) {
			super();
			this.ctx = ctx;
			this.file = file;
			this.mHandler = mHandler;
		}
		Context ctx;
		File file = null;
		Handler mHandler = null;
		@Override
		public void run() {
			// Output goes to a sibling directory named after the archive with "_release" added,
			// for example "x.zip" becomes "x.zip_release".
			File tofile = new File(file.getAbsolutePath() + "_release");
			tofile.mkdir();
			try {
				ZipManager.releaseZipToFile(file.getAbsolutePath(), tofile.getAbsolutePath());
				mHandler.sendEmptyMessage(0);
			} catch (Exception e) {
				// On failure the output directory is removed before failure is reported.
				tofile.delete();
				mHandler.sendEmptyMessage(1);
			}
		}
	}
}
