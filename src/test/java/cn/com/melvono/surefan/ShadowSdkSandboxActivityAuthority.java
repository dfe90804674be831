/*
 * Robolectric shadow that answers the SDK sandbox question from the intent's action alone, without
 * needing a system context.
 */
package cn.com.melvono.surefan;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * LocalActivityManager launches the hosted screens through ActivityThread, which asks whether the
 * intent starts an SDK sandbox activity with its system context, a context that Robolectric's
 * ActivityThread lacks. The app's intents never name the sandbox, so only the action decides.
 */
@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		// A null intent gives false, and any other action is treated as an ordinary activity
		// start.
		return intent != null && "android.app.sdksandbox.action.START_SANDBOXED_ACTIVITY".equals(intent.getAction());
	}
}
