/*
 * Builds and inspects zip archives on external storage, with each file path resolved by
 * Utils.getFileFromSdCard. packDrawablesToZip writes raw resources as ".jpg" entries into a fresh
 * archive named folder-lang-0.zip. addDrawablesToZip2 rebuilds that same archive by copying every
 * existing entry into a ".new" sibling, which is then renamed over the original. The other two
 * methods only read: one counts file entries ending with a suffix, and the other reports an
 * archive valid if it opens and has at least one entry. Each method catches IOException, prints
 * the stack trace and falls back to doing nothing or returning 0 or false.
 */
package com.taldetor.android.util;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
	/**
	 * Size in bytes of the buffer each copy loop allocates; every read asks for at most this many
	 * bytes.
	 */
	private static int BUFFER = 1024;

	public static void packDrawablesToZip(Context context, String folder, String lang, int[] drawwableResources) {
		String filenameWithCategory = "puzzle/";
		String zipEnd = ".zip";
		String jpgEnd = ".jpg";

		// Example: folder "animals" and lang "en" give "animals-en-0.zip", the same name
		// addDrawablesToZip2 rebuilds.
		String resultZipName = folder + "-" + lang + "-" + 0 + zipEnd;

		try {
			File zFile = Utils.getFileFromSdCard(filenameWithCategory, resultZipName);

			BufferedInputStream bis;
			ZipEntry newEntry;

			byte data[] = new byte[BUFFER];
			// FileOutputStream truncates any archive already at this path, so the result holds
			// only the given resources.
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zFile));

			Resources resources = context.getResources();

			for (int i = 0; i < drawwableResources.length; i++) {
				InputStream inputStream = resources.openRawResource(drawwableResources[i]);
				bis = new BufferedInputStream(inputStream);

				// A resource whose entry name is cat becomes "cat.jpg"; two ids with the same
				// entry name make putNextEntry throw ZipException, an IOException, which ends the
				// method.
				newEntry = new ZipEntry(resources.getResourceEntryName(drawwableResources[i]) + jpgEnd);

				out.putNextEntry(newEntry);

				// Copies until read returns -1; a read may return fewer than BUFFER bytes, so only
				// readBytes bytes are written.
				while (true) {
					int readBytes = bis.read(data, 0, BUFFER);
					if (readBytes == -1) {
						break;
					}
					out.write(data, 0, readBytes);
				}

				out.flush();
				out.closeEntry();
				bis.close();
			}
			out.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public static void addDrawablesToZip2(Context context, String folder, String lang, int[] drawwableResources) {
		String filenameWithCategory = "puzzle/";
		String zipEnd = ".zip";

		String resultZipName = folder + "-" + lang + "-" + 0 + zipEnd;

		try {
			File zFile = Utils.getFileFromSdCard(filenameWithCategory, resultZipName);

			// A missing or unreadable archive is thrown here and caught below, so nothing is
			// written.
			if (!zFile.exists() || !zFile.canRead()) {
				throw new FileNotFoundException(zFile.getPath());
			}
			ZipFile z = new ZipFile(zFile);

			BufferedInputStream bis;
			ZipEntry oldEntry;
			ZipEntry newEntry;

			byte data[] = new byte[BUFFER];
			// The archive is written anew beside the old one, which is still read below, and takes
			// its place once complete.
			File newZFile = new File(zFile.getPath() + ".new");
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(newZFile));

			// loop over all elements already in zip:
			Enumeration<? extends ZipEntry> enumer = z.entries();
			while (enumer.hasMoreElements()) {
				oldEntry = enumer.nextElement();

				bis = new BufferedInputStream(z.getInputStream(oldEntry));
				// Only the name is carried over, so the output stream recomputes sizes and
				// checksum for the copied data.
				newEntry = new ZipEntry(oldEntry.getName());
				out.putNextEntry(newEntry);

				while (true) {
					int readBytes = bis.read(data, 0, BUFFER);
					if (readBytes == -1) {
						break;
					}
					out.write(data, 0, readBytes);
				}

				out.flush();
				out.closeEntry();
				bis.close();
			}
			// Both are closed before the rename so the new archive is complete and the old one is
			// no longer held open.
			z.close();
			out.close();
			newZFile.renameTo(zFile);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public static int numberOfFilesInZip(String filename, String entrySuffix) {
		int amount = 0;

		File file = Utils.getFileFromSdCard("puzzle/", filename);
		ZipFile zipFile;
		try {
			zipFile = new ZipFile(file);
			Enumeration<? extends ZipEntry> entries = zipFile.entries();

			while (entries.hasMoreElements()) {
				ZipEntry zipEntry = entries.nextElement();
				// Directories never count; only entries whose names end with entrySuffix do.
				if (zipEntry.isDirectory()) {
					continue;
				}

				String entryName = zipEntry.getName();

				if (!entryName.endsWith(entrySuffix)) {
					continue;
				}
				amount++;
			}

			zipFile.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Stays 0 when the archive can't be opened, the same result as an archive with no matches.
		return amount;
	}

	public static boolean isZipValid(String folder, String filename) {
		boolean valid = false;
		File file = Utils.getFileFromSdCard(folder, filename);

		ZipFile zipFile;
		try {
			zipFile = new ZipFile(file);
			Enumeration<? extends ZipEntry> entries = zipFile.entries();

			// Only the first entry is looked at; an archive that opens but is empty is reported
			// invalid.
			if (entries.hasMoreElements()) {
				ZipEntry zipEntry = entries.nextElement();

				zipEntry.getName();

				valid = true;
			}

			zipFile.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Remains false on any IOException, including a missing file.
		return valid;
	}
}
