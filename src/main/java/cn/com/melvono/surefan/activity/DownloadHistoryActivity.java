/*
 * Lists finished downloads grouped by GuoType and lets the user act on one entry at a time.
 * DownloaderProvider fills the shared map, keyed by each GuoType, and TypeAdapt reads that map at
 * every call, so a reload only has to refill the map and notify the adapter. Tapping a child
 * stores its row view in selectView. The option dialog and onCreateDialog both read the
 * DownloaderBean tagged on that view, so the click must come first. The choices either delete the
 * task or set it up for download again, either directly or through AddTaskActivity, while
 * SearchAdapt is a separate name filter over a snapshot of beans.
 */
package cn.com.melvono.surefan.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.melvono.surefan.R;
import cn.com.melvono.surefan.bean.DownloaderBean;
import cn.com.melvono.surefan.bean.GuoType;
import cn.com.melvono.surefan.provider.DownloaderProvider;
import cn.com.melvono.surefan.service.DownloadService;
import cn.com.melvono.surefan.utility.StringUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shows finished download history in one expandable group per GuoType value. It reloads whenever
 * the provider reports ACTION_STATE_CHANGE or ACTION_DELETE_TASK.
 */
public class DownloadHistoryActivity extends BaseActivity {
	/**
	 * Looked up in findViews and bound to a TypeAdapt in initListViews.
	 */
	protected ExpandableListView historyList=null;
	protected TypeAdapt adapt=null;
	/**
	 * Last tapped child row, whose tag is the DownloaderBean the dialogs act on; it stays null
	 * until the first child click.
	 */
	protected View selectView=null;
	/**
	 * Holds one list per GuoType and is refilled on each reload; getChildrenCount and searchTask
	 * call size() on these lists, so every GuoType key must be present after initDataModel.
	 */
	protected HashMap<GuoType, List<DownloaderBean>> map=new HashMap<GuoType, List<DownloaderBean>>();
	
	/**
	 * Registered with DownloaderProvider. Message codes other than those two are ignored. Each
	 * reload rebuilds the whole map and redraws the list.
	 */
	Handler mHandler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==DownloaderProvider.ACTION_DELETE_TASK || msg.what==DownloaderProvider.ACTION_STATE_CHANGE) {
				initDataModel();
				adapt.notifyDataSetChanged();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_downloaded_type);
		
		// Views come first, then data, then the adapter, so searchTask can find the selected bean
		// in the map and expand its group in a list that already has an adapter.
		findViews();
		initDataModel();
		initListViews();
		searchTask();
		
		// Registered last because mHandler calls adapt.notifyDataSetChanged, and adapt stays null
		// until initListViews.
		DownloaderProvider.regListener(mHandler);
	}

	@Override
	protected void onDestroy() {
		// Pairs with regListener in onCreate, so provider events stop reaching this activity's
		// handler.
		DownloaderProvider.removeListener(mHandler);
		super.onDestroy();
	}
	
	/**
	 * When the intent carries a SELECT_ID extra, scans the groups in GuoType order and jumps to
	 * the first bean whose id equals it; without the extra or without a match it does nothing.
	 */
	private void searchTask(){
		if (getIntent().getStringExtra("SELECT_ID")==null){
			return;
		}
		String selectId=getIntent().getStringExtra("SELECT_ID");
		for(GuoType type: GuoType.values()){
			List<DownloaderBean> beanList=map.get(type);
			for(int i=0;i<beanList.size();i++){
				DownloaderBean bean=beanList.get(i);
				if (selectId.equals(bean.getId())){
					// Uses the bean's type number as the group position, since groups follow
					// GuoType.values() order and each list was fetched by that ordinal; a match at
					// index 3 of the second group expands group 1 and selects child 3.
					historyList.expandGroup(bean.getType());
					historyList.setSelectedChild(bean.getType(), i, true);
					return;
				}
			}
		}
		
	}
	
	/**
	 * Runs one provider query per GuoType, passing its ordinal, so group position i holds the
	 * history of the i-th constant.
	 */
	private void initDataModel() {
		map.clear();
		for(int i=0;i<GuoType.values().length;i++) {
			GuoType type=GuoType.values()[i];
			
			List<DownloaderBean> list=DownloaderProvider.listDownloadHistoryFileByType(ctx, type.ordinal());
			map.put(type, list);
		}
	}
	
	private void initListViews() {
		adapt=new TypeAdapt();
		historyList.setAdapter(adapt);
		// Indicator bounds of 0 to 40 pixels keep it at the left edge, inside the 40-pixel left
		// padding that getGroupView gives the title.
		historyList.setGroupIndicator(getResources().getDrawable(R.drawable.expand_selector));
		historyList.setIndicatorBounds(0,40);
	}
	
	private void findViews() {
		historyList=(ExpandableListView)findViewById(R.id.downloading_list);

		historyList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,int groupPosition, int childPosition, long id) {
				// Saved before the dialog opens, because showItemDialog and onCreateDialog take
				// the bean from this view's tag.
				selectView=v;
				showItemDialog(groupPosition+1);
				return true;
			}
		});
	}
	
	protected void showItemDialog(int id) {
		// Read once, when the list opens, so the delete choice acts on this bean even if
		// selectView changes later; the list starts with entry 0 checked, and any choice dismisses
		// it.
		final DownloaderBean bean=(DownloaderBean)selectView.getTag();
		
		new AlertDialog.Builder(ctx)
        .setSingleChoiceItems(R.array.history_item, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				switch(whichButton){
				case 0:
					// Goes through the activity-managed dialog with id 0, which onCreateDialog
					// builds. Dropped first, so it is built again for the entry just chosen.
					removeDialog(0);
					showDialog(0);
					break;
				case 1:
					DownloaderProvider.deleteDownloadTask(ctx, bean);
					break;
				}				
				dialog.dismiss();
			}
        })
        .create()
		.show();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog=null;
		// Read before the switch, so selectView must already be set; the bean is captured into
		// both button listeners when the dialog is built.
		final DownloaderBean bean=(DownloaderBean)selectView.getTag();
		
		switch(id) {
		case 0:			
			dialog=new AlertDialog.Builder(ctx)
					.setTitle(R.string.history_redownload)
					.setMessage(R.string.history_redownload_notify)
					.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {

					    	// Confirm replaces the entry: the old task is deleted, a new one is
					    	// created with the same URL, path, name, auth and type, and that new
					    	// bean is passed to DownloadService.
					    	DownloaderProvider.deleteDownloadTask(ctx, bean);
							DownloaderBean newbean=DownloaderProvider.addDownloadTask(ctx, bean.getUrl(), bean.getPath(),
									bean.getName(),bean.getAuth(),bean.getType());
							DownloadService.addDownloadTask(ctx, newbean, true);
					    }
					})
					.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
					    	// Cancel opens AddTaskActivity with the URL as intent data and the
					    	// name, path and id as extras.
					    	Intent intent=new Intent(DownloadHistoryActivity.this, AddTaskActivity.class);
			    			intent.setData(Uri.parse(bean.getUrl()));
			    			intent.putExtra("NAME", bean.getName());
			    			intent.putExtra("PATH", bean.getPath());
			    			intent.putExtra("ID", bean.getId());
			    			startActivity(intent);
					    }
					})
					.create();
			break;
		default:
			dialog=super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Lays out one group per GuoType constant, in declaration order, and takes children from the
	 * shared map at each call, so it reflects the latest initDataModel.
	 */
	public class TypeAdapt extends BaseExpandableListAdapter {
		GuoType[] types=GuoType.values();
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return map.get(types[groupPosition]).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are plain positions, matching hasStableIds returning false.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// Inflates a new row on each call and tags it with the bean, which the click listener
			// and the dialogs read back.
			DownloaderBean bean=(DownloaderBean)getChild(groupPosition, childPosition);
			
			LinearLayout mainFrame=(LinearLayout)inflater.inflate(R.layout.activity_downloaded_type_item, null);
			TextView titleView=(TextView)mainFrame.findViewById(R.id.title);
			titleView.setPaintFlags(Paint.FAKE_BOLD_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);	
			titleView.setText(bean.getName());
			
			TextView timeView=(TextView)mainFrame.findViewById(R.id.time);
			// Shows only the year, month and day of the finish time.
			String date=DateFormat.format("yyyy-MM-dd", bean.getFinishTime()).toString();
			timeView.setText(getString(R.string.downloaded_item_time)+date);
			
			TextView sizeView=(TextView)mainFrame.findViewById(R.id.size);
			sizeView.setText(getString(R.string.downloaded_item_size)+StringUtility.formatSize(bean.getLength()));
			
			mainFrame.setTag(bean);
			return mainFrame;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return map.get(types[groupPosition]).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return types[groupPosition];
		}

		@Override
		public int getGroupCount() {
			return types.length;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			
			// The header puts a bold title with weight 1, so it takes the remaining width, before
			// a 40 by 40 delete-all icon on the right.
			LinearLayout lin=new LinearLayout(ctx);
			lin.setGravity(Gravity.CENTER_VERTICAL);

			TextView textView = new TextView(DownloadHistoryActivity.this);
			LinearLayout.LayoutParams textViewParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			textViewParams.weight=1;
			textView.setText(getString(((GuoType)getGroup(groupPosition)).getName()));
			textView.setPaintFlags(Paint.FAKE_BOLD_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
			textView.setTextSize(22);
			textView.setPadding(40, 5, 0, 5);
			textView.setTextColor(Color.BLACK);
			lin.setBackgroundResource(R.drawable.expand_backgroup);
			lin.addView(textView,textViewParams);
			
			// Removes every history entry of this group's type
			final ImageView image=new ImageView(ctx);
			image.setImageResource(R.drawable.opera_remove_all);
			// The group position stored here is passed as the type to deleteDownloadTaskByType;
			// position and ordinal agree because types is GuoType.values().
			image.setTag(Integer.valueOf(groupPosition));
			image.setPadding(0, 0, 10, 0);
			image.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					int type=(Integer)v.getTag();
					DownloaderProvider.deleteDownloadTaskByType(ctx,type);
				}
			});
			lin.addView(image,new AbsListView.LayoutParams(40,40));
			return lin;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		@Override
		public void onGroupExpanded(int groupPosition) {
			super.onGroupExpanded(groupPosition);
		}
	}
	
	/**
	 * The constructor copies the given beans into allList, and filtering fills filterDatas, which
	 * getCount and getItem read; until the filter first runs, filterDatas is empty and no rows
	 * show.
	 */
	public class SearchAdapt extends BaseAdapter implements Filterable {
		List<DownloaderBean> allList=new ArrayList<DownloaderBean>();
		private List<DownloaderBean> filterDatas=new ArrayList<DownloaderBean>();
		private Filter filter = new MyMatchFilter();
		
		public SearchAdapt(List<DownloaderBean> list){
			allList.clear();
			allList.addAll(list);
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView=new TextView(ctx);
			textView.setText(((DownloaderBean)getItem(position)).getName());
			textView.setTextColor(Color.BLACK);
			textView.setTextSize(16);
			textView.setPaintFlags(Paint.FAKE_BOLD_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
			textView.setPadding(5, 10, 5, 10);
			textView.setTag(getItem(position));
			return textView;
		}

		@Override
		public Filter getFilter() {
			return filter;
		}
		
		class MyMatchFilter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// A null constraint keeps every bean, nulls included; otherwise only non-null
				// beans whose name contains the text, matched case-sensitively, are kept, so "mp"
				// matches "map.mp3" but not "MAP.MP3".
				FilterResults results = new FilterResults();
				List<DownloaderBean> resultDatas=new ArrayList<DownloaderBean>();
				for(DownloaderBean bean : allList) {
					if(constraint == null) {
						resultDatas.add(bean);
					} else if(bean!=null && bean.getName().contains(constraint)) {
						resultDatas.add(bean);
					}
				}
				results.count = resultDatas.size();
				results.values = resultDatas;
				return results;
			}
			@Override
			protected void publishResults(CharSequence constraint,FilterResults results) {
				// Swaps in the new list, then reports a change when there are matches and
				// invalidates the list when there are none.
				filterDatas=(List<DownloaderBean>) results.values;
				if (results != null && results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		}
	}


}
