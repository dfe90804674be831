/*
 * Walks a ZipFile's entries once, making a folder for each directory entry and streaming each file
 * entry through FileUtility.write to the same relative path under toFolder. The archive is closed
 * whether or not extraction finishes.
 */
package cn.com.melvono.surefan.utility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts zip archives for FileOperaUtility's extract action.
 */
public class ZipManager {

	/**
	 * Extracts every entry, folders included, into toFolder. A file that is not a readable zip
	 * throws.
	 */
	public static void releaseZipToFile(String zipFile, String toFolder) throws IOException {
		ZipFile zip = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(toFolder, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// The parent folder is made for every file, so an archive can hold file entries
				// without a separate folder entry. A file already at the same path is overwritten.
				file.getParentFile().mkdirs();
				InputStream in = zip.getInputStream(entry);
				try {
					FileUtility.write(in, file);
				} finally {
					in.close();
				}
			}
		} finally {
			zip.close();
		}
	}
}
