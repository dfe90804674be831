/*
 * Covers the main screen's option menu and the two settings that start the clipboard monitor and
 * the floating progress window, both at once and on the next start of the app. Services are
 * checked through AppHost.runServices. FlowWindow.showView is a static field that holds the
 * floating view while it is shown, so tearDown cancels it before shutting the app down, which
 * keeps one test's window out of the next.
 */
package cn.com.melvono.surefan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.melvono.surefan.activity.AddTaskActivity;
import cn.com.melvono.surefan.activity.SettingActivity;
import cn.com.melvono.surefan.bean.DownloaderBean;
import cn.com.melvono.surefan.provider.DownloaderProvider;
import cn.com.melvono.surefan.service.DownloadService;
import cn.com.melvono.surefan.service.MonitorService;
import cn.com.melvono.surefan.widget.FlowWindow;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	Activity main;

	@Before
	public void setUp() throws Exception {
		main = AppHost.launch().get();
	}

	@After
	public void tearDown() {
		FlowWindow.cancelProgress();
		AppHost.shutdown();
	}

	static boolean running(Class<?> type) throws Exception {
		// runServices lists the running service instances, so the type is matched by isInstance.
		return AppHost.runServices().stream().anyMatch(type::isInstance);
	}

	/** Whether the window manager shows the view, once the main looper has run. */
	static boolean attached(android.view.View view) {
		// Adding a window is posted to the main looper, so the looper must run before the view can
		// report that it is attached.
		ShadowLooper.idleMainLooper();
		return view.isAttachedToWindow();
	}

	@Test
	public void optionsMenuOpensSettingsAddTaskAndTheMarket() throws Exception {
		shadowOf(main).clickMenuItem(R.id.setting);
		assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.add_new);
		// openStarted opens the activity that main has just started; a menu-opened task starts
		// with an empty URL.
		AddTaskActivity add = AppHost.openStarted();
		assertEquals("", ((TextView) add.findViewById(R.id.task_url)).getText().toString());
		shadowOf(main).clickMenuItem(R.id.update);
		Intent market = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// The update item opens a market search for the app's own package.
		assertEquals("market://search?q=pname:cn.com.melvono.surefan", market.getData().toString());
	}

	@Test
	public void settingsStoreTheirBoxesAndTheStartHonoursThem() throws Exception {
		SettingActivity setting = AppHost.open(new Intent(main, SettingActivity.class));
		CheckBox monitor = (CheckBox) setting.findViewById(R.id.monitor_clipbroad);
		CheckBox flow = (CheckBox) setting.findViewById(R.id.open_flowwindow);
		// Both boxes start unchecked on a fresh install.
		assertFalse(monitor.isChecked() || flow.isChecked());
		monitor.performClick();
		assertTrue(running(MonitorService.class));
		monitor.performClick();
		assertFalse(running(MonitorService.class));
		flow.performClick();
		assertTrue(attached(FlowWindow.showView));
		flow.performClick();
		// Turning the window off both removes it and clears the static field.
		assertNull(FlowWindow.showView);
		monitor.performClick();
		flow.performClick();
		FlowWindow.cancelProgress();
		// Both boxes are left on, and the app is shut down to test what a new start does with
		// them.
		AppHost.shutdown();

		setting = AppHost.open(new Intent(main, SettingActivity.class));
		assertTrue(((CheckBox) setting.findViewById(R.id.monitor_clipbroad)).isChecked());
		assertTrue(((CheckBox) setting.findViewById(R.id.open_flowwindow)).isChecked());
		AppHost.shutdown();
		// onCreate alone must start the monitor; the floating window only appears once the
		// launcher activity is launched.
		AppHost.app().onCreate();
		assertTrue(running(MonitorService.class));
		AppHost.launch();
		assertTrue(attached(FlowWindow.showView));
	}

	@Test
	public void copiedDownloadLinksOpenAddTask() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Only the Content-Type decides each path's result; -1 sends no body at all.
			exchange.getResponseHeaders().add("Content-Type", exchange.getRequestURI().getPath().equals("/page") ? "text/html" : "application/octet-stream");
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			// The monitor reads this preference key when the application is created.
			PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("monitor_clipboard", true).commit();
			AppHost.app().onCreate();
			assertTrue(running(MonitorService.class));
			ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
			for (String text : new String[] { base + "/page", "just words", base + "/notes.txt" }) {
				clipboard.setText(text);
				// A link that must be ignored produces no event to wait for, so a fixed pause
				// comes before checking that nothing started; getNextStartedActivity also consumes
				// any intent it finds.
				SystemClock.sleep(3200);
				assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
			}
			// Both are served as octet-stream; even the link without an extension opens AddTask,
			// while the .txt link above was ignored despite the same type.
			for (String text : new String[] { base + "/file.zip", base + "/file" }) {
				clipboard.setText(text);
				AppHost.waitFor(() -> shadowOf(AppHost.app()).peekNextStartedActivity() != null, 5000);
				Intent add = shadowOf(AppHost.app()).getNextStartedActivity();
				assertEquals(AddTaskActivity.class.getName(), add.getComponent().getClassName());
				assertEquals(text, add.getData().toString());
			}
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void flowWindowCyclesTasksOpensTheAppAndMoves() throws Exception {
		DownloaderBean bean = DownloaderProvider.addDownloadTask(main, "http://127.0.0.1:1/f.bin", main.getCacheDir().getAbsolutePath(), "f.bin", "", 4);
		// 250 finished of 1000 gives the 25 percent checked below.
		bean.setLength(1000);
		bean.setFinish(250);
		DownloadService.addDownloadTask(main, bean, false);
		FlowWindow.showProgress(main);
		final TextView title = (TextView) FlowWindow.showView.findViewById(R.id.title);
		// The window fills its title from its own thread, so the test waits for it.
		AppHost.waitFor(() -> "f.bin".equals(title.getText().toString()), 15000);
		assertEquals(25, ((ProgressBar) FlowWindow.showView.findViewById(R.id.down_progress)).getProgress());

		long now = SystemClock.uptimeMillis();
		FlowWindow.showView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
		// A move of only 2 pixels counts as a tap, which opens the app's main activity.
		FlowWindow.showView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 52, 52, 0));
		assertEquals(SurefanDownloader.class.getName(), shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
		FlowWindow.showView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
		// A move of 100 by 110 pixels counts as a drag: it changes the window's layout position,
		// and the UP after it starts nothing.
		FlowWindow.showView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 150, 160, 0));
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) FlowWindow.showView.getLayoutParams();
		assertEquals(115, params.x);
		assertEquals(100, params.y);
		FlowWindow.showView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 150, 160, 0));
		assertNull(shadowOf(AppHost.app()).getNextStartedActivity());

		android.view.View shown = FlowWindow.showView;
		FlowWindow.cancelProgress();
		// The shown view is kept first because cancelProgress leaves nothing to check through the
		// static field.
		assertFalse(attached(shown));
	}
}
