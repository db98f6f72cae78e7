/*
 * Asks the media scanner to index one file. The constructor connects, the connected callback scans
 * the stored path with its MIME type, and completion disconnects, so each instance serves a single
 * scan.
 */
package net.tallerix.clippic.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;

/**
 * 保存したファイルをメディアスキャナに通知する
 */
public class MediaScannerNotifier implements MediaScannerConnectionClient {

	private MediaScannerConnection connection;
	private String path;
	private String mimeType;

	public MediaScannerNotifier(Context context, String path, String mimeType) {
		this.path = path;
		this.mimeType = mimeType;
		connection = new MediaScannerConnection(context, this);
		connection.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		connection.scanFile(path, mimeType);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		// Releases the connection once its only scan has finished.
		connection.disconnect();
	}
}
