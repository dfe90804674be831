/*
 * Shows the current download tasks in a list, with each task's progress, speed and a start or stop
 * button, and scrolls to one task when the launching intent names it. The adapter gets a fresh
 * task list from DownloadService on every getCount, so each notifyDataSetChanged redraws from
 * current service state. mHandler is registered with DownloaderProvider while the activity lives,
 * and any message it receives triggers that redraw. Tapping a row opens a choice dialog whose
 * first option removes the task through DownloadService.
 */
package cn.com.melvono.surefan.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.melvono.surefan.R;
import cn.com.melvono.surefan.bean.DownloaderBean;
import cn.com.melvono.surefan.download.DownloadTask;
import cn.com.melvono.surefan.provider.DownloaderProvider;
import cn.com.melvono.surefan.service.DownloadService;
import cn.com.melvono.surefan.utility.StringUtility;

import java.util.ArrayList;
import java.util.List;

public class DownloadingActivity extends BaseActivity {
	protected ListView downloadingList = null;
	
	protected DownloadingAdapt adapt = null;
	protected View selectView = null;
	
	/**
	 * The message content is ignored: every message only makes the list redraw from the service's
	 * current tasks.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			adapt.notifyDataSetChanged();
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloading);
        
        findViews();
        initTopViews();
        initListViews();
        
        // This runs after initListViews so the adapter exists; it scans only the list the adapter
        // last fetched in getCount.
        searchTask();
        // Registered here and removed in onDestroy, so the provider never keeps a handler for a
        // destroyed activity.
        DownloaderProvider.regListener(mHandler);
    }

    @Override
    protected void onDestroy() {
        DownloaderProvider.removeListener(mHandler);
        super.onDestroy();
    }
    
    private void searchTask(){
    	// SELECT_ID is compared with each task's bean id; the first match is scrolled to, and no
    	// match leaves the position unchanged.
    	if(this.getIntent().getStringExtra("SELECT_ID") != null){
    		String selectId = this.getIntent().getStringExtra("SELECT_ID");
    		// Works on a copy, so a getCount refresh that replaces the adapter's list does not
    		// affect this loop.
    		List<DownloadTask> _downloadingList = new ArrayList<DownloadTask>(adapt.getDownloadingList());
    		for(int i = 0; i < _downloadingList.size(); i ++){
    			DownloadTask task = _downloadingList.get(i);
    			DownloaderBean bean = task.getFetchInfo();
    			if(selectId.equals(bean.getId())){
    				downloadingList.setSelection(i);
    				break;
    			}
    		}
    	}
    }
    
    private void initTopViews(){
    	
    }

	private void initListViews() {
		adapt = new DownloadingAdapt();
    	TextView text = new TextView(this);
		 text.setText("No data!");
		 text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		 text.setTextColor(Color.BLACK);
		 text.setTextSize(20);
		 text.setGravity(Gravity.CENTER);
		 
		downloadingList.setAdapter(adapt);
		downloadingList.setEmptyView(text);
		
		downloadingList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Kept in a field because the dialog callback runs later and reads the task from
				// this row's tag, which getView sets to its DownloadTask.
				selectView = view;
				
				new AlertDialog.Builder(ctx)
                .setSingleChoiceItems(R.array.downloading_item, 0,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                            	// Option index 0 of the downloading_item array is the delete
                            	// action; every other choice only closes the dialog.
                            	if(whichButton == 0){ //delete
									DownloadTask task = (DownloadTask)selectView.getTag();
				            		DownloadService.removeDownloadingFileFetch(task);
								}
                                dialog.dismiss();
                            }
                        }
                )
               .create().show();
			}
			
		});
	}

	private void findViews() {
		downloadingList = (ListView) findViewById(R.id.downloading_list);
	}
	
	public class DownloadingAdapt extends BaseAdapter{
		/**
		 * Replaced with the service's list on each getCount, so getItem is only valid for
		 * positions counted by the latest getCount.
		 */
		List<DownloadTask> tempDownloadingList = new ArrayList<DownloadTask>();
		
		public List<DownloadTask> getDownloadingList() {
			return tempDownloadingList;
		}

		@Override
		public int getCount() {
			tempDownloadingList = DownloadService.getDownloadingList();
			
			return tempDownloadingList.size();
		}

		@Override
		public Object getItem(int position) {
			return tempDownloadingList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DownloadTask fetch = (DownloadTask)getItem(position);
			DownloaderBean bean = fetch.getFetchInfo();
			LinearLayout mainFrame = (LinearLayout)inflater.inflate(R.layout.activity_downloading_item, null);
			
			try{
				TextView titleView = (TextView)mainFrame.findViewById(R.id.title);
				titleView.setPaintFlags(Paint.FAKE_BOLD_TEXT_FLAG| Paint.ANTI_ALIAS_FLAG);
				titleView.setText(bean.getName());
				
				TextView progressView = (TextView)mainFrame.findViewById(R.id.progress);
				progressView.setPaintFlags(Paint.FAKE_BOLD_TEXT_FLAG| Paint.ANTI_ALIAS_FLAG);
				// A zero length would make the percentage divide by zero, so 0% is shown instead.
				if(bean.getLength() == 0){
					progressView.setText(getString(R.string.downloaded_item_progress) + 0 + "%    " + 
							DownloadingActivity.this.getString(DownloadTask.getStatusTip(fetch.getFinalState())));
				}else{
					// Multiplying before dividing keeps integer precision: finish 512 of length
					// 2048 gives 51200 / 2048 = 25%.
					progressView.setText(getString(R.string.downloaded_item_progress) + bean.getFinish() * 100 / bean.getLength() + "%    " + 
							DownloadingActivity.this.getString(DownloadTask.getStatusTip(fetch.getFinalState())));
				}
				
				TextView speedView = (TextView)mainFrame.findViewById(R.id.speed);
				speedView.setPaintFlags(Paint.FAKE_BOLD_TEXT_FLAG| Paint.ANTI_ALIAS_FLAG);
				// Speed counts only progress made since this task last started: finish 3000, start
				// length 1000 and 2000 ms elapsed give 2000 * 1000 / 2000 = 1000 per second. With
				// no new progress the speed view keeps its layout text.
				if(bean.getFinish() != fetch.getStartLength()){
					long speed = (bean.getFinish() - fetch.getStartLength()) * 1000 / (System.currentTimeMillis() - fetch.getStartTime());
					speedView.setText(StringUtility.formatSize(speed) + "/S");
				}
				
				TextView operatorView = (TextView)mainFrame.findViewById(R.id.oprater);
				// The button's tag carries the task so its click handler does not depend on the
				// captured position.
				operatorView.setTag(fetch);
				if(!fetch.isRun()){
					operatorView.setBackgroundResource(R.drawable.play);
					operatorView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							DownloadTask fetch = (DownloadTask)v.getTag();
							DownloadService.startDownload(fetch);
							
							adapt.notifyDataSetChanged();
						}
					});
				}else{
					operatorView.setBackgroundResource(R.drawable.stop);
					operatorView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							DownloadTask fetch = (DownloadTask)v.getTag();
							fetch.stopDownload();
							
							adapt.notifyDataSetChanged();
						}
					});
				}
			}catch(Exception exp){
				
			}
			
			// The row's tag is what the item click dialog reads back as the task to remove.
			mainFrame.setTag(fetch);
			return mainFrame;
		}
		
	}

}
