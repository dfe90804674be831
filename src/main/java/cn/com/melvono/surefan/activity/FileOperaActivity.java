/*
 * Lets the user browse directories under external storage, create new directories there, and pick
 * one whose absolute path goes back to the caller. parentFile is the directory on show and dirList
 * holds its subdirectories; each navigation step sets parentFile, calls initDataModel, and then
 * calls notifyDataSetChanged, because the adapter reads dirList directly. A path is picked either
 * by long-pressing a row or by tapping its choose label. In both cases the path goes back in the
 * "PATH" extra of a RESULT_CANCELED result, and the activity finishes.
 */
package cn.com.melvono.surefan.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.melvono.surefan.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileOperaActivity extends BaseActivity {
	protected ListView dirListView = null;
	
	protected FileAdapter adapt = null;
	TextView backSd;
	TextView backLast;
	TextView addDir;
	
	/**
	 * rootFile is the floor for upward navigation; parentFile starts there and moves as the user
	 * browses.
	 */
	File rootFile = Environment.getExternalStorageDirectory();
	File parentFile = Environment.getExternalStorageDirectory();
	List<File> dirList = new ArrayList<File>();
	
	EditText dirName;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_operator);
        
        // The click handlers set up here use adapt only when they are clicked, which is after
        // initListViews has created it.
        initMenuView();
        initDataModel();
        findViews();
        initListViews();
    }
    
    private void initMenuView(){
    	backSd = (TextView)this.findViewById(R.id.back_to_sdcard);
    	backSd.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				parentFile = rootFile;
				initDataModel();
				adapt.notifyDataSetChanged();
			}
    		
    	});
    	
    	backLast = (TextView)this.findViewById(R.id.back);
    	backLast.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Absolute paths are compared, so going back stops at external storage and never
				// climbs above it.
				if(!parentFile.getAbsolutePath().equals(rootFile.getAbsolutePath())){
					parentFile = parentFile.getParentFile();
					initDataModel();
					adapt.notifyDataSetChanged();
				}
			}
    		
    	});
    	
    	addDir = (TextView)this.findViewById(R.id.add_dir);
    	addDir.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dirName = new EditText(FileOperaActivity.this);
				new AlertDialog.Builder(ctx).setTitle(R.string.dir_name)
				    .setView(dirName)
				    .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String dir = dirName.getText().toString();
						// "".endsWith(x) is true only when x is empty, so blank names are
						// rejected, along with names that have a slash and would reach into
						// subdirectories.
						if("".endsWith(dir.trim()) || dir.contains("/")){
							dirName.requestFocus();
							Toast.makeText(FileOperaActivity.this, R.string.add_dir_fail_name, Toast.LENGTH_SHORT).show();
							
							dialog.cancel();
						}else{
							String path = parentFile.getAbsolutePath();
							String newDirPath = path + "/" + dir;
							File newDirFile = new File(newDirPath);
							// An existing file or directory of that name is rejected before mkdir
							// is tried.
							if(newDirFile.exists()){
								dirName.requestFocus();
								Toast.makeText(FileOperaActivity.this, R.string.add_dir_fail_exist, Toast.LENGTH_SHORT).show();
								
								dialog.cancel();
							}else{
								// On mkdir failure a toast is shown, but the dialog still closes
								// and the list reloads unchanged.
								if(!newDirFile.mkdir()){
									Toast.makeText(FileOperaActivity.this, R.string.download_status_file_error, Toast.LENGTH_SHORT).show();
								}
								
								dialog.dismiss();
								
								initDataModel();
								adapt.notifyDataSetChanged();
							}
						}
					}
				}).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).create().show();
			}
    		
    	});
    }
    
    /**
     * Lists only the subdirectories of parentFile. If listFiles returns null, dirList is empty.
     * Arrays.asList gives a fixed-size list, so entries cannot be added or removed in place.
     */
    private void initDataModel(){
    	File[] files = parentFile.listFiles(new FileFilter(){
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
    		
    	});
    	
    	dirList = Arrays.asList(files != null ? files : new File[0]);
    }

	private void initListViews() {
		adapt = new FileAdapter();
    	
		dirListView.setAdapter(adapt);
		
		dirListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The row frame's tag is its File, so tapping a row moves into that directory.
				parentFile = (File)view.getTag();
				initDataModel();
				adapt.notifyDataSetChanged();
			}
			
		});
		
		dirListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				File file = (File)view.getTag();
				
				// The launching intent is reused as the result, so the caller reads the chosen
				// directory from its PATH extra.
				Intent intent = getIntent();
				intent.putExtra("PATH", file.getAbsolutePath());
				setResult(RESULT_CANCELED, intent);
				
				finish();
				
				// Returning false reports the long press as not consumed; finish has already been
				// requested.
				return false;
			}
		});
	}

	private void findViews() {
		dirListView = (ListView) findViewById(R.id.dir_list);
	}
	
	public class FileAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return dirList.size();
		}

		@Override
		public Object getItem(int position) {
			return dirList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final File file = (File)getItem(position);
			
			// Each row is built in code with no convertView reuse: the name takes the free width
			// by weight 1, and the choose label sits at the right with a 15 pixel margin.
			LinearLayout frame = new LinearLayout(ctx);
			frame.setOrientation(LinearLayout.HORIZONTAL);
			
			TextView dirName = new TextView(FileOperaActivity.this);
			dirName.setText(file.getName());
			dirName.setTextSize(16);
			dirName.setPadding(5, 10, 0, 10);
			dirName.setTag(file);
			
			TextView operaName = new TextView(FileOperaActivity.this);
			operaName.setText(ctx.getString(R.string.opera_choose));
			operaName.setTextSize(16);
			operaName.setPadding(5, 10, 0, 10);
			// Picking through this label returns the row's path at once, the same as a long press
			// on the row.
			operaName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = getIntent();
					intent.putExtra("PATH", file.getAbsolutePath());
					setResult(RESULT_CANCELED, intent);
					
					finish();
				}
			});
			
			LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT );
			params1.weight = 1F;
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT );
			params2.rightMargin = 15;
			
			frame.addView(dirName, params1);
			frame.addView(operaName, params2);
			
			frame.setTag(file);
			return frame;
		}
	}

}
