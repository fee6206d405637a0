package com.midavel.android.files;

/**
 * One row of the "files" table: a downloaded file's URL and the Last-Modified time it had.
 */
public class FileItem {
	private int id;
	private String url;
	/**
	 * The Last-Modified value is kept as the string it came in.
	 */
	private String timeStamp;

	public FileItem() {
	}

	public FileItem(int id, String url, String timeStamp) {
		this.id = id;
		this.url = url;
		this.timeStamp = timeStamp;
	}

	/**
	 * The id stays 0 until setId is called.
	 */
	public FileItem(String url, String timeStamp) {
		this.url = url;
		this.timeStamp = timeStamp;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}
}
