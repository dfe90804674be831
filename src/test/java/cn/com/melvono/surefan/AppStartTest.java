/*
 * Boots the app through AppHost and checks the main screen's shape: the database file exists,
 * exactly one DownloadService runs, and main_frame holds exactly one child, the decor view of the
 * activity hosted for the current menu entry. Each test relies on tearDown's shutdown to clear the
 * static services and tasks that launch leaves behind.
 */
package cn.com.melvono.surefan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Service;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;

import cn.com.melvono.surefan.activity.DownloadHistoryActivity;
import cn.com.melvono.surefan.activity.DownloadedByTimeActivity;
import cn.com.melvono.surefan.activity.DownloadingActivity;
import cn.com.melvono.surefan.activity.FtpServerActivity;
import cn.com.melvono.surefan.activity.OutFileOperaActivity;
import cn.com.melvono.surefan.service.DownloadService;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric gives each test a fresh application, but AppHost's static state survives between
 * tests, hence the shutdown in tearDown.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@After
	public void tearDown() {
		AppHost.shutdown();
	}

	@Test
	public void startMakesTheDatabaseAndHostsTheDownloadingScreen() throws Exception {
		Activity main = AppHost.launch().get();
		// The file exists only once something has opened the database through
		// SurefanDatabaseHelper, which starting the app does.
		assertTrue(AppHost.app().getDatabasePath("surefan.db").exists());
		// Called again after launch, this starts nothing new and returns the services already
		// running.
		List<Service> services = AppHost.runServices();
		assertEquals(1, services.size());
		assertTrue(services.get(0) instanceof DownloadService);
		FrameLayout frame = (FrameLayout) main.findViewById(R.id.main_frame);
		assertEquals(1, frame.getChildCount());
		// The local activity manager keys each hosted child by its menu id, so this finds the
		// screen the app shows first.
		Activity child = ((ActivityGroup) main).getLocalActivityManager().getActivity(SurefanDownloader.MENU_DOWNLOADING);
		assertTrue(child instanceof DownloadingActivity);
		// Asserting the same instance proves the frame shows that child's own window.
		assertSame(child.getWindow().getDecorView(), frame.getChildAt(0));
	}

	@Test
	public void eachMenuEntryHostsItsScreenAndIsChecked() throws Exception {
		Activity main = AppHost.launch().get();
		FrameLayout frame = (FrameLayout) main.findViewById(R.id.main_frame);
		int[] ids = { R.id.downloading, R.id.ftpdownload, R.id.downloaded, R.id.downloadhistory, R.id.downloadmanage };
		Class<?>[] screens = { DownloadingActivity.class, FtpServerActivity.class, DownloadedByTimeActivity.class,
				DownloadHistoryActivity.class, OutFileOperaActivity.class };
		for (int i = 0; i < ids.length; i++) {
			View entry = main.findViewById(ids[i]);
			entry.performClick();
			// Each menu entry's tag, as a string, is the id its screen is hosted under; a missing
			// tag would become the text null and find nothing.
			Activity child = ((ActivityGroup) main).getLocalActivityManager().getActivity(entry.getTag() + "");
			assertSame(screens[i], child.getClass());
			assertSame(child.getWindow().getDecorView(), frame.getChildAt(0));
			// Switching replaces the frame's child instead of stacking another, so the count stays
			// 1 on every pass.
			assertEquals(1, frame.getChildCount());
			for (int id : ids) {
				// Only the entry just clicked is checked, and the other four are cleared.
				assertEquals(id == ids[i], ((CheckedTextView) main.findViewById(id)).isChecked());
			}
		}
		assertFalse(main.isFinishing());
	}
}
