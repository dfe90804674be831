/*
 * Runs real downloads against an in-process HttpServer on a free local port and drives them
 * through the app's own screens. AddTaskActivity takes each URL as a VIEW intent, and the row
 * control on the Downloading screen starts or stops a task. serve records every Range and
 * Authorization header it receives, so the tests can check where a task resumed and what it sent.
 * Completion is observed by polling with AppHost.waitFor until DownloadService no longer lists the
 * task, then reading the stored row back through DownloaderProvider.
 */
package cn.com.melvono.surefan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cn.com.melvono.surefan.activity.AddTaskActivity;
import cn.com.melvono.surefan.activity.DownloadingActivity;
import cn.com.melvono.surefan.bean.DownloaderBean;
import cn.com.melvono.surefan.download.DownloadTask;
import cn.com.melvono.surefan.provider.DownloaderProvider;
import cn.com.melvono.surefan.service.DownloadService;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * The fixed seed 7 makes the payload the same on every run, so the downloaded bytes can be
	 * compared exactly.
	 */
	static final byte[] DATA = new byte[30000];
	static {
		new Random(7).nextBytes(DATA);
	}

	HttpServer server;
	/**
	 * Gets one entry per request in arrival order, with null where the header was absent. Server
	 * threads write it, and the test reads it after waiting.
	 */
	final List<String> ranges = new ArrayList<String>();
	final List<String> auths = new ArrayList<String>();
	/**
	 * Holds the first /slow.bin response mid-body. tearDown counts it down so a held server thread
	 * never waits out its 20 s.
	 */
	final CountDownLatch release = new CountDownLatch(1);
	Activity main;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, and url reads the one chosen.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		server.start();
		main = AppHost.launch().get();
	}

	@After
	public void tearDown() {
		release.countDown();
		AppHost.shutdown();
		server.stop(0);
	}

	/** Serves DATA honouring Range; /slow.bin holds the first request after 10240 bytes, /auth*.bin want user:secret. */
	void serve(HttpExchange exchange) throws java.io.IOException {
		String path = exchange.getRequestURI().getPath();
		String range = exchange.getRequestHeaders().getFirst("Range");
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		ranges.add(range);
		auths.add(auth);
		// Compares the whole header, ignoring case, with the Basic value for user:secret.
		boolean authorized = auth != null && auth.equalsIgnoreCase("basic " + Base64.getEncoder().encodeToString("user:secret".getBytes()));
		if (path.equals("/missing.bin") || (path.startsWith("/auth") && !authorized)) {
			// A length of -1 sends the status with no body.
			exchange.sendResponseHeaders(path.equals("/missing.bin") ? 404 : 401, -1);
			exchange.close();
			return;
		}
		// Takes the number after bytes=: bytes=10240- gives 10240, while no header or bytes=0-
		// gives 0 and a 200.
		int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.indexOf('-')));
		// The length is what remains, so from 10240 it is 19760 bytes with status 206.
		exchange.sendResponseHeaders(from > 0 ? 206 : 200, DATA.length - from);
		OutputStream out = exchange.getResponseBody();
		try {
			// Only a from-zero request for slow.bin is held, so a resumed request is served
			// straight through.
			if (path.equals("/slow.bin") && from == 0) {
				out.write(DATA, 0, 10240);
				out.flush();
				// Waits up to 20 s for release, then finishes the body so the client receives all
				// 30000 bytes.
				release.await(20, TimeUnit.SECONDS);
				from = 10240;
			}
			out.write(DATA, from, DATA.length - from);
		} catch (Exception e) {
			// the client went away
		} finally {
			exchange.close();
		}
	}

	String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	/** Opens AddTaskActivity for the URL as another app's VIEW intent does, and confirms it. */
	AddTaskActivity addTask(String url, String user, String password) throws Exception {
		return addTask(url, user, password, R.id.task_confirm);
	}

	AddTaskActivity addTask(String url, String user, String password, int button) throws Exception {
		// The intent is resolved through the manifest, as for any other app's intent, so the URL
		// must be one AddTaskActivity handles.
		AddTaskActivity add = AppHost.open(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		((EditText) add.findViewById(R.id.user)).setText(user);
		((EditText) add.findViewById(R.id.password)).setText(password);
		// The fields are set before the click so the task is created with them; button is either
		// Confirm or Wait.
		add.findViewById(button).performClick();
		return add;
	}

	/** Presses the named task's play control on the Downloading screen. */
	void startFromScreen(String name) {
		DownloadingActivity screen = (DownloadingActivity) ((ActivityGroup) main).getLocalActivityManager().getActivity(SurefanDownloader.MENU_DOWNLOADING);
		ListView list = (ListView) screen.findViewById(R.id.downloading_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Builds a fresh row with no recycled view, and its tag is compared by identity with
			// the service's task object.
			View row = list.getAdapter().getView(i, null, list);
			if (row.getTag() == task(name)) {
				// Every matching row is clicked, so two tasks with one name would both be toggled.
				row.findViewById(R.id.oprater).performClick();
			}
		}
	}

	static DownloadTask task(String name) {
		// Looks the task up by name, so after a task with a given name is removed, the next one
		// created with that name is found instead.
		return DownloadService.getDownloadTaskByResName(name);
	}

	/** Whether this process holds the file open, from the links in /proc/self/fd. */
	static boolean isOpen(File file) throws Exception {
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				// startsWith also matches longer paths, so an open data.bin.tmp counts as data.bin
				// being open.
				if (Files.readSymbolicLink(fd.toPath()).toString().startsWith(file.getAbsolutePath())) {
					return true;
				}
			} catch (java.io.IOException e) {
				// closed while listed
			}
		}
		return false;
	}

	static DownloaderBean row(Context ctx, String id) {
		// Reads the stored rows rather than the in-memory bean, so the assertion sees the state
		// the service wrote; returns null if the row is gone.
		for (DownloaderBean bean : DownloaderProvider.listAllTask(ctx)) {
			if (bean.getId().equals(id)) {
				return bean;
			}
		}
		return null;
	}

	@Test
	public void confirmedTaskDownloadsIntoItsFolder() throws Exception {
		AddTaskActivity add = addTask(url("data.bin"), "", "");
		// Confirming closes the add screen.
		assertTrue(add.isFinishing());
		assertEquals(1, DownloaderProvider.listAllTask(main).size());
		final DownloaderBean bean = task("data.bin").getFetchInfo();
		final File file = new File(bean.getPath(), "data.bin");
		// A task leaves DownloadService's list when it ends, so its absence marks the finish.
		AppHost.waitFor(() -> DownloadService.getDownloadTaskById(bean.getId()) == null, 20000);
		assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
		// The .tmp working file must be gone once the final file is in place.
		assertFalse(bean.getTempFile().exists());
		assertFalse(isOpen(file));
		// Polled, since the stored state may lag behind the in-memory task.
		AppHost.waitFor(() -> row(main, bean.getId()).getState() == 2, 5000);
		assertTrue(row(main, bean.getId()).getFinishTime() > 0);
		// Even a fresh download sends a Range header starting at 0.
		assertEquals("bytes=0-", ranges.get(0));
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification is left for the finished download.
		assertEquals(1, shadowOf(notifications).size());
	}

	@Test
	public void stoppedTaskResumesFromItsOffset() throws Exception {
		addTask(url("slow.bin"), "", "");
		final DownloadTask first = task("slow.bin");
		// The server sends 10240 bytes and then holds, so the task's offset reaches that point and
		// stays there until release.
		AppHost.waitFor(() -> first.getFetchInfo().getFinish() >= 10240, 20000);
		// the Downloading screen's control stops the task, then starts it again
		startFromScreen("slow.bin");
		// Releasing the held response lets its server thread finish now that the client has
		// stopped.
		release.countDown();
		// Waits until the thread has ended and the task no longer counts as running, so the offset
		// read next is final.
		AppHost.waitFor(() -> !first.isAlive() && !first.isRun(), 20000);
		long saved = first.getFetchInfo().getFinish();
		// An offset strictly between 0 and 30000 shows the task kept a partial offset instead of
		// restarting or finishing.
		assertTrue(saved > 0 && saved < DATA.length);
		// the host recreates the service: the stopped task is listed once
		AppHost.restartServices();
		// Recreating the service must not list the stopped task twice.
		assertEquals(1, DownloadService.getDownloadingList().size());
		startFromScreen("slow.bin");
		final String id = first.getFetchInfo().getId();
		AppHost.waitFor(() -> DownloadService.getDownloadTaskById(id) == null, 20000);
		// The last request resumes at the saved offset, for example bytes=10240- when 10240 bytes
		// were kept.
		assertEquals("bytes=" + saved + "-", ranges.get(ranges.size() - 1));
		// The kept bytes and the resumed bytes together must equal DATA.
		assertArrayEquals(DATA, Files.readAllBytes(new File(first.getFetchInfo().getPath(), "slow.bin").toPath()));
	}

	@Test
	public void serverErrorsEndInGetErrorAndBasicAuthIsSent() throws Exception {
		addTask(url("missing.bin"), "", "");
		// A wrong password gets a 401 and a missing file a 404, and both must end in
		// STATUS_GET_ERROR.
		addTask(url("auth.bin"), "user", "wrong");
		final DownloadTask missing = task("missing.bin");
		final DownloadTask refused = task("auth.bin");
		AppHost.waitFor(() -> missing.getFinalState() == DownloadTask.STATUS_GET_ERROR
				&& refused.getFinalState() == DownloadTask.STATUS_GET_ERROR, 20000);
		// The stored result must be the get-error text; it is polled because it may be stored
		// later than the state changes.
		AppHost.waitFor(() -> main.getString(R.string.download_status_get_error).equals(row(main, missing.getFetchInfo().getId()).getResult()), 5000);
		// Removing the refused task lets task("auth.bin") find the new task created next.
		DownloadService.removeDownloadingFileFetch(refused);
		addTask(url("auth.bin"), "user", "secret");
		final String id = task("auth.bin").getFetchInfo().getId();
		AppHost.waitFor(() -> DownloadService.getDownloadTaskById(id) == null, 20000);
		assertNotNull(row(main, id));
		// Correct credentials lead to a stored finished state.
		assertEquals(2, row(main, id).getState());
		// Wait stores the same auth as Confirm; the task starts from the Downloading screen
		addTask(url("auth2.bin"), "user", "secret", R.id.wait_confirm);
		addTask(url("plain.bin"), "", "", R.id.wait_confirm);
		for (String name : new String[] {"auth2.bin", "plain.bin"}) {
			final String waited = task(name).getFetchInfo().getId();
			startFromScreen(name);
			AppHost.waitFor(() -> DownloadService.getDownloadTaskById(waited) == null, 20000);
			assertEquals(2, row(main, waited).getState());
		}
		// The last request came from plain.bin, which had an empty user and password, so no
		// Authorization header was sent.
		assertEquals(null, auths.get(auths.size() - 1));
	}
}
