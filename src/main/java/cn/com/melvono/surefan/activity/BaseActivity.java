/*
 * Base for the app's activities: onCreate caches the context, resources, layout inflater and
 * default shared preferences in protected fields, so subclasses can use them only after calling
 * super.onCreate.
 */
package cn.com.melvono.surefan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;

public class BaseActivity extends Activity {
	protected Context ctx = null;
	protected Resources res = null;
	protected LayoutInflater inflater = null;
	protected SharedPreferences preference = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = this;
		res = ctx.getResources();
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		preference = PreferenceManager.getDefaultSharedPreferences(ctx);
	}

}
