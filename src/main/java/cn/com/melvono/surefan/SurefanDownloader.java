/*
 * Hosts the app's screens as child activities inside one frame: each menu entry starts an activity
 * through the local activity manager and swaps that activity's decor view into main_frame.
 * Pressing the search key toggles an overlay with an auto-complete box over all download tasks,
 * and picking a task opens the screen for that task's state. The options menu starts the settings
 * and add-task screens or opens a store search. onCreate must run findViews before initMainView,
 * because mainView is null until then, and must run initSearchBar before any key event reaches
 * dispatchKeyEvent, which reads searchFrame.
 */
package cn.com.melvono.surefan;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.com.melvono.surefan.activity.AddTaskActivity;
import cn.com.melvono.surefan.activity.DownloadHistoryActivity;
import cn.com.melvono.surefan.activity.DownloadedActivity;
import cn.com.melvono.surefan.activity.DownloadedByTimeActivity;
import cn.com.melvono.surefan.activity.DownloadingActivity;
import cn.com.melvono.surefan.activity.FtpServerActivity;
import cn.com.melvono.surefan.activity.OutFileOperaActivity;
import cn.com.melvono.surefan.activity.SettingActivity;
import cn.com.melvono.surefan.bean.DownloaderBean;
import cn.com.melvono.surefan.provider.DownloaderProvider;
import cn.com.melvono.surefan.utility.CheckedTextViewGroup;
import cn.com.melvono.surefan.widget.FlowWindow;
import cn.com.melvono.surefan.widget.MenuCheckedTextView;

import java.util.ArrayList;
import java.util.List;

import net.youmi.android.AdManager;

public class SurefanDownloader extends ActivityGroup implements View.OnClickListener{

	/**
	 * Holds one child at a time, the decor view of the hosted activity; every switch clears it
	 * before adding.
	 */
	FrameLayout mainView;
	
	LocalActivityManager manager;
	
	/**
	 * Built in initSearchBar; its child at index 0 is the AutoCompleteTextView, which
	 * dispatchKeyEvent relies on.
	 */
	FrameLayout searchFrame = null;
	boolean hasAniEnd = true;
	RotateAnimation ani = null;
	/**
	 * Only written here, on each configuration change.
	 */
	int orientation = Configuration.ORIENTATION_PORTRAIT;
	SharedPreferences preference;
	/**
	 * Strings used as ids for child activities in the local activity manager.
	 */
	public static final String MENU_DOWNLOADING = "1";
	public static final String MENU_DOWNLOADED = "2";
	public static final String MENU_SETTING = "3";
	public static final String MENU_HISTORY = "4";
	
	/**
	 * Static, so any class reads the setting as of the latest resume; it defaults to true when the
	 * preference is absent.
	 */
	public static boolean isEffectOpen = true;
	
	CheckedTextViewGroup group = new CheckedTextViewGroup();
	
	MenuCheckedTextView downloadingView;
	MenuCheckedTextView downloadedView;
	MenuCheckedTextView historyView;
	MenuCheckedTextView manageView;
	MenuCheckedTextView ftpView;
	
	@Override
	protected void onResume() {
		// Re-read on every resume, so a change to the preference made while away is picked up on
		// return.
		isEffectOpen = preference.getBoolean("open_effect", true);
		super.onResume();
	}

	static {
		// Runs once when the class is loaded, before any instance's onCreate.
		AdManager.init("YOUR_APP_ID", "YOUR_APP_SECRET", 30, false, "3.1");
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        manager = getLocalActivityManager();
        preference = PreferenceManager.getDefaultSharedPreferences(this);
        findViews();
       
        initMenuView();
        initMainView();
        initQuickSet();
        initSearchBar();
        // The flow window is shown only if the preference is on and FlowWindow.showView is still
        // null, so an existing view is not shown again.
        boolean openFlowWindow = preference.getBoolean("open_flow_window", false);
        if (openFlowWindow && FlowWindow.showView == null)
        	FlowWindow.showProgress(this);
    }
    
    /**
     * The bar lies over the main screen, hidden until the search key shows it. Choosing a row
     * hides it again and hosts the task's screen.
     */
    private void initSearchBar() {
    	final AutoCompleteTextView searchView = new AutoCompleteTextView(this);
    	// Suggestions appear after a single typed character.
    	searchView.setThreshold(1);
    	searchView.setAdapter(new SearchAdapt());
    	searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clears the text and hides the bar before the content switches.
				searchView.setText("");
				searchFrame.setVisibility(View.GONE);
				// The row's tag is the bean set in SearchAdapt.getView.
				onSearch((DownloaderBean) view.getTag());
			}
		});
    	searchFrame = new FrameLayout(this);
    	searchFrame.setBackgroundColor(Color.WHITE);
    	searchFrame.addView(searchView);
    	searchFrame.setVisibility(View.GONE);
    	addContentView(searchFrame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Maps task state to a screen: 0 or 1 to downloading, 2 to downloaded, 5 to history; any other
     * state does nothing. For example, a bean with state 2 and id 7 starts DownloadedActivity with
     * SELECT_ID 7.
     */
    private void onSearch(DownloaderBean bean) {
		Intent intent;
		switch (bean.getState()) {
		case 0:
		case 1:
			intent = new Intent(this, DownloadingActivity.class);
			break;
		case 2:
			intent = new Intent(this, DownloadedActivity.class);
			break;
		case 5:
			intent = new Intent(this, DownloadHistoryActivity.class);
			break;
		default:
			return;
		}
		intent.putExtra("SELECT_ID", bean.getId());
		// Every hosted activity is destroyed first, so the target is created fresh with the new
		// SELECT_ID extra rather than a record under the same id being kept.
		manager.removeAllActivities();
		// The id is MENU_DOWNLOADING whatever the target class is.
		View view = manager.startActivity(MENU_DOWNLOADING, intent).getDecorView();
        mainView.removeAllViews();
        
		mainView.addView(view);
	}
    
	@Override
	public void onClick(View v) {
		// The clicked view's id picks the activity, and its tag, turned into a string, names it in
		// the manager; a null tag becomes the id "null".
		Intent intent = null;
		switch (v.getId()) {
		case R.id.downloading:
			intent = new Intent(this, DownloadingActivity.class);
			break;
		case R.id.ftpdownload:
			intent = new Intent(this, FtpServerActivity.class);
			break;
		case R.id.downloaded:
			intent = new Intent(this, DownloadedByTimeActivity.class);
			break;
		case R.id.downloadhistory:
			intent = new Intent(this, DownloadHistoryActivity.class);
			break;
		case R.id.downloadmanage:
			intent = new Intent(this, OutFileOperaActivity.class);
			break;
		default:
			// Unknown ids leave both the frame and the checked item untouched.
			return;
		}
		final View view = manager.startActivity(v.getTag()+"", intent).getDecorView();
        mainView.removeAllViews();
		mainView.addView(view);
		
		// The cast holds because initQuickSet registers this listener only on
		// MenuCheckedTextViews.
		group.setCheckedView((MenuCheckedTextView) v);
	}
	
	
	
	/**
	 * Each of the five views found here matches one case in onClick.
	 */
	private void initQuickSet() {
		downloadingView = (MenuCheckedTextView) findViewById(R.id.downloading);
		downloadingView.setOnClickListener(this);
		ftpView = (MenuCheckedTextView) findViewById(R.id.ftpdownload);
		ftpView.setOnClickListener(this);
		downloadedView = (MenuCheckedTextView) findViewById(R.id.downloaded);
		downloadedView.setOnClickListener(this);
		historyView = (MenuCheckedTextView) findViewById(R.id.downloadhistory);
		historyView.setOnClickListener(this);
		manageView = (MenuCheckedTextView) findViewById(R.id.downloadmanage);
		manageView.setOnClickListener(this);
		
	}

	/**
	 * Opens the downloading list as the first screen; if starting it throws, the frame is left
	 * empty and onCreate carries on.
	 */
	private void initMainView() {	
		Intent intent = new Intent(this, DownloadingActivity.class);
		try {
			View view = manager.startActivity(MENU_DOWNLOADING, intent).getDecorView();
	        mainView.removeAllViews();
			mainView.addView(view);
		} catch (Exception e) {
			mainView.removeAllViews();
		}
    }

	private void initMenuView() {
	}

	
	private void findViews() {
		mainView = (FrameLayout)findViewById(R.id.main_frame);
	}


	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the press of the search key is consumed; its release and all other keys go to the
		// default dispatch.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_SEARCH:
				if (searchFrame.getVisibility() == View.VISIBLE) {
					searchFrame.setVisibility(View.GONE);
				} else {
					// A new adapter reads the tasks as they are now.
					AutoCompleteTextView searchView = (AutoCompleteTextView) searchFrame.getChildAt(0);
					// A new adapter reads the tasks as they are now.
					searchView.setAdapter(new SearchAdapt());
					searchFrame.setVisibility(View.VISIBLE);
					searchView.requestFocus();
				}
				return true;
			}
		}
		
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		orientation = newConfig.orientation;
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mainmenu, menu);
		return true;
	}
	
	/**
	 * Handled items return true; anything else returns false so the default handling applies.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.setting:
			Intent intent = new Intent(this, SettingActivity.class);
			startActivity(intent);
			return true;
		case R.id.add_new:
			Intent add = new Intent(this, AddTaskActivity.class);
			add.setData(Uri.parse(""));
			startActivity(add);
			return true;
		case R.id.update:
			// Opens a store search for this package's name through ACTION_VIEW.
			Uri uri = Uri.parse("market://search?q=pname:cn.com.melvono.surefan");
			Intent std = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(std);
			return true;
		default:
			break;
		}
		return false;
	}
	
	
	/**
	 * Takes a snapshot of all tasks when built; filterDatas stays empty, so no rows show, until
	 * the filter first publishes.
	 */
	public class SearchAdapt extends BaseAdapter implements Filterable {
		List<DownloaderBean> allList = new ArrayList<DownloaderBean>();
		
		private List<DownloaderBean> filterDatas = new ArrayList<DownloaderBean>();
		private Filter filter = new MyMatchFilter();
		
		public SearchAdapt() {
			this.allList = DownloaderProvider.listAllTask(SurefanDownloader.this);
		}
		
		@Override
		public int getCount() {
			return filterDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return filterDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new TextView is built on every call and convertView is not reused.
			DownloaderBean bean = (DownloaderBean) getItem(position);
			TextView realView = new TextView(SurefanDownloader.this);
			realView.setText(bean.getName());
			realView.setTextColor(Color.BLACK);
			realView.setTextSize(20);
			realView.setGravity(Gravity.CENTER_VERTICAL);
			realView.setPaintFlags(Paint.FAKE_BOLD_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
			realView.setPadding(5, 10, 5, 10);
			// The tag carries the bean so the click listener in initSearchBar can open the task.
			realView.setTag(getItem(position));
			// Icons follow the same state mapping as onSearch; other states get no icon.
			switch (bean.getState()) {
			case 0:
			case 1:
				realView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.play, 0, 0, 0);
				break;
			case 2:
				realView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.download_finish, 0, 0, 0);
				break;
			case 5:
				realView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.opera_cha, 0, 0, 0);
			}
		
			return realView;
		}
		

		@Override
		public Filter getFilter() {
			
			// Returns the same filter instance on every call.
			return filter;
		}
		
		
		class MyMatchFilter extends Filter {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				List<DownloaderBean> resultDatas = new ArrayList<DownloaderBean>();
				for (DownloaderBean bean : allList) {
					if (constraint == null) {
						resultDatas.add(bean);
					} else {
						if (bean != null && bean.getName().contains(constraint)) {
							resultDatas.add(bean);
						}
					}
				}
				results.count = resultDatas.size();
				results.values =  resultDatas;
				return results;
			}
			
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Runs on the UI thread: a non-empty result refreshes the list, while an empty one
				// invalidates it.
				filterDatas = (List<DownloaderBean>) results.values;
				if (results != null && results.count > 0)
					notifyDataSetChanged();
				else
					notifyDataSetInvalidated();
			}
			
		}
		
	}
	
	/**
	 * Expandable menu adapter whose groups come from the main_menu string array; getChildrenCount
	 * returns 0, so no group has children.
	 */
	private class MenuListAdapt extends BaseExpandableListAdapter {

		/**
		 * The arrays are read from resources when the adapter is created.
		 */
		String[] menuArr = getResources().getStringArray(R.array.main_menu);
		String[] downloadedArr = getResources().getStringArray(R.array.downloaded_list_type);
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			// The last child in a group gets its own drawable, the others the regular child
			// drawable.
			TextView realView = new TextView(SurefanDownloader.this);
			realView.setGravity(Gravity.CENTER_VERTICAL);
			realView.setPaintFlags(Paint.FAKE_BOLD_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
			realView.setPadding(30, 1, 0,1);
			if (isLastChild) {
				realView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_child_item_last, 0, 0, 0);
			} else {
				realView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_child_item, 0, 0, 0);
			}
			
			realView.setTextColor(Color.BLACK);
			realView.setText((String)getChild(groupPosition, childPosition));
			return realView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return menuArr[groupPosition];
		}

		@Override
		public int getGroupCount() {
			return menuArr.length;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			// Each group row is a new TextView showing the matching main_menu string.
			TextView realView = new TextView(SurefanDownloader.this);
			realView.setTextColor(Color.BLACK);
			realView.setPaintFlags(Paint.FAKE_BOLD_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
			realView.setPadding(30, 6, 0, 8);
			realView.setText((String)getGroup(groupPosition));
			return realView;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are plain positions, so they are not reported as stable.
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
	}
	
	public Handler showHandler = new Handler() {
		public void handleMessage(Message msg) {
			
		};
	};

}
