package cn.com.melvono.surefan.utility;

import java.text.DecimalFormat;

public class StringUtility {
	public static String formatSize(long size) {
		String suffix = null;
		float num = 0;
		// Below 1024 num stays 0, so 500 gives "0.0" with no suffix.
		if (size >= 1024) {
			suffix = " KB";
			// This is integer division, so the fraction is dropped before the float: 1536 bytes
			// gives "1.0 KB".
			num = size / 1024;
			if (num >= 1024) {
				suffix = " MB";
				num /= 1024;
			}
		}
		DecimalFormat formatter = new DecimalFormat("0.0");
		formatter.setGroupingSize(2);
		String result = formatter.format(num);
		if (suffix != null) {
			result += suffix;
		}
		return result;
	}
}
