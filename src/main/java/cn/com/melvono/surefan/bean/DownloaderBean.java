/*
 * Holds one download task's values in memory between the provider and the download code; apart
 * from the generated id and the state flag, every field is a plain getter and setter pair.
 * setState and isStateChange together form a one-shot signal that the state moved, and getTempFile
 * derives the working file from path and name.
 */
package cn.com.melvono.surefan.bean;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * One row of the downloader table. A new bean already holds a unique id, which
 * DownloaderProvider.addDownloadTask stores as it is.
 */
public class DownloaderBean {
	/**
	 * Every new bean generates an id, so even a bean about to receive a stored id through setId
	 * first gets a random one.
	 */
	private String id = UUID.randomUUID().toString();
	private String name;
	private String url;
	private String path;
	private long startTime;
	private long length;
	/**
	 * Counts the bytes received so far. The tests read it as the offset a stopped task resumes
	 * from: 10240 leads to a request for bytes=10240-.
	 */
	private long finish;
	private int type;
	/**
	 * Holds epoch milliseconds; the tests set it from System.currentTimeMillis.
	 */
	private long finishTime;
	/**
	 * The tests treat a stored 2 as finished.
	 */
	private int state;
	private String result;
	private int priority;
	private String auth;
	/** Set when setState changes the state, cleared once isStateChange has reported it. */
	private boolean stateChange = false;

	/**
	 * The file the download is written into, beside the finished file in the task's folder; the
	 * folder is made if it is missing.
	 */
	public File getTempFile() throws IOException {
		File dir = new File(path);
		// A false result from mkdirs is only an error when the folder still does not exist, and an
		// existing folder skips the call entirely. A null path makes new File throw
		// NullPointerException.
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + path);
		}
		// For the name data.bin this gives data.bin.tmp inside path.
		return new File(dir, name + ".tmp");
	}

	/**
	 * True once after the state changed, so the progress writes that follow are batched again.
	 */
	public boolean isStateChange() {
		// Reading clears the flag, so two calls after one change give true and then false.
		boolean change = stateChange;
		stateChange = false;
		return change;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public long getFinish() {
		return finish;
	}

	public void setFinish(long finish) {
		this.finish = finish;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getFinishTime() {
		return finishTime;
	}

	public void setFinishTime(long finishTime) {
		this.finishTime = finishTime;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		// Only a different value raises the flag. Setting the same state again leaves the flag as
		// it was, and only isStateChange lowers it.
		if (this.state != state) {
			stateChange = true;
		}
		this.state = state;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getAuth() {
		return auth;
	}

	public void setAuth(String auth) {
		this.auth = auth;
	}
}
