/*
 * Shows a small draggable overlay that cycles through active downloads, showing each one's name
 * and progress. showProgress replaces any existing overlay with a new one. On its first call it
 * also starts one background RefreshTask. That thread polls DownloadService and posts messages to
 * mHandler, which updates the views on the handler's thread. The static showView is shared state:
 * handler updates are skipped once cancelProgress clears it, and a delayed timeout removes a view
 * only if it is still the current one.
 */
package cn.com.melvono.surefan.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.melvono.surefan.R;
import cn.com.melvono.surefan.SurefanDownloader;
import cn.com.melvono.surefan.bean.DownloaderBean;
import cn.com.melvono.surefan.download.DownloadTask;
import cn.com.melvono.surefan.service.DownloadService;

import java.util.List;

public class FlowWindow {

	/**
	 * The overlay currently attached, or null before the first show and after cancelProgress; each
	 * showProgress call replaces it.
	 */
	public static FrameLayout showView = null;
	public static void showProgress(final Context ctx) {
		final WindowManager mWM = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		try {
			// Detaching the previous overlay first keeps only one attached; on the first call
			// showView is null, and the resulting exception is ignored.
			mWM.removeView(showView);
		} catch (Exception e1) {
			// do nothing
		}
		showView = (FrameLayout) View.inflate(ctx, R.layout.flow_window_item, null);
		showView.setBackgroundResource(R.drawable.flow_window);
		final WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();
		mParams.height = 40;
		mParams.width = 100;
		mParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

		mParams.format = PixelFormat.TRANSPARENT;
		// TYPE_PHONE is a system window type, so the overlay floats above other applications'
		// windows.
		mParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		mParams.setTitle("Toast");
		mParams.gravity = Gravity.LEFT | Gravity.TOP;
		// The start position is 220 px from the left at the top edge, measured from the LEFT|TOP
		// gravity origin.
		mParams.x = 220;
		mParams.y = 0;
		mParams.verticalMargin = 0;
		mParams.horizontalMargin = 0;
		showView.setOnTouchListener(new View.OnTouchListener() {
			Rect rect = null;
			boolean moveAction = false;

			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;
				int action = event.getAction();
				final int x = (int) event.getRawX();
				final int y = (int) event.getRawY();

				switch (action) {
				case MotionEvent.ACTION_DOWN:
					// This 20 by 20 px box around the touch-down point decides tap versus drag:
					// moves that stay inside it still count as a tap.
					rect = new Rect(x - 10, y - 10, x + 10, y + 10);
					ret = true;
					moveAction = false;
					break;
				case MotionEvent.ACTION_MOVE:
					// Once the finger leaves the box, moveAction stays set, so the window keeps
					// following even if the finger returns inside.
					if (!rect.contains(x, y) || moveAction) {
						moveAction = true;
						// The window is offset from the finger; a touch at (300, 400) places it at
						// (265, 340).
						mParams.x = x - 35;
						mParams.y = y - 60;
						mWM.updateViewLayout(v, mParams);
					}
					ret = true;
					break;
				case MotionEvent.ACTION_UP:
					// A release with no drag opens the downloader screen.
					if (!moveAction) {
						Intent intent = new Intent(ctx, SurefanDownloader.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						ctx.startActivity(intent);
					} else {
						mParams.x = x - 35;
						mParams.y = y - 60;
						mWM.updateViewLayout(v, mParams);
					}
					ret = true;
					break;
				}
				return ret;
			}
		});
		mWM.addView(showView, mParams);
		// Only one refresh thread is started; later calls reuse it.
		if(task==null) {
			task = new RefreshTask();
			new Thread(task).start();
		}
	}
	
	public static void showProgress(final Context ctx, long showtime) {
		showProgress(ctx);
		// Code 0 carrying the view reaches the last branch of handleMessage, which hides this
		// overlay after showtime milliseconds.
		Message message = mHandler.obtainMessage(0, showView);
		mHandler.sendMessageDelayed(message, showtime);
	}

	public static void cancelProgress() {
		try {
			WindowManager mWM = (WindowManager) showView.getContext().getSystemService(Context.WINDOW_SERVICE);
			mWM.removeView(showView);
		} catch (Exception e) {
			//当窗口存在的时候，才去取消显示
		}
		showView = null;
	}
	/**
	 * Message codes: 1 shows a DownloadTask's progress, 2 clears the display, and any other
	 * message carrying a View removes the overlay.
	 */
	public static Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.what==1&&showView!=null) {
				DownloadTask down = (DownloadTask) msg.obj; 
				DownloaderBean bean = down.getFetchInfo();
				if(showView!=null) {
					ProgressBar bar = (ProgressBar)showView.findViewById(R.id.down_progress);
					bar.setVisibility(View.VISIBLE);
					if(bean.getFinish()==0) {
						bar.setProgress(0);
					} else {
						// Integer percentage: finish 250 of length 1000 gives 25.
						bar.setProgress((int) ((bean.getFinish()*100)/bean.getLength()));
					}
					TextView tv = (TextView)showView.findViewById(R.id.title);
					tv.setPaintFlags(Paint.FAKE_BOLD_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
					if(down.getFinalState() > 50) {
						tv.setTextColor(Color.RED);
					} else {
						tv.setTextColor(Color.WHITE);
					}
					tv.setText(bean.getName());
				}
			} else if(msg.what == 2 && showView!=null) {
				//hide
				ProgressBar bar = (ProgressBar)showView.findViewById(R.id.down_progress);
				bar.setVisibility(View.INVISIBLE);
				TextView tv = (TextView)showView.findViewById(R.id.title);
				tv.setText("");
			} else if(msg.obj instanceof View) {
				View view = (View) msg.obj;
				// A timeout from an earlier showProgress call finds a newer showView, so it does
				// nothing.
				if(view==showView) {
					cancelProgress();
				}
			}
		}
	};
	
	private static boolean stopFlag= false;
	private static RefreshTask task;
	public static class RefreshTask implements Runnable {
		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
			while(!stopFlag) {
				List<DownloadTask> list  = DownloadService.getDownloadingList();
				// With nothing downloading, the display is cleared and polling waits 10 s.
				if(list.size()==0) {
					try {
						Message message = mHandler.obtainMessage(2, null);
						mHandler.sendMessage(message);
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Each active download is shown for 5 s in turn before the list is fetched again.
				for(DownloadTask fetch: list) {
					Message message = mHandler.obtainMessage(1, fetch);
					mHandler.sendMessage(message);
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

}
