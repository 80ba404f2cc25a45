package com.taldetor.android.util;

import android.os.Environment;

import com.taldetor.android.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Observer;

public class FileUtils {

	/**
	 * The file fileName in folder on external storage; the folder is created when missing.
	 */
	public static File getFileFromSdCard(String folder, String fileName) {
		File dir = new File(Environment.getExternalStorageDirectory(), folder);
		dir.mkdirs();
		return new File(dir, fileName);
	}

	/**
	 * Writes is to fileName in folder on external storage, then hands the file to o, if given.
	 */
	public static void writeSdCard(String folder, String fileName, InputStream is, Observer o) {
		File file = getFileFromSdCard(folder, fileName);
		try {
			copyInputStream(is, new FileOutputStream(file));
			if (o != null)
				o.update(null, file);
		} catch (IOException e) {
			L.e("FileUtils.writeSdCard() - ", file, " ", e);
		}
	}

	/**
	 * Copies in to out, then closes both.
	 */
	public static void copyInputStream(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) >= 0)
				out.write(buffer, 0, len);
		} finally {
			in.close();
			out.close();
		}
	}
}
