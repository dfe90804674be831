/*
 * Exercises the task screens that the main ActivityGroup hosts: adding a task, the downloading
 * list, the history and finished-by-time lists with their item dialogs, reloads after the host is
 * closed, and the search key. Rows are written straight to DownloaderProvider by row(), which sets
 * a state and a finish time and can place an empty file in a cache folder, so each screen reads
 * them as if the app had left them there. clickChild reproduces a user's tap on an
 * ExpandableListView child, and AppHost supplies the latest dialog and its buttons and waits for
 * lists that reload on background threads.
 */
package cn.com.melvono.surefan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.melvono.surefan.activity.AddTaskActivity;
import cn.com.melvono.surefan.activity.DownloadHistoryActivity;
import cn.com.melvono.surefan.activity.DownloadedActivity;
import cn.com.melvono.surefan.activity.DownloadingActivity;
import cn.com.melvono.surefan.bean.DownloaderBean;
import cn.com.melvono.surefan.bean.GuoType;
import cn.com.melvono.surefan.download.DownloadTask;
import cn.com.melvono.surefan.provider.DownloaderProvider;
import cn.com.melvono.surefan.service.DownloadService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TaskScreensTest {
	ActivityController<Activity> controller;
	Activity main;
	File folder;

	@Before
	public void setUp() throws Exception {
		// The controller is kept so that one test can destroy the main activity itself.
		controller = AppHost.launch();
		main = controller.get();
		// All task files go in this cache folder; row() and the existence checks both use it.
		folder = new File(main.getCacheDir(), "downloads");
		folder.mkdirs();
	}

	@After
	public void tearDown() {
		AppHost.shutdown();
	}

	/** A row in the given state, as the app leaves it; a finished one may have its file. */
	DownloaderBean row(String name, int state, long finishTime, boolean withFile) throws Exception {
		// addDownloadTask sets neither state nor finish time, so both are set afterwards and
		// written back with updateDownloadTask.
		DownloaderBean bean = DownloaderProvider.addDownloadTask(main, "http://127.0.0.1:1/" + name, folder.getAbsolutePath(), name, "", GuoType.OTHER.ordinal());
		bean.setState(state);
		bean.setFinishTime(finishTime);
		DownloaderProvider.updateDownloadTask(main, bean);
		if (withFile) {
			// An empty file is enough for the screen to find it on disk; a finished row without
			// one is shown in red.
			new FileOutputStream(new File(folder, name)).close();
		}
		return bean;
	}

	/** Clicks the child as a user does, with only its group expanded. */
	static void clickChild(ExpandableListView list, int group, int child) {
		// Every group is collapsed first so that the flat position below holds: each collapsed
		// group takes one row, so group 2, child 1 sits at 2 + 1 + 1 = 4.
		for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
			list.collapseGroup(i);
		}
		list.expandGroup(group);
		View view = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
		list.performItemClick(view, group + 1 + child, 0);
	}

	@Test
	public void addTaskRefusesBadInputAndWaitStoresTheTaskPaused() throws Exception {
		AddTaskActivity add = AppHost.open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:1/dir/a%20b.zip?x=1")));
		EditText url = (EditText) add.findViewById(R.id.task_url);
		EditText name = (EditText) add.findViewById(R.id.task_name);
		EditText path = (EditText) add.findViewById(R.id.task_path);
		// The name is the last path segment, decoded, with the query dropped.
		assertEquals("a b.zip", name.getText().toString());
		assertEquals(GuoType.APPLICATION.getFileDirPath(), path.getText().toString());
		// The default folder is replaced so that the existing-file check below looks in the test
		// folder.
		path.setText(folder.getAbsolutePath());

		url.setText("mailto:x");
		add.findViewById(R.id.task_confirm).performClick();
		assertEquals(add.getString(R.string.add_fail_url), ShadowToast.getTextOfLatestToast());
		url.setText("http://127.0.0.1:1/a.zip");
		name.setText(" ");
		add.findViewById(R.id.task_confirm).performClick();
		assertEquals(add.getString(R.string.add_fail_name), ShadowToast.getTextOfLatestToast());
		name.setText("there.zip");
		new FileOutputStream(new File(folder, "there.zip")).close();
		add.findViewById(R.id.task_confirm).performClick();
		assertEquals(add.getString(R.string.add_fail_exist), ShadowToast.getTextOfLatestToast());
		// None of the three refusals stored a row.
		assertEquals(0, DownloaderProvider.listAllTask(main).size());

		name.setText("later.zip");
		// wait_confirm stores the task and closes the screen, leaving the task paused and not
		// running.
		add.findViewById(R.id.wait_confirm).performClick();
		assertTrue(add.isFinishing());
		List<DownloaderBean> rows = DownloaderProvider.listAllDownloadingTask(main);
		assertEquals(1, rows.size());
		DownloadTask task = DownloadService.getDownloadTaskById(rows.get(0).getId());
		assertEquals(DownloadTask.STATUS_PAUSE, task.getFinalState());
		assertFalse(task.isRun());
		// the next task opens in the folder used last
		AddTaskActivity next = AppHost.open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:1/b.zip")));
		assertEquals(folder.getAbsolutePath(), ((EditText) next.findViewById(R.id.task_path)).getText().toString());
	}

	@Test
	public void downloadingScreenListsTasksAndItsDialogDeletesOne() throws Exception {
		DownloaderBean bean = null;
		// Twenty tasks are more than the list shows at once; the last one gets a temp file so its
		// removal can be seen.
		for (int i = 0; i < 20; i++) {
			bean = DownloaderProvider.addDownloadTask(main, "http://127.0.0.1:1/" + i + ".bin", folder.getAbsolutePath(), i + ".bin", "", 4);
			DownloadService.addDownloadTask(main, bean, false);
		}
		bean.getTempFile().createNewFile();
		Intent intent = new Intent(main, cn.com.melvono.surefan.activity.DownloadingActivity.class).putExtra("SELECT_ID", bean.getId());
		Activity screen = AppHost.open(intent);
		ListView list = (ListView) screen.findViewById(R.id.downloading_list);
		// SELECT_ID scrolled the list to the selected last row rather than opening it at the top.
		assertTrue(list.getLastVisiblePosition() == 19 && list.getFirstVisiblePosition() > 0);
		View item = list.getAdapter().getView(19, null, list);
		assertEquals("19.bin", ((TextView) item.findViewById(R.id.title)).getText().toString());
		// A new paused task shows 0% followed by four spaces and the paused status.
		assertEquals(screen.getString(R.string.downloaded_item_progress) + "0%    " + screen.getString(R.string.download_status_pause),
				((TextView) item.findViewById(R.id.progress)).getText().toString());
		list.performItemClick(item, 19, 19);
		// The first dialog item deletes the task: its temp file, its row and its place in the
		// service all go, leaving 19.
		shadowOf(AppHost.dialog()).clickOnItem(0);
		assertFalse(bean.getTempFile().exists());
		assertNull(DownloadTest.row(main, bean.getId()));
		assertEquals(19, DownloadService.getDownloadingList().size());
	}

	@Test
	public void historyDialogDownloadsAgainEditsOrDeletes() throws Exception {
		// Finish times 1 and 2 put gone.bin at child 0 and other.bin at child 1.
		DownloaderBean gone = row("gone.bin", 5, 1, false);
		DownloaderBean other = row("other.bin", 5, 2, false);
		main.findViewById(R.id.downloadhistory).performClick();
		DownloadHistoryActivity history = (DownloadHistoryActivity) ((ActivityGroup) main).getLocalActivityManager().getCurrentActivity();
		ExpandableListView list = (ExpandableListView) history.findViewById(R.id.downloading_list);
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(GuoType.OTHER.ordinal()));

		clickChild(list, GuoType.OTHER.ordinal(), 0);
		shadowOf(AppHost.dialog()).clickOnItem(0);
		// The negative button of the confirm dialog opens AddTask for editing, passing the row's
		// name and id as extras.
		AppHost.clickButton(AlertDialog.BUTTON_NEGATIVE);
		Intent edit = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals(AddTaskActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("gone.bin", edit.getStringExtra("NAME"));
		assertEquals(gone.getId(), edit.getStringExtra("ID"));

		// the next entry's confirm acts on that entry, not on the first one chosen
		clickChild(list, GuoType.OTHER.ordinal(), 1);
		shadowOf(AppHost.dialog()).clickOnItem(0);
		AppHost.clickButton(AlertDialog.BUTTON_POSITIVE);
		// Downloading again replaces the history row with a new task in state 0 that is ready but
		// not started.
		assertNull(DownloadTest.row(main, other.getId()));
		DownloadTask again = DownloadService.getDownloadTaskByResName("other.bin");
		assertEquals(0, again.getFetchInfo().getState());
		assertEquals(DownloadTask.STATUS_READY, again.getFinalState());

		// The history list reloads off the main thread, so the test waits for the count to drop.
		AppHost.waitFor(() -> list.getExpandableListAdapter().getChildrenCount(GuoType.OTHER.ordinal()) == 1, 5000);
		clickChild(list, GuoType.OTHER.ordinal(), 0);
		// The second dialog item deletes the entry for good.
		shadowOf(AppHost.dialog()).clickOnItem(1);
		assertNull(DownloadTest.row(main, gone.getId()));

		row("one.bin", 5, 3, false);
		row("two.bin", 5, 4, false);
		AppHost.waitFor(() -> list.getExpandableListAdapter().getChildrenCount(GuoType.OTHER.ordinal()) == 2, 5000);
		ViewGroup group = (ViewGroup) list.getExpandableListAdapter().getGroupView(GuoType.OTHER.ordinal(), true, null, list);
		// The group header's second child clears every history row of that type at once.
		group.getChildAt(1).performClick();
		assertEquals(0, DownloaderProvider.listDownloadHistoryFileByType(main, GuoType.OTHER.ordinal()).size());
	}

	@Test
	public void finishedByTimeGroupsDownloadsAndOpensTheirDialogs() throws Exception {
		DownloaderBean today = row("today.zip", 2, System.currentTimeMillis() - 1000, true);
		// old.zip is thirty days old and has no file, so it lands in the last group in red.
		row("old.zip", 2, System.currentTimeMillis() - 30L * 24 * 3600 * 1000, false);
		// the edges of the groups: today's midnight, the last second of yesterday, its midnight, a week back
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		row("midnight.zip", 2, day.getTimeInMillis(), false);
		// Four hundred milliseconds before today's midnight falls in the yesterday group, together
		// with yesterday's midnight.
		row("late.zip", 2, day.getTimeInMillis() - 400, false);
		day.add(Calendar.DAY_OF_MONTH, -1);
		row("yesterday.zip", 2, day.getTimeInMillis(), false);
		// One more day back and then six more puts week.zip exactly seven days before today's
		// midnight, in the third group.
		day.add(Calendar.DAY_OF_MONTH, -6);
		row("week.zip", 2, day.getTimeInMillis(), false);
		main.findViewById(R.id.downloaded).performClick();
		DownloadedActivity screen = (DownloadedActivity) ((ActivityGroup) main).getLocalActivityManager().getCurrentActivity();
		ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.downloading_list);
		String[] groups = screen.getResources().getStringArray(R.array.download_time_option);
		assertEquals(groups.length, list.getExpandableListAdapter().getGroupCount());
		TextView first = (TextView) list.getExpandableListAdapter().getGroupView(0, false, null, list);
		assertEquals(groups[0], first.getText().toString());
		// The expected rows of each group in order: today, yesterday, the last week, and older.
		String[][] names = {{"today.zip", "midnight.zip"}, {"late.zip", "yesterday.zip"}, {"week.zip"}, {"old.zip"}};
		for (int g = 0; g < names.length; g++) {
			assertEquals(names[g].length, list.getExpandableListAdapter().getChildrenCount(g));
			for (int c = 0; c < names[g].length; c++) {
				assertEquals(names[g][c], ((DownloaderBean) list.getExpandableListAdapter().getChild(g, c)).getName());
			}
		}
		View missing = list.getExpandableListAdapter().getChildView(groups.length - 1, 0, true, null, list);
		assertEquals(Color.RED, ((TextView) missing.findViewById(R.id.title)).getCurrentTextColor());

		clickChild(list, 0, 0);
		// A .zip row opens a four-item dialog whose first item is the first zip_item entry.
		assertEquals(4, AppHost.dialog().getListView().getAdapter().getCount());
		assertEquals(screen.getResources().getStringArray(R.array.zip_item)[0], AppHost.dialog().getListView().getAdapter().getItem(0));
		AppHost.dialog().dismiss();
		clickChild(list, groups.length - 1, 0);
		// The first item on the missing file's dialog moves it to the recycled list, which empties
		// the last group and leaves today's group at two.
		shadowOf(AppHost.dialog()).clickOnItem(0);
		AppHost.waitFor(() -> DownloaderProvider.listDownloaderBeanRecycled(main).size() == 1, 5000);
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
		assertEquals(0, list.getExpandableListAdapter().getChildrenCount(groups.length - 1));

		// the same rows by type, with the selected one's group expanded
		DownloadedActivity byType = AppHost.open(new Intent(main, DownloadedActivity.class).putExtra("SELECT_ID", today.getId()));
		ExpandableListView typed = (ExpandableListView) byType.findViewById(R.id.downloading_list);
		assertTrue(typed.isGroupExpanded(GuoType.OTHER.ordinal()));
		// Five rows remain: the six made above minus the recycled one.
		assertEquals(5, typed.getExpandableListAdapter().getChildrenCount(GuoType.OTHER.ordinal()));
	}
	@Test
	public void closedTaskScreensStopReloading() throws Exception {
		// A one-element array lets the anonymous observer count while the variable stays final.
		final int[] changes = { 0 };
		DataSetObserver observer = new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		};
		// Each button hosts its screen in turn, and the same observer is registered on all three
		// adapters.
		for (int id : new int[] { R.id.downloading, R.id.downloaded, R.id.downloadhistory }) {
			main.findViewById(id).performClick();
			Activity screen = ((ActivityGroup) main).getLocalActivityManager().getCurrentActivity();
			((ListView) screen.findViewById(R.id.downloading_list)).getAdapter().registerDataSetObserver(observer);
		}
		DownloaderProvider.updateDownloadTaskName(main, folder.getAbsolutePath(), "a", "b");
		ShadowLooper.idleMainLooper();
		// One rename makes each of the three hosted screens reload once.
		assertEquals(3, changes[0]);
		// the main screen goes, as on rotation, and the screens it hosts go with it
		controller.pause().stop().destroy();
		DownloaderProvider.updateDownloadTaskName(main, folder.getAbsolutePath(), "a", "b");
		ShadowLooper.idleMainLooper();
		// Once the host is destroyed, the screens it hosted no longer react to changes.
		assertEquals(3, changes[0]);
	}

	@Test
	public void searchKeyFindsATaskAndHostsItsScreen() throws Exception {
		DownloaderBean finished = row("song-one.mp3", 2, 100, true);
		DownloaderBean deleted = row("song-two.mp3", 5, 0, false);
		// enough rows after each, in their order, that their screen scrolls to them
		for (int n = 1; n <= 20; n++) {
			row("clip" + n + ".avi", 2, n, false);
			row("gone" + n + ".avi", 5, n, false);
		}
		// The search frame holds the text box as its first child and stays hidden until the search
		// key is pressed.
		FrameLayout searchFrame = ((SurefanDownloader) main).searchFrame;
		AutoCompleteTextView searchView = (AutoCompleteTextView) searchFrame.getChildAt(0);
		assertEquals(View.GONE, searchFrame.getVisibility());
		DownloaderBean[] beans = { finished, deleted };
		Class<?>[] screens = { DownloadedActivity.class, DownloadHistoryActivity.class };
		for (int i = 0; i < beans.length; i++) {
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
			assertEquals(View.VISIBLE, searchFrame.getVisibility());
			searchView.setText("nothing");
			// An unmatched query first empties the suggestions, so the next count of 2 comes from
			// a fresh "song" query.
			AppHost.waitFor(() -> searchView.getAdapter().getCount() == 0, 5000);
			searchView.setText("song");
			AppHost.waitFor(() -> searchView.getAdapter().getCount() == 2, 5000);
			// The order of the two suggestions is not fixed, so the index of the wanted row is
			// found by its id.
			int at = beans[i].getId().equals(((DownloaderBean) searchView.getAdapter().getItem(0)).getId()) ? 0 : 1;
			View chosen = searchView.getAdapter().getView(at, null, null);
			assertEquals(beans[i].getName(), ((TextView) chosen).getText().toString());
			// The listener is called directly, as a tap on the suggestion would call it.
			searchView.getOnItemClickListener().onItemClick(null, chosen, at, at);
			assertEquals(View.GONE, searchFrame.getVisibility());
			// The found row's screen is hosted under the MENU_DOWNLOADING slot, and its decor
			// becomes the main frame's child.
			Activity screen = ((ActivityGroup) main).getLocalActivityManager().getActivity(SurefanDownloader.MENU_DOWNLOADING);
			assertSame(screens[i], screen.getClass());
			assertSame(screen.getWindow().getDecorView(), ((FrameLayout) main.findViewById(R.id.main_frame)).getChildAt(0));
			ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.downloading_list);
			assertTrue(list.isGroupExpanded(GuoType.OTHER.ordinal()));
			AppHost.waitFor(() -> list.getChildCount() > 0, 5000);
			// The hosted list has scrolled so that its group's first child is at the top.
			assertEquals(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(GuoType.OTHER.ordinal(), 0)), list.getFirstVisiblePosition());
		}
		main.findViewById(R.id.downloading).performClick();
		// The downloading button brings DownloadingActivity back into the same slot.
		assertSame(DownloadingActivity.class, ((ActivityGroup) main).getLocalActivityManager().getCurrentActivity().getClass());
	}
}
