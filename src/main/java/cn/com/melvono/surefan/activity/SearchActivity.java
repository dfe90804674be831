package cn.com.melvono.surefan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import cn.com.melvono.surefan.R;
import cn.com.melvono.surefan.widget.FlowWindow;

/**
 * 设置页面
 * 
 */
public class SearchActivity extends BaseActivity {

	/** 监听剪切板 **/
	protected CheckBox monitorClipboardBox = null;
	/** 打开悬浮窗 **/
	protected CheckBox openFlowwindowBox = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		// 监听剪切板
		monitorClipboardBox = (CheckBox) findViewById(R.id.monitor_clipbroad);
		boolean monitorClipboard = preference.getBoolean("monitor_clipboard",
				false);
		monitorClipboardBox.setChecked(monitorClipboard);
		monitorClipboardBox
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						preference.edit()
								.putBoolean("monitor_clipboard", isChecked)
								.commit();
						if (isChecked) {
							startService(new Intent(
									"cn.com.melvono.surefan.MONITOR"));
						} else {
							stopService(new Intent(
									"cn.com.melvono.surefan.MONITOR"));
						}
					}
				});
		// 打开悬浮窗
		openFlowwindowBox = (CheckBox) findViewById(R.id.open_flowwindow);
		boolean openFlowWindow = preference.getBoolean("open_flow_window",
				false);
		openFlowwindowBox.setChecked(openFlowWindow);
		openFlowwindowBox
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						preference
								.edit()
								.putBoolean("open_flow_window", isChecked)
								.commit();
						if (isChecked) {
							FlowWindow.showProgress(ctx);
						} else {
							FlowWindow.cancelProgress();
						}
					}
				});
	}
}
