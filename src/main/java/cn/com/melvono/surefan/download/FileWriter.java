/*
 * Wraps a RandomAccessFile opened read-write and positioned at a given offset, so writes continue
 * a partly downloaded file.
 */
package cn.com.melvono.surefan.download;

import java.io.IOException;
import java.io.RandomAccessFile;

public class FileWriter {
	 private RandomAccessFile randomFile;

	 public FileWriter(String fileName, long offset) throws IOException{
		 randomFile = new RandomAccessFile(fileName, "rw");
		 randomFile.seek(offset);
	 }
	 
	 /**
	  * Returns len on success or -1 if the write threw; it is synchronized with close.
	  */
	 public synchronized int write(byte[] b, int start, int len){
	     int n = -1;
	     try {
	         randomFile.write(b, start, len);
	         n = len;
	     } catch (IOException e) {
	         e.printStackTrace();
	     }
	     return n;
	 }	 

	 public synchronized void close(){
	     try {
	         randomFile.close();
	     } catch (IOException e) {
	         e.printStackTrace();
	     }
	 }
}
