/*
 * Implements WebKit's URL intercept interface, returning null from both callbacks. It supplies no
 * plugin data and no cached result for any URL.
 */
package cn.com.melvono.surefan.utility;

import android.webkit.CacheManager;
import android.webkit.PluginData;
import android.webkit.UrlInterceptHandler;

import java.util.Map;

public class GuoUrlInterceptHandler implements UrlInterceptHandler {

	@Override
	public PluginData getPluginData(String url, Map<String, String> headers) {
		return null;
	}

	@Override
	public CacheManager.CacheResult service(String url, Map<String, String> headers) {
		return null;
	}

}
