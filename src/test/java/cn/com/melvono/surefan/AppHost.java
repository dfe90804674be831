/*
 * Does for Robolectric tests the parts of the Android host that Robolectric leaves undone:
 * resolving and starting the launcher activity, opening activities from intents, and actually
 * creating the services the app only asked for. Intents for started and stopped services queue up
 * in the shadow application, and runServices drains them into the static running map. That map
 * keeps each service alive across calls until restartServices rebuilds it or shutdown destroys it.
 * launch and open call runServices after setup, so services requested during onCreate exist when
 * the test looks. shutdown must run after each test, because running and the download list are
 * static and would otherwise carry into the next test.
 */
package cn.com.melvono.surefan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import cn.com.melvono.surefan.download.DownloadTask;
import cn.com.melvono.surefan.service.DownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Does the host's part for the start and the tests: launches the activity that the manifest names
 * for the launcher, and creates, starts and stops the services that the app asks for by action.
 */
public class AppHost {
	/**
	 * Keyed by service class name. Insertion order keeps the list that runServices returns in
	 * creation order.
	 */
	private static final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<String, ServiceController<? extends Service>>();

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	@SuppressWarnings("unchecked")
	public static ActivityController<Activity> launch() throws Exception {
		// The storage the app writes to has room, as a device's would.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		// A touch screen, as a phone's: views not yet shown take it so too.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		// Limiting the intent to the app's own package means only its launcher activity can match;
		// get(0) on the next line throws if the manifest declares none.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		ResolveInfo info = app().getPackageManager().queryIntentActivities(main, 0).get(0);
		main.setClassName(app(), info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		// setup drives create, start, postCreate, resume and visible, so the activity's views are
		// attached by the time it returns.
		ActivityController<Activity> controller = (ActivityController<Activity>) Robolectric.buildActivity(cls, main).setup();
		// Services the activity asked for during setup are created only here.
		runServices();
		return controller;
	}

	/**
	 * Opens the activity that the intent resolves to, as the host does for startActivity.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) throws Exception {
		// Resolves the intent against the manifest; an intent that nothing handles gives null, and
		// the next line then throws.
		ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
		Class<T> cls = (Class<T>) Class.forName(info.activityInfo.name);
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		runServices();
		return activity;
	}

	/** Opens the activity the app asked for last. */
	public static <T extends Activity> T openStarted() throws Exception {
		// getNextStartedActivity removes the intent it returns, so each call opens the next
		// request in order.
		return open(shadowOf(app()).getNextStartedActivity());
	}

	/** Runs the main looper until the condition holds, for at most the given time. */
	public static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
		// The condition is checked before any wait, so one that is already true returns after a
		// single idle. Otherwise each round runs the queued main-thread messages and then sleeps
		// 20 ms so worker threads can progress.
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting");
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		// A last idle delivers messages the workers posted just as the condition became true.
		ShadowLooper.idleMainLooper();
	}

	public static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Clicks a button of the latest dialog; the dialog hands the click on through the main looper. */
	public static void clickButton(int which) {
		// performClick posts the dialog's listener call, which runs only once the looper is idled.
		dialog().getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Types the text into the latest dialog's text field and confirms it. */
	public static void answer(String text) {
		// Takes the first EditText found depth-first in the dialog's view tree.
		EditText edit = (EditText) find(dialog().getWindow().getDecorView(), EditText.class);
		edit.setText(text);
		clickButton(AlertDialog.BUTTON_POSITIVE);
	}

	public static View find(View view, Class<?> type) {
		// The view itself is checked before its children, so a search from a matching root returns
		// the root. null means nothing in the tree matches.
		if (type.isInstance(view)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Creates each service the app asked to start, resolved by its action, once, and hands every
	 * start to it; destroys those the app asked to stop.
	 */
	@SuppressWarnings("unchecked")
	public static List<Service> runServices() throws Exception {
		Intent intent;
		// Intents are consumed as they are read. A second start for a service that was already
		// created reaches the same instance, and startId is always 1.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			ResolveInfo info = app().getPackageManager().resolveService(intent, 0);
			String name = info.serviceInfo.name;
			ServiceController<? extends Service> controller = running.get(name);
			if (controller == null) {
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				running.put(name, controller);
			}
			// withIntent replaces the controller's intent, so onStartCommand sees this start's
			// extras.
			controller.withIntent(intent).startCommand(0, 1);
		}
		// Stops are handled after all starts, so a start and a stop queued together end with the
		// service destroyed. A stop for a service that was never created is ignored.
		while ((intent = shadowOf(app()).getNextStoppedService()) != null) {
			ServiceController<? extends Service> controller = running.remove(app().getPackageManager().resolveService(intent, 0).serviceInfo.name);
			if (controller != null) {
				controller.destroy();
			}
		}
		List<Service> services = new ArrayList<Service>();
		// Returns every service still running, not only those started by this call.
		for (ServiceController<? extends Service> controller : running.values()) {
			services.add(controller.get());
		}
		return services;
	}

	/** Destroys the running services and creates them again, as the host may while the process lives. */
	@SuppressWarnings("unchecked")
	public static void restartServices() {
		for (Map.Entry<String, ServiceController<? extends Service>> entry : running.entrySet()) {
			entry.getValue().destroy();
			// The new instance is built without an intent and is only created, not started.
			// setValue is allowed during iteration because it does not change the map's structure.
			entry.setValue(Robolectric.buildService((Class<? extends Service>) entry.getValue().get().getClass()).create());
		}
	}

	/** Stops every service still running, as the host does when the app's process ends. */
	public static void shutdown() {
		// The static download list outlives the services, so each task is handed to
		// removeDownloadingFileFetch before the services are destroyed.
		for (DownloadTask task : DownloadService.getDownloadingList()) {
			DownloadService.removeDownloadingFileFetch(task);
		}
		for (ServiceController<? extends Service> controller : running.values()) {
			controller.destroy();
		}
		running.clear();
		// Runs the messages posted during the destroys before the next test starts.
		ShadowLooper.idleMainLooper();
	}
}
