package com.taldetor.android.util;

import android.app.Activity;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.Contacts;

public class ShareUtils {

	/**
	 * The email addresses of the contacts, in the column "data"; an empty cursor when the contacts
	 * cannot be read.
	 */
	public static Cursor getContactsHasEmail2(Activity activity) {
		String[] projection = { Contacts.ContactMethods.DATA };
		Cursor cursor = null;
		try {
			cursor = activity.getContentResolver().query(Contacts.ContactMethods.CONTENT_EMAIL_URI, projection, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor != null ? cursor : new MatrixCursor(projection);
	}
}
