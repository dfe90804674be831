/*
 * Robolectric shadow of ContextImpl that runs Android's service-intent validation only when the
 * app targets LOLLIPOP or later.
 */
package cn.com.melvono.surefan;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Accepts implicit service intents as Android does for apps that target SDK 20 or lower, which
 * is how the app starts its services; later targets are refused as in Robolectric.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowImplicitServiceContext extends ShadowContextImpl {

	@Implementation
	@Override
	protected void validateServiceIntent(Intent service) {
		// Below LOLLIPOP the check is skipped, so the app's implicit startService intents reach
		// its services.
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(service);
		}
	}
}
