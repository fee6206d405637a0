/*
 * Declares the download entry point, plus one static table, shared by every implementation, that
 * maps service request ids to their download notifications.
 */
package com.midavel.android.context;

import com.midavel.android.controllers.NotificationController;

import java.net.URI;
import java.util.Hashtable;

public interface INotificationDownloadFile {
	public static final Hashtable<Integer, NotificationController.Item> DOWNLOAD_FILE_SERVICE_REQUESTS = new Hashtable<Integer, NotificationController.Item>();

	/**
	 * Скачать файл
	 * @param url - ссылка
	 * @param namefile - название файла
	 */
    boolean createNotificationDownloadFile(URI url, String namefile);
}
