package com.taldetor.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.taldetor.android.BaseActivity;
import com.taldetor.android.L;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

/**
 * Reaches platform members by name, so the app still runs where they are missing.
 */
public class ReflectionUtils {

	public static Integer getStaticFieldAsInteger(Class<?> cls, String name) {
		Object value = getStaticField(cls, name);
		return value instanceof Integer ? (Integer) value : null;
	}

	public static String getStaticFieldAsString(Class<?> cls, String name) {
		Object value = getStaticField(cls, name);
		return value instanceof String ? (String) value : null;
	}

	private static Object getStaticField(Class<?> cls, String name) {
		try {
			return cls.getField(name).get(null);
		} catch (Exception e) {
			L.e("ReflectionUtils - no static field ", cls.getName(), ".", name);
			return null;
		}
	}

	/**
	 * Reads the device's accounts through AccountManager and hands their names to the activity's
	 * onActivityResult as the String[] extra "accounts". Nothing is handed on without an account.
	 */
	public static void requestGetUserAccount(Activity activity) {
		try {
			Class<?> managerClass = Class.forName("android.accounts.AccountManager");
			Object manager = managerClass.getMethod("get", Context.class).invoke(null, activity);
			Object accounts = managerClass.getMethod("getAccounts").invoke(manager);
			int count = Array.getLength(accounts);
			if (count == 0)
				return;

			String[] names = new String[count];
			for (int i = 0; i < count; i++) {
				Object account = Array.get(accounts, i);
				names[i] = (String) account.getClass().getField("name").get(account);
			}

			Intent data = new Intent();
			data.putExtra("accounts", names);
			Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
			onActivityResult.setAccessible(true);
			onActivityResult.invoke(activity, BaseActivity.REQUEST_GET_ACCOUTS, Activity.RESULT_OK, data);
		} catch (Exception e) {
			L.e("ReflectionUtils.requestGetUserAccount() - ", e);
		}
	}
}
