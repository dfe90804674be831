/*
 * Recursive helpers over java.io.File for sizing, copying, moving, deleting and searching. Each
 * folder case walks listFiles and calls itself once per child, treating a null listing (a missing
 * path or an unreadable folder) as empty. copy and ZipManager both push their bytes through write.
 */
package cn.com.melvono.surefan.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * File operations of the file manager. Folders are handled with all their contents.
 */
public class FileUtility {

	/**
	 * A file's length, or the total length of the files under a folder.
	 */
	public static long getSize(File file) {
		// A missing path is neither a file nor a listable folder, so it yields 0. A folder holding
		// a 2048-byte file and a subfolder with 500 bytes gives 2548.
		if (file.isFile()) {
			return file.length();
		}
		long size = 0;
		File[] files = file.listFiles();
		if (files != null) {
			for (File child : files) {
				size += getSize(child);
			}
		}
		return size;
	}

	public static void copy(String from, String to) throws IOException {
		File fromFile = new File(from);
		File toFile = new File(to);
		if (fromFile.isDirectory()) {
			// The result of mkdirs is not checked, so an existing target folder is reused and its
			// other contents stay.
			toFile.mkdirs();
			File[] files = fromFile.listFiles();
			if (files != null) {
				for (File child : files) {
					copy(child.getAbsolutePath(), new File(toFile, child.getName()).getAbsolutePath());
				}
			}
			return;
		}
		// A plain file is streamed, and the input is closed even when writing fails.
		InputStream in = new FileInputStream(fromFile);
		try {
			write(in, toFile);
		} finally {
			in.close();
		}
	}

	/**
	 * Writes the stream into the file, replacing what it held.
	 */
	static void write(InputStream in, File toFile) throws IOException {
		// Opening the stream truncates an existing file, and a missing parent folder makes it
		// throw FileNotFoundException.
		OutputStream out = new FileOutputStream(toFile);
		try {
			byte[] buffer = new byte[8192];
			int len;
			// read returns -1 at the end of the stream, which ends the loop; each pass moves at
			// most 8 KiB.
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Renames a file or folder, in its folder or into another one.
	 */
	public static void moveTo(String from, String to) {
		new File(from).renameTo(new File(to));
	}

	public static void delete(String path) {
		File file = new File(path);
		// listFiles gives null for a plain file, so the file is deleted directly. A folder's
		// children are deleted first because File.delete cannot remove a non-empty folder.
		File[] files = file.listFiles();
		if (files != null) {
			for (File child : files) {
				delete(child.getAbsolutePath());
			}
		}
		file.delete();
	}

	/**
	 * The files and folders under the folder, at any depth, whose names contain the key.
	 */
	public static List<File> searchFile(String folder, String key) {
		List<File> list = new ArrayList<File>();
		File[] files = new File(folder).listFiles();
		if (files != null) {
			for (File child : files) {
				// A match is added before its own subtree is searched, so a matching folder comes
				// before the matches inside it. The test is case-sensitive, and an empty key
				// matches everything.
				if (child.getName().contains(key)) {
					list.add(child);
				}
				if (child.isDirectory()) {
					list.addAll(searchFile(child.getAbsolutePath(), key));
				}
			}
		}
		return list;
	}
}
