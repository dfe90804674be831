package cn.com.melvono.surefan.activity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import cn.com.melvono.surefan.R;
import cn.com.melvono.surefan.bean.DownloaderBean;
import cn.com.melvono.surefan.provider.DownloaderProvider;

/**
 * The finished downloads grouped by when they finished, one group for each entry of
 * download_time_option: today, yesterday, the rest of the last seven days, and earlier. Rows,
 * red titles and clicks are DownloadedActivity's.
 */
public class DownloadedByTimeActivity extends DownloadedActivity {
	protected static final long DAY = 24 * 60 * 60 * 1000L;
	protected List<List<DownloaderBean>> timeList = new ArrayList<List<DownloaderBean>>();

	{
		layoutId = R.layout.activity_downloaded_time;
	}

	@Override
	protected void initDataModel() {
		long now = System.currentTimeMillis();
		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(now);
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		long yesterday = today.getTimeInMillis() - DAY;
		long weekAgo = today.getTimeInMillis() - 7 * DAY;
		timeList.clear();
		timeList.add(DownloaderProvider.listDownloadedFileByTime(ctx, now));
		timeList.add(DownloaderProvider.listDownloadedFileByTime(ctx, yesterday));
		timeList.add(DownloaderProvider.listDownloadedFileBeforeTime(ctx, weekAgo, yesterday));
		timeList.add(DownloaderProvider.listDownloadedFileBeforeTime(ctx, 0, weekAgo));
	}

	@Override
	protected void initListViews() {
		adapt = new TimeAdapt();
		downloadingList.setAdapter(adapt);
	}

	public class TimeAdapt extends DownloadingAdapt {
		String[] options = getResources().getStringArray(R.array.download_time_option);

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return timeList.get(groupPosition).get(childPosition);
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return timeList.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return options[groupPosition];
		}

		@Override
		public int getGroupCount() {
			return options.length;
		}

		@Override
		protected String getGroupName(int groupPosition) {
			return options[groupPosition];
		}
	}
}
