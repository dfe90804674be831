/*
 * Formats a byte count with one decimal place in B, KB or MB, dividing by 1024 at each step. For
 * example, 1536 gives "1.5 KB", and anything larger stays in MB.
 */
package cn.com.melvono.surefan.utility;

import java.text.DecimalFormat;

public class StringUtility {
	public static String formatSize(long size) {
		String suffix = " B";
		float num = size;
		if (size >= 1024) {
			suffix = " KB";
			num = size / 1024f;
			if (num >= 1024) {
				suffix = " MB";
				num /= 1024;
			}
		}
		DecimalFormat formatter = new DecimalFormat("0.0");
		formatter.setGroupingSize(2);
		return formatter.format(num) + suffix;
	}
}
