/*
 * Exercises the file manager, the file actions of the downloaded-by-time screen, and the folder
 * chooser through their real views on Robolectric's external storage. setUp lays out box/a.txt
 * (2048 zero bytes) and box/sub/b.txt (500 bytes) before launch, so every test starts from the
 * same tree. The helpers read names from the list adapters, whose items are File objects, and
 * press row controls and dialog entries the way a user would. Operations that finish off the main
 * thread are observed with AppHost.waitFor and the toast text they leave.
 */
package cn.com.melvono.surefan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.melvono.surefan.activity.AddTaskActivity;
import cn.com.melvono.surefan.activity.FileOperaActivity;
import cn.com.melvono.surefan.activity.OutFileOperaActivity;
import cn.com.melvono.surefan.bean.DownloaderBean;
import cn.com.melvono.surefan.bean.GuoType;
import cn.com.melvono.surefan.provider.DownloaderProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
	Activity main;
	File root;
	File box;

	@Before
	public void setUp() throws Exception {
		// Robolectric's external storage folder, the same one launch registers free space for.
		root = Environment.getExternalStorageDirectory();
		box = new File(root, "box");
		new File(box, "sub").mkdirs();
		// The sizes make box total 2548 bytes, which the list shows as 2.5 KB.
		write(new File(box, "a.txt"), 2048);
		write(new File(box, "sub/b.txt"), 500);
		// Launching after the files exist means the first listing already includes box.
		main = AppHost.launch().get();
	}

	@After
	public void tearDown() {
		AppHost.shutdown();
	}

	static void write(File file, int size) throws Exception {
		// Writes zero-filled bytes, since only the length matters to these tests.
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[size]);
		out.close();
	}

	static String[] names(ListView list) {
		String[] names = new String[list.getAdapter().getCount()];
		for (int i = 0; i < names.length; i++) {
			// The adapters hold File objects; any other item type would make this cast throw.
			names[i] = ((File) list.getAdapter().getItem(i)).getName();
		}
		return names;
	}

	static int indexOf(ListView list, String name) {
		// Gives -1 when no row has that name.
		return java.util.Arrays.asList(names(list)).indexOf(name);
	}

	static void open(ListView list, String name) {
		int i = indexOf(list, name);
		// Clicks with a fresh row view and uses the position as both position and id.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	/** Picks an entry of the file_opera dialog of the named row. */
	static void opera(ListView list, String name, int choice) {
		// As these tests use the dialog entries, 0 is copy, 1 is cut, 2 is rename and 3 is delete.
		list.getAdapter().getView(indexOf(list, name), null, list).findViewById(R.id.oprater).performClick();
		shadowOf(AppHost.dialog()).clickOnItem(choice);
	}

	OutFileOperaActivity fileManager() {
		main.findViewById(R.id.downloadmanage).performClick();
		// The manager screen becomes the group's current activity once its menu entry is clicked.
		return (OutFileOperaActivity) ((ActivityGroup) main).getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void fileManagerListsSizesMakesFoldersGoesToPathsAndSearches() throws Exception {
		OutFileOperaActivity manager = fileManager();
		final ListView list = (ListView) manager.findViewById(R.id.dir_list);
		// 2548 bytes divided by 1024 is about 2.49, which the list shows with one decimal as 2.5
		// KB after the item-size label.
		final String size = manager.getString(R.string.downloaded_item_size) + "2.5 KB";
		// Polled because folder sizes may appear after the list itself.
		AppHost.waitFor(() -> size.equals(((TextView) list.getAdapter().getView(indexOf(list, "box"), null, list).findViewById(R.id.size)).getText().toString()), 5000);
		open(list, "box");
		// Folders are listed ahead of files.
		assertArrayEquals(new String[] { "sub", "a.txt" }, names(list));

		manager.findViewById(R.id.add).performClick();
		// A blank name is refused with add_dir_fail_name, and nothing is made.
		AppHost.answer(" ");
		assertEquals(manager.getString(R.string.add_dir_fail_name), ShadowToast.getTextOfLatestToast());
		manager.findViewById(R.id.add).performClick();
		// An existing name is refused with add_dir_fail_exist.
		AppHost.answer("sub");
		assertEquals(manager.getString(R.string.add_dir_fail_exist), ShadowToast.getTextOfLatestToast());
		manager.findViewById(R.id.add).performClick();
		AppHost.answer("made");
		assertTrue(new File(box, "made").isDirectory());
		// The new folder appears in the open listing, before sub.
		assertArrayEquals(new String[] { "made", "sub", "a.txt" }, names(list));

		manager.findViewById(R.id.goto_op).performClick();
		// A path that does not exist is refused, and the listing stays as it was.
		AppHost.answer(new File(box, "nowhere").getAbsolutePath());
		assertEquals(manager.getString(R.string.invalid_dir), ShadowToast.getTextOfLatestToast());
		manager.findViewById(R.id.goto_op).performClick();
		AppHost.answer(new File(box, "sub").getAbsolutePath());
		// A valid path replaces the listing with that folder's contents.
		assertArrayEquals(new String[] { "b.txt" }, names(list));
		manager.findViewById(R.id.info).performClick();
		// The info toast reports the used space of the current folder, here 500 bytes shown as
		// 500.0 B.
		assertTrue(ShadowToast.getTextOfLatestToast().contains(manager.getString(R.string.use_space) + "500.0 B"));

		manager.findViewById(R.id.back_to_sdcard).performClick();
		manager.findViewById(R.id.search).performClick();
		// The search starts at the storage root, goes into subfolders and matches part of a name.
		AppHost.answer("b.t");
		// Polled because the results arrive after the search runs.
		AppHost.waitFor(() -> list.getAdapter().getCount() == 1, 5000);
		assertEquals(new File(box, "sub/b.txt"), list.getAdapter().getItem(0));
	}

	@Test
	public void fileManagerCopiesCutsRenamesAndDeletes() throws Exception {
		OutFileOperaActivity manager = fileManager();
		final ListView list = (ListView) manager.findViewById(R.id.dir_list);
		LinearLayout strip = (LinearLayout) manager.findViewById(R.id.opera_file);
		open(list, "box");
		// Marks a.txt for copy and sub for cut.
		opera(list, "a.txt", 0);
		opera(list, "sub", 1);
		// The target folder is made after marking, and going back reloads the root listing so it
		// shows up.
		new File(root, "target").mkdirs();
		manager.findViewById(R.id.back).performClick();
		open(list, "target");
		// the strip shows each marked file between dividers, the newest first
		assertEquals("sub", ((TextView) strip.getChildAt(1)).getText().toString());
		// Clicking a marked entry asks to place it in the open folder, and BUTTON_POSITIVE
		// accepts.
		strip.getChildAt(3).performClick();
		AppHost.clickButton(android.app.AlertDialog.BUTTON_POSITIVE);
		strip.getChildAt(1).performClick();
		AppHost.clickButton(android.app.AlertDialog.BUTTON_POSITIVE);
		// Both operations finish off the main thread, so the listing is polled until it shows
		// a.txt and sub.
		AppHost.waitFor(() -> list.getAdapter().getCount() == 2, 5000);
		// Copy leaves the source in place, and the copy has the full 2048 bytes.
		assertTrue(new File(box, "a.txt").exists());
		assertEquals(2048, new File(root, "target/a.txt").length());
		// Cut removes the source folder and moves its contents with it.
		assertFalse(new File(box, "sub").exists());
		assertEquals(500, new File(root, "target/sub/b.txt").length());

		opera(list, "a.txt", 2);
		// Rename takes the new name from the dialog's text field.
		AppHost.answer("c.txt");
		assertTrue(new File(root, "target/c.txt").exists());
		open(list, "c.txt");
		// Opening a file offers one choice for each open_type_option entry.
		assertEquals(manager.getResources().getStringArray(R.array.open_type_option).length, AppHost.dialog().getListView().getAdapter().getCount());
		AppHost.dialog().dismiss();
		opera(list, "sub", 3);
		// Delete runs off the main thread, so both the folder's disappearance and the shorter
		// listing are awaited.
		AppHost.waitFor(() -> !new File(root, "target/sub").exists(), 5000);
		AppHost.waitFor(() -> list.getAdapter().getCount() == 1, 5000);
	}

	@Test
	public void finishedZipExtractsAndFileActionsChangeTheRow() throws Exception {
		// The folder for the APPLICATION type, where the rows added below record their files.
		File folder = new File(GuoType.APPLICATION.getFileDirPath());
		folder.mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "arch.zip")));
		// An explicit folder entry followed by a file inside it, so both branches of extraction
		// run.
		zip.putNextEntry(new ZipEntry("dir/"));
		zip.putNextEntry(new ZipEntry("dir/x.txt"));
		zip.write("inside".getBytes());
		zip.close();
		// Ten zero bytes, which ZipFile cannot open, so extraction reaches its failure path.
		write(new File(folder, "broken.zip"), 10);
		write(new File(folder, "app.pdf"), 10);
		String[] names = { "arch.zip", "broken.zip", "app.pdf" };
		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			// The rows point at an unreachable URL, since only the name, folder and type matter
			// here.
			DownloaderBean bean = DownloaderProvider.addDownloadTask(main, "http://127.0.0.1:1/" + name, folder.getAbsolutePath(), name, "", GuoType.APPLICATION.ordinal());
			bean.setState(2);
			// Each row is one second older than the one before, and the test then reaches
			// arch.zip, broken.zip and app.pdf as children 0, 1 and 2 of the first group.
			bean.setFinishTime(System.currentTimeMillis() - 1000 * i);
			// setState changes only the bean; this update stores the finished state and the time.
			DownloaderProvider.updateDownloadTask(main, bean);
		}
		main.findViewById(R.id.downloaded).performClick();
		Activity screen = ((ActivityGroup) main).getLocalActivityManager().getCurrentActivity();
		ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.downloading_list);

		TaskScreensTest.clickChild(list, 0, 0);
		// Entry 0 of the row's dialog extracts a zip.
		shadowOf(AppHost.dialog()).clickOnItem(0);
		// Extraction goes into a folder named after the archive with _release appended.
		final File released = new File(folder, "arch.zip_release");
		AppHost.waitFor(() -> screen.getString(R.string.extract_success, released.getAbsolutePath()).equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertEquals("inside", new String(Files.readAllBytes(new File(released, "dir/x.txt").toPath())));

		TaskScreensTest.clickChild(list, 0, 1);
		shadowOf(AppHost.dialog()).clickOnItem(0);
		// A file that is not a valid zip ends in the extract_fail toast.
		AppHost.waitFor(() -> screen.getString(R.string.extract_fail).equals(ShadowToast.getTextOfLatestToast()), 5000);

		TaskScreensTest.clickChild(list, 0, 2);
		// For a file that is not a zip, entry 0 opens the file with a VIEW intent instead.
		shadowOf(AppHost.dialog()).clickOnItem(0);
		Intent view = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(folder, "app.pdf")), view.getData());
		// The type comes from the file's pdf extension.
		assertEquals("application/pdf", view.getType());

		TaskScreensTest.clickChild(list, 0, 2);
		shadowOf(AppHost.dialog()).clickOnItem(2);
		// Renaming to a name that another row already has is refused.
		AppHost.answer("broken.zip");
		assertEquals(screen.getString(R.string.add_fail_exist), ShadowToast.getTextOfLatestToast());
		assertEquals(10, new File(folder, "app.pdf").length());
		// Exactly one row named broken.zip remains, and the app.pdf file is unchanged.
		assertEquals(1, DownloaderProvider.listDownloadedFileByPath(main, folder.getAbsolutePath()).stream().filter(b -> b.getName().equals("broken.zip")).count());
		TaskScreensTest.clickChild(list, 0, 2);
		shadowOf(AppHost.dialog()).clickOnItem(2);
		AppHost.answer("paper.pdf");
		// A free name renames both the file and its row.
		assertTrue(new File(folder, "paper.pdf").exists());
		assertEquals(1, DownloaderProvider.listDownloadedFileByPath(main, folder.getAbsolutePath()).stream().filter(b -> b.getName().equals("paper.pdf")).count());

		TaskScreensTest.clickChild(list, 0, 2);
		// Entry 3 moves the row to the recycled list and removes the file.
		shadowOf(AppHost.dialog()).clickOnItem(3);
		AppHost.waitFor(() -> DownloaderProvider.listDownloaderBeanRecycled(main).size() == 1, 5000);
		assertEquals("paper.pdf", DownloaderProvider.listDownloaderBeanRecycled(main).get(0).getName());
		assertFalse(new File(folder, "paper.pdf").exists());
	}

	@Test
	public void folderChooserBrowsesFoldersAndReturnsThePath() throws Exception {
		AddTaskActivity add = AppHost.open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:1/a.bin")));
		// The browse control of the path field starts the chooser for a result.
		add.findViewById(R.id.browser_text).performClick();
		ShadowActivity.IntentForResult request = shadowOf(add).getNextStartedActivityForResult();
		// Robolectric records the request without opening it, so the recorded intent is opened
		// here.
		FileOperaActivity chooser = AppHost.open(request.intent);
		ListView list = (ListView) chooser.findViewById(R.id.dir_list);
		assertTrue(indexOf(list, "box") >= 0);
		// The chooser lists folders only, so a.txt is absent.
		assertEquals(-1, indexOf(list, "a.txt"));
		chooser.findViewById(R.id.back).performClick();
		// Going back at the storage root stays at the root.
		assertTrue(indexOf(list, "box") >= 0);
		open(list, "box");
		// Inside box only the folder sub is shown.
		assertArrayEquals(new String[] { "sub" }, names(list));
		chooser.findViewById(R.id.add_dir).performClick();
		// The chooser applies the same name checks as the file manager, refusing an existing name
		// and an empty one.
		AppHost.answer("sub");
		assertEquals(chooser.getString(R.string.add_dir_fail_exist), ShadowToast.getTextOfLatestToast());
		chooser.findViewById(R.id.add_dir).performClick();
		AppHost.answer("");
		assertEquals(chooser.getString(R.string.add_dir_fail_name), ShadowToast.getTextOfLatestToast());
		chooser.findViewById(R.id.add_dir).performClick();
		AppHost.answer("new");
		// The listing now holds sub and the new folder.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(indexOf(list, "new"), null, list);
		((LinearLayout) row).getChildAt(1).performClick();
		assertTrue(chooser.isFinishing());
		// Robolectric does not deliver the result itself, so it is handed back here by hand.
		shadowOf(add).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		// The chosen folder's absolute path fills the task path field.
		assertEquals(new File(box, "new").getAbsolutePath(), ((TextView) add.findViewById(R.id.task_path)).getText().toString());
	}
}
