package com.syvodex.lockpattern.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's persistent settings, kept in SharedPreferences.
 */
public class Settings {

	/**
	 * Saved patterns and what goes with them. Each pattern has an ID, listed in the comma text
	 * under KEY_PATTERN_IDS, and its hash and comma-separated packages to hide under keys
	 * ending in that ID. The first pattern saved gets ID 0, the master key.
	 */
	public static class Security {

		private static final String PREFS_NAME = "com.syvodex.lockpattern.security";
		private static final String KEY_PATTERN_IDS = "pattern_ids";
		private static final String KEY_PATTERN = "pattern_";
		private static final String KEY_HIDE_PACKAGES = "hide_packages_";
		private static final String KEY_CURRENT_HIDED_ID = "current_hided_id";
		private static final String KEY_FIRST_PATTERN_SET = "first_pattern_set";
		private static final String KEY_SERVICE_RUN = "service_run";

		private static SharedPreferences prefs(Context context) {
			return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		}

		private static List<String> getIDList(Context context) {
			String commaText = getAllPatternIDs(context);
			List<String> list = new ArrayList<String>();
			if (commaText.length() > 0)
				list.addAll(Arrays.asList(commaText.split(",")));
			return list;
		}

		/** The IDs of all saved patterns as comma text, "" when none is saved. */
		public static String getAllPatternIDs(Context context) {
			return prefs(context).getString(KEY_PATTERN_IDS, "");
		}

		public static String getHidePackagesByID(Context context, String ID) {
			return prefs(context).getString(KEY_HIDE_PACKAGES + ID, "");
		}

		public static char[] getPatternByID(Context context, String ID) {
			return prefs(context).getString(KEY_PATTERN + ID, "").toCharArray();
		}

		/** Saves a new pattern under an ID one above the highest saved, 0 for the first, and returns that ID. */
		public static int addNewPattern(Context context, char[] pattern, String packages) {
			List<String> IDs = getIDList(context);
			int newID = 0;
			for (String ID : IDs)
				newID = Math.max(newID, Integer.parseInt(ID) + 1);
			IDs.add(String.valueOf(newID));
			prefs(context).edit()
					.putString(KEY_PATTERN_IDS, TextUtils.join(",", IDs))
					.putString(KEY_PATTERN + newID, new String(pattern))
					.putString(KEY_HIDE_PACKAGES + newID, packages)
					.commit();
			return newID;
		}

		/** The name is not kept: nothing reads it back. */
		public static void ModifyPattern(Context context, String ID, char[] pattern, String name, String packages) {
			prefs(context).edit()
					.putString(KEY_PATTERN + ID, new String(pattern))
					.putString(KEY_HIDE_PACKAGES + ID, packages)
					.commit();
		}

		public static void RemovePattern(Context context, String ID) {
			List<String> IDs = getIDList(context);
			IDs.remove(ID);
			prefs(context).edit()
					.putString(KEY_PATTERN_IDS, TextUtils.join(",", IDs))
					.remove(KEY_PATTERN + ID)
					.remove(KEY_HIDE_PACKAGES + ID)
					.commit();
		}

		/** The ID of the pattern whose packages are hidden now, "" when none is. */
		public static String getCurrentHidedID(Context context) {
			return prefs(context).getString(KEY_CURRENT_HIDED_ID, "");
		}

		public static void setCurrentHidedId(Context context, String ID) {
			prefs(context).edit().putString(KEY_CURRENT_HIDED_ID, ID).commit();
		}

		public static boolean getIsFirstPatternSet(Context context) {
			return prefs(context).getBoolean(KEY_FIRST_PATTERN_SET, false);
		}

		public static void setIsFirstPatternSet(Context context) {
			prefs(context).edit().putBoolean(KEY_FIRST_PATTERN_SET, true).commit();
		}

		/** Whether LockService is to keep running, as the settings switch left it. */
		public static boolean getServiceRun(Context context) {
			return prefs(context).getBoolean(KEY_SERVICE_RUN, false);
		}

		public static void setServiceRun(Context context, boolean run) {
			prefs(context).edit().putBoolean(KEY_SERVICE_RUN, run).commit();
		}
	}
}
