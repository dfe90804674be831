/*
 * Keeps a history list in a "proxy" file in the "surefan" folder on external storage, as one line
 * of entries joined by ';'. Both methods create the folder and file when missing.
 */
package cn.com.melvono.surefan.utility;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class HistoryUtility {
	
	public static final String FTP_FILE = "proxy";

	/**
	 * Only the first line is read and split on ';'. Read errors are swallowed: for an empty file,
	 * readLine returns null, the split throws, and the list comes back empty.
	 */
	public static List<String> getFtpHistory() {
		LinkedList<String> list = new LinkedList<String>();
		File file = Environment.getExternalStorageDirectory();
		file = new File(file, "surefan");

		if (!file.exists() || file.isFile()) {
			file.mkdir();
		}
		file = new File(file, FTP_FILE);
		if (file.exists()) {
			try {
				
				BufferedReader reader = new BufferedReader(new FileReader(file));
				String line = reader.readLine();
				reader.close();
				String[] lineArr = line.split(";");
				for (String _line : lineArr) {
					list.add(_line);
				}

			} catch (Exception e) {
			}
		} else {
			try {
				file.createNewFile();
			} catch (IOException e) {
			}
		}
		return list;
	}
	
	public static void saveFtpHistory(List<String> list) {
		StringBuffer sb = new StringBuffer();
		// An empty list writes nothing, so the previous file contents stay.
		if (list.size() == 0) {
			return;
		}
		// Keeps the 40 latest entries: for 45 items subList(5, 45) drops the first five.
		if (list.size() > 39) {
			list = list.subList(list.size() - 40, list.size());
		}
		for (String _line : list) {
			sb.append(_line);
			sb.append(";");
		}
		
		File file = Environment.getExternalStorageDirectory();
		file = new File(file, "surefan");

		if (!file.exists() || file.isFile()) {
			file.mkdir();
		}
		file = new File(file, FTP_FILE);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
			}
		}
		BufferedWriter write = null;
		try {
			write = new BufferedWriter(new FileWriter(file));
			// The trailing separator is dropped: ["a","b"] builds "a;b;" and writes "a;b". The
			// writer truncates the file first.
			write.append(sb.subSequence(0, sb.length() -1));
			write.flush();
		} catch (Exception e) {
		}finally {
			try {
				if (write != null) {
					write.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
