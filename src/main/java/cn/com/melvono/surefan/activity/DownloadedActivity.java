/*
 * Lists completed downloads grouped by GuoType and, on a tap, either opens the file or offers to
 * remove its entry. initDataModel fills the shared map from DownloaderProvider per type, and
 * TypeAdapt reads it at each call, so a reload is a refill followed by notifyDataSetChanged. Two
 * handlers trigger that reload: mHandler, registered with the provider, and nHandler, passed to
 * the FileOperaUtility dialogs. Only one group stays expanded at a time, and rows whose file is
 * gone from disk are drawn in red.
 */
package cn.com.melvono.surefan.activity;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.melvono.surefan.R;
import cn.com.melvono.surefan.bean.DownloaderBean;
import cn.com.melvono.surefan.bean.GuoType;
import cn.com.melvono.surefan.provider.DownloaderProvider;
import cn.com.melvono.surefan.utility.FileOperaUtility;
import cn.com.melvono.surefan.utility.StringUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownloadedActivity extends BaseActivity {
	protected ExpandableListView downloadedList=null;
	protected TypeAdapt adapt=null;
	protected View selectView=null;
	protected HashMap<GuoType, List<DownloaderBean>> map=new HashMap<GuoType, List<DownloaderBean>>();
	/**
	 * onCreate inflates whatever layout this holds, and that layout must contain
	 * R.id.downloading_list for findViews.
	 */
	protected int layoutId=R.layout.activity_downloaded_type;
	
	/**
	 * Provider listener: only ACTION_STATE_CHANGE triggers a reload.
	 */
	Handler mHandler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==DownloaderProvider.ACTION_STATE_CHANGE) {
				initDataModel();
				adapt.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * Reloads on any message without checking its code; it is handed to the file dialogs and is
	 * not registered with the provider.
	 */
	Handler nHandler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			initDataModel();
			adapt.notifyDataSetChanged();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutId);
		
		// Order matters: searchTask needs a filled map and an attached adapter, and mHandler calls
		// adapt, so registration comes last.
		findViews();
		initDataModel();
		initListViews();
		searchTask();
		
		DownloaderProvider.regListener(mHandler);
	}

	@Override
	protected void onDestroy() {
		DownloaderProvider.removeListener(mHandler);
		super.onDestroy();
	}
	
	/**
	 * Expands and selects the first bean, scanning groups in GuoType order, whose id equals the
	 * SELECT_ID extra; without the extra or a match it does nothing.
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
					// The bean's type number is used as the group position, matching the
					// ordinal-ordered groups.
					downloadedList.expandGroup(bean.getType());
					downloadedList.setSelectedChild(bean.getType(), i, true);
					return;
				}
			}
		}
		
	}
	
	protected void initDataModel() {
		map.clear();
		for(int i=0;i<GuoType.values().length;i++) {
			GuoType type=GuoType.values()[i];
			
			// Queried by ordinal, so group position i holds the downloads of the i-th GuoType
			// constant.
			List<DownloaderBean> list=DownloaderProvider.listDownloadedFileByType(ctx, type.ordinal());
			map.put(type, list);
		}
	}
	
	protected void initListViews() {
		adapt=new TypeAdapt();
		downloadedList.setAdapter(adapt);
	}
	
	private void findViews() {
		downloadedList=(ExpandableListView)findViewById(R.id.downloading_list);
		
		// A missing file offers deletion of the entry; an existing one is opened by its MIME type
		downloadedList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,int groupPosition, int childPosition, long id) {
				// The bean comes from the row tag set in getChildView, and the file is looked up
				// as path plus "/" plus name.
				DownloaderBean bean=(DownloaderBean)v.getTag();
				File file=new File(bean.getPath()+"/"+bean.getName());
				if(!file.exists()){
					FileOperaUtility.showDeleteDialog(ctx, file, bean, nHandler);
				}else{
					String ext=null;
					// The check idx > 0 leaves ext null for names without a dot or whose last dot
					// is the first character, such as ".nomedia", while "a.tar.gz" gives "gz".
					int idx = bean.getName().lastIndexOf(".");
		            if (idx > 0) {
		            	ext = bean.getName().substring(idx + 1);
		            }    
		            String mimeType=MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		            
		            FileOperaUtility.showDialog(ctx, file, mimeType, bean, nHandler);
				}
				return true;
			}
		});
	}
	
	public class TypeAdapt extends BaseExpandableListAdapter {
		GuoType[] types=GuoType.values();
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return map.get(types[groupPosition]).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			DownloaderBean bean=(DownloaderBean)getChild(groupPosition, childPosition);
			
			// Built the same way as in the click listener, so a red title means that a tap on the
			// row offers deletion.
			File file=new File(bean.getPath()+"/"+bean.getName());
			
			LinearLayout mainFrame=(LinearLayout)inflater.inflate(R.layout.activity_downloaded_type_item, null);
			TextView titleView=(TextView)mainFrame.findViewById(R.id.title);
			if(!file.exists()){
				titleView.setTextColor(Color.RED);
			}
			titleView.setPaintFlags(Paint.FAKE_BOLD_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);	
			titleView.setText(bean.getName());
			
			TextView timeView=(TextView)mainFrame.findViewById(R.id.time);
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
			// Each header is a plain bold title with no delete icon, and the text comes from
			// getGroupName.
			TextView textView = new TextView(DownloadedActivity.this);
			textView.setText(getGroupName(groupPosition));
			textView.setPaintFlags(Paint.FAKE_BOLD_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
			textView.setTextSize(22);
			textView.setTextColor(Color.BLACK);
			textView.setPadding(40, 7, 0, 7);
			return textView;
		}

		protected String getGroupName(int groupPosition) {
			// Looks up the string resource that the group's GuoType names.
			return getString(((GuoType)getGroup(groupPosition)).getName());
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
			// Collapses every other group before the base handling, so at most one group stays
			// open.
			for(int i=0;i<types.length;i++){
				if (i!=groupPosition){
					downloadedList.collapseGroup(i);
				}
			}
			super.onGroupExpanded(groupPosition);
		}
	}
	
	public class SearchAdapt extends BaseAdapter implements Filterable {
		/**
		 * Fixed copy of the beans given to the constructor; filtering reads it but never changes
		 * it.
		 */
		List<DownloaderBean> allList=new ArrayList<DownloaderBean>();
		/**
		 * Starts empty, so getCount is 0 until the filter first publishes.
		 */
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
				FilterResults results = new FilterResults();
				List<DownloaderBean> resultDatas=new ArrayList<DownloaderBean>();
				for(DownloaderBean bean : allList) {
					// A null constraint keeps every bean; otherwise a bean is kept only if it is
					// non-null and its name contains the text, matched case-sensitively.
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
				// Swaps in the filtered list, then reports a change when there are matches or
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
