/*
 * Computes three local midnights and asks DownloaderProvider for the finished downloads between
 * each pair, filling timeList so that its index i holds the rows for the group title options[i].
 * TimeAdapt then answers the expandable list from those two arrays. timeList must be filled before
 * the list asks TimeAdapt for children, since an empty timeList makes getChildrenCount throw.
 */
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
	/**
	 * Holds four lists, in the same order as the entries of download_time_option. getGroupCount
	 * counts the string array, so the array and this list must stay the same length or
	 * getChildrenCount goes out of range.
	 */
	protected List<List<DownloaderBean>> timeList = new ArrayList<List<DownloaderBean>>();

	{
		// An instance initializer sets this when the object is constructed, so the layout id is in
		// place before onCreate runs.
		layoutId = R.layout.activity_downloaded_time;
	}

	@Override
	protected void initDataModel() {
		// Truncating the current time to 00:00:00.000 gives the start of today. For example, at
		// 15:30 on the 10th, today is the 10th at 00:00, yesterday the 9th at 00:00 and weekAgo
		// the 3rd at 00:00; Calendar carries the subtraction across month and year ends.
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		long today = day.getTimeInMillis();
		day.add(Calendar.DAY_OF_MONTH, -1);
		long yesterday = day.getTimeInMillis();
		// Going six more days back from yesterday makes the third group cover the six days before
		// yesterday (the 3rd to the 8th in the example) and leaves everything older to the last
		// group.
		day.add(Calendar.DAY_OF_MONTH, -6);
		long weekAgo = day.getTimeInMillis();
		// Both bounds are exclusive: each group starts one millisecond before its midnight, so the
		// groups meet with no gap.
		timeList.clear();
		// timeList is cleared just above, so calling this again replaces the four groups instead
		// of appending to them. Long.MAX_VALUE leaves today's group open-ended, so even a finish
		// time later than now lands here.
		timeList.add(DownloaderProvider.listDownloadedFileBeforeTime(ctx, today - 1, Long.MAX_VALUE));
		timeList.add(DownloaderProvider.listDownloadedFileBeforeTime(ctx, yesterday - 1, today));
		timeList.add(DownloaderProvider.listDownloadedFileBeforeTime(ctx, weekAgo - 1, yesterday));
		// A lower bound of 0 puts every finish time from the epoch up to weekAgo into the last
		// group.
		timeList.add(DownloaderProvider.listDownloadedFileBeforeTime(ctx, 0, weekAgo));
	}

	@Override
	protected void initListViews() {
		adapt = new TimeAdapt();
		downloadedList.setAdapter(adapt);
	}

	public class TimeAdapt extends TypeAdapt {
		/**
		 * The array is read when the adapter is built, so its length fixes the group count for the
		 * adapter's whole life.
		 */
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
