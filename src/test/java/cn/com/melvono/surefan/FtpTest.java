package cn.com.melvono.surefan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewFlipper;

import cn.com.melvono.surefan.activity.AddTaskActivity;
import cn.com.melvono.surefan.activity.FtpServerActivity;
import cn.com.melvono.surefan.download.DownloadTask;
import cn.com.melvono.surefan.service.DownloadService;
import cn.com.melvono.surefan.utility.HistoryUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.net.ftp.FTPFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FtpTest {
	FakeFtpServer server;
	Activity main;

	@Before
	public void setUp() throws Exception {
		UnixFakeFileSystem files = new UnixFakeFileSystem();
		files.add(new DirectoryEntry("/dir"));
		FileEntry file = new FileEntry("/dir/file.bin");
		file.setContents(DownloadTest.DATA);
		files.add(file);
		files.add(new FileEntry("/a.txt", "text"));
		server = new FakeFtpServer();
		// Port 0 asks the system for any free port, so host() and openConnections must read the
		// bound port back after start().
		server.setServerControlPort(0);
		// The account's home is the root, so the paths in the test URLs resolve from the top of
		// the fake file system.
		server.addUserAccount(new UserAccount("user", "pass", "/"));
		server.setFileSystem(files);
		server.start();
		main = AppHost.launch().get();
	}

	@After
	public void tearDown() {
		AppHost.shutdown();
		// The app goes first so that its FTP sessions end before the server they talk to is
		// stopped.
		server.stop();
	}

	String host() {
		return "127.0.0.1:" + server.getServerControlPort();
	}

	@Test
	public void ftpUrlDownloadsThroughFtpTask() throws Exception {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// An autoflushing stream captures the FTP command log that the app prints to System.out.
		System.setOut(new PrintStream(log, true));
		try {
			AddTaskActivity add = AppHost.open(new Intent(Intent.ACTION_VIEW, Uri.parse("ftp://user:pass@" + host() + "/dir/file.bin")));
			add.findViewById(R.id.task_confirm).performClick();
			final DownloadTask task = DownloadService.getDownloadTaskByResName("file.bin");
			final String id = task.getFetchInfo().getId();
			// The service drops a task by id once it ends, so a missing id means the download is
			// over; the task object is kept so its final state can still be read afterwards.
			AppHost.waitFor(() -> DownloadService.getDownloadTaskById(id) == null, 20000);
			assertEquals(DownloadTask.STATUS_SUCCESS, task.getFinalState());
			File file = new File(task.getFetchInfo().getPath(), "file.bin");
			assertArrayEquals(DownloadTest.DATA, Files.readAllBytes(file.toPath()));
			// The finished download must also have released its file handle.
			assertFalse(DownloadTest.isOpen(file));
		} finally {
			// System.out is restored before the log assertions, so a failure there still prints
			// normally.
			System.setOut(out);
		}
		// the commands are logged without the password
		assertTrue(log.toString().contains("PASS"));
		assertFalse(log.toString().contains("PASS pass"));

		// a refused login ends after its retries with every connection closed
		AppHost.open(new Intent(Intent.ACTION_VIEW, Uri.parse("ftp://user:wrong@" + host() + "/a.txt"))).findViewById(R.id.task_confirm).performClick();
		final DownloadTask refused = DownloadService.getDownloadTaskByResName("a.txt");
		// The state alone is not enough, because the thread can still hold a socket after setting
		// it; only a dead thread guarantees its retries have stopped.
		AppHost.waitFor(() -> refused.getFinalState() == DownloadTask.STATUS_RECONNECT_FAIL && !refused.isAlive(), 20000);
		assertEquals(0, openConnections());
	}

	/** Connections to the server that this machine has not closed, from /proc/net/tcp and tcp6. */
	long openConnections() throws Exception {
		// The tables give ports as four upper-case hex digits, so port 2121 becomes ":0849".
		String port = String.format(":%04X", server.getServerControlPort());
		long count = 0;
		for (String table : new String[] { "/proc/net/tcp", "/proc/net/tcp6" }) {
			// A missing table, as on a system without /proc, adds nothing, so the count is then 0.
			for (String line : new File(table).exists() ? Files.readAllLines(new File(table).toPath()) : new ArrayList<String>()) {
				// fields[2] is the remote address with its port and fields[3] the state; the
				// header line's fields never match the port.
				String[] fields = line.trim().split("\\s+");
				// 01 is established, 08 is closed by the server only
				if (fields[2].endsWith(port) && (fields[3].equals("01") || fields[3].equals("08"))) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Fills and submits the login form, then returns the same screen for chaining; the connection
	 * is made off the main thread, so callers must wait for its result.
	 */
	FtpServerActivity login(FtpServerActivity ftp, String password) {
		((EditText) ftp.findViewById(R.id.ftp_host)).setText("127.0.0.1");
		((EditText) ftp.findViewById(R.id.ftp_port)).setText("" + server.getServerControlPort());
		((EditText) ftp.findViewById(R.id.ftp_user)).setText("user");
		((EditText) ftp.findViewById(R.id.ftp_password)).setText(password);
		ftp.findViewById(R.id.ftp_confirm).performClick();
		return ftp;
	}

	static String[] names(ListView list) {
		String[] names = new String[list.getAdapter().getCount()];
		for (int i = 0; i < names.length; i++) {
			// The adapters of the FTP screen hold FTPFile items, whose names are compared here.
			names[i] = ((FTPFile) list.getAdapter().getItem(i)).getName();
		}
		return names;
	}

	@Test
	public void browsingListsFoldersFirstAndHandsAFileToAddTask() throws Exception {
		main.findViewById(R.id.ftpdownload).performClick();
		// Clicking ftpdownload hosts the FTP screen in main's LocalActivityManager, so the current
		// hosted activity is that screen.
		FtpServerActivity ftp = login((FtpServerActivity) ((ActivityGroup) main).getLocalActivityManager().getCurrentActivity(), "pass");
		final ListView list = (ListView) ftp.findViewById(R.id.ftp_file);
		// the sorted listing arrives from its own thread
		AppHost.waitFor(() -> Arrays.equals(new String[] { "dir", "a.txt" }, names(list)), 10000);
		// The flipper has moved from the login page to the listing page.
		assertEquals(1, ((ViewFlipper) ftp.findViewById(R.id.setting)).getDisplayedChild());
		View dir = list.getAdapter().getView(0, null, list);
		list.performItemClick(dir, 0, 0);
		AppHost.waitFor(() -> Arrays.equals(new String[] { "file.bin" }, names(list)), 10000);
		// A file, unlike a folder, is not listed but handed on as a new AddTask intent.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent add = shadowOf(AppHost.app()).getNextStartedActivity();
		// The handed-on URL carries the user, the password, the host with its port, and the full
		// path.
		assertEquals("ftp://user:pass@" + host() + "/dir/file.bin", add.getData().toString());
		assertEquals(AddTaskActivity.class.getName(), add.getComponent().getClassName());
		// a listing that fails closes its wait dialog and logs in again
		server.stop();
		ftp.findViewById(R.id.back).performClick();
		// The wait dialog is captured right after the click, while the failing listing is still
		// running.
		AlertDialog computing = AppHost.dialog();
		AppHost.waitFor(() -> ftp.getString(R.string.ftp_connect_fail).equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertFalse(computing.isShowing());
	}

	@Test
	public void serversAreRememberedAndFailuresToast() throws Exception {
		// forty servers are remembered already: the oldest makes room for this one
		File proxy = new File(Environment.getExternalStorageDirectory(), "surefan/" + HistoryUtility.FTP_FILE);
		// The history file lives in the surefan folder of external storage, which may not exist
		// yet.
		proxy.getParentFile().mkdirs();
		// Each server is stored as host,port,user,password, with ";" between servers; old0 to
		// old39 make forty.
		StringBuilder old = new StringBuilder("old0,21,u,p");
		for (int i = 1; i < 40; i++) {
			old.append(";old" + i + ",21,u,p");
		}
		Files.write(proxy.toPath(), old.toString().getBytes());
		FtpServerActivity ftp = login(AppHost.open(new Intent(main, FtpServerActivity.class)), "pass");
		final ListView list = (ListView) ftp.findViewById(R.id.ftp_file);
		// Two listed entries mean the login succeeded, which is when the server is remembered.
		AppHost.waitFor(() -> list.getAdapter().getCount() == 2, 10000);

		FtpServerActivity again = AppHost.open(new Intent(main, FtpServerActivity.class));
		again.findViewById(R.id.browser_ftp_server).performClick();
		AlertDialog servers = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(40, servers.getListView().getAdapter().getCount());
		assertEquals("old1", servers.getListView().getAdapter().getItem(0).toString());
		assertEquals("127.0.0.1", servers.getListView().getAdapter().getItem(39).toString());
		shadowOf(servers).clickOnItem(39);
		// Picking a remembered server fills the whole form, port included.
		assertEquals("" + server.getServerControlPort(), ((EditText) again.findViewById(R.id.ftp_port)).getText().toString());

		login(again, "wrong");
		// A wrong password must give the login failure toast, while a stopped server gives the
		// connection failure toast, so the two causes stay apart.
		AppHost.waitFor(() -> again.getString(R.string.ftp_login_fail).equals(ShadowToast.getTextOfLatestToast()), 10000);
		server.stop();
		login(again, "pass");
		AppHost.waitFor(() -> again.getString(R.string.ftp_connect_fail).equals(ShadowToast.getTextOfLatestToast()), 10000);
	}
}
