/*
 * Adds one file to the media store and lets go of its scanner connection once the scan reports
 * back.
 */
package com.taldetor.android.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.taldetor.android.L;

/**
 * Tells the media scanner about one new file: connects, scans it, and disconnects when done.
 */
public class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {

	private final MediaScannerConnection connection;
	private final String path;
	private final String mimeType;

	public MediaScannerNotifier(Context context, String path, String mimeType) {
		this.path = path;
		this.mimeType = mimeType;
		connection = new MediaScannerConnection(context, this);
		// Connecting here starts the chain: the connected callback scans path, and the completion
		// callback disconnects.
		connection.connect();
	}

	public void onMediaScannerConnected() {
		connection.scanFile(path, mimeType);
	}

	public void onScanCompleted(String path, Uri uri) {
		L.d("MediaScannerNotifier - scanned ", path, " as ", uri);
		// Disconnecting only on completion keeps the connection open for as long as the scan runs.
		connection.disconnect();
	}
}
