/*
 * Keeps, in one process-wide instance, the stored patterns, their IDs and their comma-separated
 * lists of packages to hide, along with which pattern's packages are hidden now and an optional
 * background image. The three lists are parallel: entry i of each belongs to one pattern, and
 * adding, removing and modifying change the same index in each. LoadPreferences fills them from
 * Settings.Security, and the lock overlay reads them and updates the hidden state when a pattern
 * matches.
 */
package com.syvodex.inlock;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.syvodex.lockpattern.util.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserPreferences {

	private static UserPreferences mInstance = null;
	/**
	 * Becomes true only after a load that found at least one ID; Instance resets it whenever it
	 * creates a new instance.
	 */
	private static boolean mIsLoadedPreference = false;

	private ArrayList mPatternIDList;
	private ArrayList mHidePackagesList;
	private ArrayList mPatternList;
	private int mCurrentHidedIndex = -1;
	private String[] mCurrentHidedPackages = {};

	public Drawable mBackground = null;

	public static UserPreferences Instance() {
		if (mInstance == null) {
			mIsLoadedPreference = false;
			mInstance = new UserPreferences();
		}
		return mInstance;
	}

	public boolean isLoadedPreference() {
		return mIsLoadedPreference;
	}

	public ArrayList getHidePackagesList() {
		return mHidePackagesList;
	}

	public void setHidePackagesList(ArrayList mHidePackagesList) {
		this.mHidePackagesList = mHidePackagesList;
	}

	public ArrayList getPatternList() {
		return mPatternList;
	}
	
	/**
	 * Returns a copy of the pattern list without the entry for ID and leaves the stored lists
	 * unchanged; ID must be present, because indexOf gives -1 otherwise and remove(-1) throws.
	 */
	public ArrayList getPatternListExcept(String ID){
		int index = mPatternIDList.indexOf(ID);
		ArrayList list= new ArrayList();
		list.addAll(mPatternList);
		list.remove(index);
		return list;
	}

	public void setPatternList(ArrayList PatternList) {
		this.mPatternList = PatternList;
	}

	public ArrayList getPatternIDList() {
		return mPatternIDList;
	}

	public void setPatternIDList(ArrayList PatternIDList) {
		this.mPatternIDList = PatternIDList;
	}

	public int getCurrentHidedIndex() {
		return mCurrentHidedIndex;
	}

	public String[] getCurrentHidedPackages() {
		return mCurrentHidedPackages;
	}

	public void setCurrentHidedIndex(int CurrentHidedIndex) {
		this.mCurrentHidedIndex = CurrentHidedIndex;
	}

	public void setCurrentHidedPackages(String[] CurrentHidedPackages) {
		this.mCurrentHidedPackages = CurrentHidedPackages;
	}
	
	public String getIDByIndex(int index){
		
		return (String) mPatternIDList.get(index);
	}

	/**
	 * Rebuilds all three lists from scratch. With no stored IDs the lists stay empty, the hidden
	 * state and background keep their old values and the loaded flag stays false, so
	 * doComparePattern loads again on the next attempt.
	 */
	public void LoadPreferences(Context context) {
		mPatternIDList = new ArrayList();
		mHidePackagesList = new ArrayList();
		mPatternList = new ArrayList();

		String commaText = Settings.Security.getAllPatternIDs(context);
		if (commaText.length() != 0) {
			String[] IDs = commaText.split(",");
			for (int i = 0; i < IDs.length; i++) {
				mPatternIDList.add(IDs[i]);
				mHidePackagesList.add(Settings.Security.getHidePackagesByID(context, IDs[i]));
				mPatternList.add(Settings.Security.getPatternByID(context, IDs[i]));
			}

			// An empty current ID means nothing is hidden; otherwise that ID's index is looked up
			// and its package list split, so "a,b" gives {a, b}.
			String currentHidedID = Settings.Security.getCurrentHidedID(context);

			if (currentHidedID.length() == 0) {
				mCurrentHidedIndex = -1;
				mCurrentHidedPackages = new String[0];
			} else {
				mCurrentHidedIndex = mPatternIDList.indexOf(currentHidedID);
				String temp = (String) mHidePackagesList.get(mCurrentHidedIndex);
				if (temp.length() == 0) {
					mCurrentHidedPackages = new String[0];
				} else {
					mCurrentHidedPackages = temp.split(",");
				}
			}
			// The background comes from a fixed file in the external cache directory and is
			// decoded as ARGB_8888.
			String imagePath = context.getExternalCacheDir() + "/chosen_background";
			File file = new File(imagePath);
			if (file.exists()) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				mBackground = new BitmapDrawable(context.getResources(), BitmapFactory.decodeFile(imagePath, options));
			}
			mIsLoadedPreference = true;
		}
	}

	public void AddNewPattern(String ID, String Packages, char[] Pattern) {
		mPatternIDList.add(ID);
		mHidePackagesList.add(Packages);
		mPatternList.add(Pattern);
	}

	/**
	 * Removes the same index from all three lists so they stay aligned.
	 */
	public void RemovePattern(String ID) {
		int index = mPatternIDList.indexOf(ID);
		mPatternIDList.remove(index);
		mHidePackagesList.remove(index);
		mPatternList.remove(index);
	}

	/**
	 * The ID list is not touched, so the pattern keeps its position and index.
	 */
	public void ModifyPattern(String ID, String PatternName, String Packages, char[] Pattern) {
		int index = mPatternIDList.indexOf(ID);
		mHidePackagesList.set(index, Packages);
		mPatternList.set(index, Pattern);
	}

	private List<ResolveInfo> mResolveInfoList = null;

	/**
	 * Lists launcher activities once and caches the result for the life of the instance; indexOf
	 * returns 0 only when the APK path starts with /system/, so those apps are left out.
	 */
	public List<ResolveInfo> GetResolveInfoList(Context context) {
		if (mResolveInfoList == null) {
			mResolveInfoList = new ArrayList<ResolveInfo>();
			PackageManager pm = context.getPackageManager();
			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> infoList = pm.queryIntentActivities(intent, 0);
			for (ResolveInfo rInfo : infoList) {
				if(rInfo.activityInfo.applicationInfo.publicSourceDir.indexOf("/system/") != 0)
					mResolveInfoList.add(rInfo);
			}
		}
		return mResolveInfoList;
	}

	/**
	 * Returns a new list each call, and an empty stored string gives an empty list rather than a
	 * list with one empty entry.
	 */
	public List<String> getHidePackagesByID(String ID) {
		List<String> list = new ArrayList<String>();
		String temp = (String) mHidePackagesList.get(mPatternIDList.indexOf(ID));
		if(temp.length() > 0){
			String[] arr = temp.split(",");
			Collections.addAll(list, arr);
		}
		return list;
	}
}
