/*
 * Main settings screen that shows one row per stored pattern, toggles LockService, and drives
 * creating, editing and removing patterns. Each flow starts LockPatternActivity or ListPackages
 * with startActivityForResult, and onActivityResult continues it according to the request code. A
 * new or edited pattern is drawn first and held in mTempPattern until the app list returns. An
 * edit also keeps its target in mTempID. Each save or removal is written to both Settings.Security
 * and the UserPreferences singleton, using the same string ID in each. On launch, packages
 * recorded as still hidden are re-enabled through a superuser shell.
 */
package com.syvodex.inlock;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvodex.lockpattern.LockPatternActivity;
import com.syvodex.lockpattern.util.Settings;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class InLockMainSettingActivity extends ActionBarActivity {

	//Request codes
	private static final int REQ_CREATE_PATTERN = 1;
	/**
	 * Creating a pattern takes two steps: the pattern returns under REQ_CREATE_PATTERN, then the
	 * app list returns under REQ_HIDE_APPS_LIST. Editing follows the same shape with codes 3 and
	 * 4.
	 */
	private static final int REQ_HIDE_APPS_LIST = 2;
	private static final int REQ_MODIFY_PATTERN = 3;
	private static final int REQ_MODIFY_PATTERN_HIDE_APPS_LIST = 4;
	private static final int REQ_CHOOSE_BACKGROUND = 5;
	
	//Pattern drawn, waiting for the app list to be chosen
	private char[] mTempPattern;
	
	//Selected
	private String mTempID;
	
	/**
	 * Static and true only while no first pattern has been stored. It makes a REQ_CREATE_PATTERN
	 * result save at once with no packages, and makes a cancel close the screen.
	 */
	public static boolean IsSettingFirstPattern = false;
	
	//Current activity instance
	private static ActionBarActivity mInstance = null;
	
	public static Intent mIntent = null;
	
	//Lite version
	public static boolean IsLite = false;
	
	@SuppressLint("DefaultLocale")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Title contains "Lite"
		if(getTitle().toString().toLowerCase().indexOf("lite") >= 0) 
			IsLite = true;

		setContentView(R.layout.activity_in_lock_main_setting);
		
		mInstance = this;
		
		// The stored first-pattern flag decides this, so the forced creation below repeats on
		// every launch until a first pattern is saved.
		IsSettingFirstPattern = !Settings.Security.getIsFirstPatternSet(getApplicationContext());

		if(IsSettingFirstPattern){
			
			mIntent = getIntent();
			final Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null,
	                getBaseContext(), LockPatternActivity.class);
			
	        // The extra marks the request as the first pattern. The rest of onCreate still builds
	        // the screen underneath, and the result is handled in the IsSettingFirstPattern branch
	        // of REQ_CREATE_PATTERN.
	        intent.putExtra(LockPatternActivity.EXTRA_FIRST_PATTERN, true);
	        startActivityForResult(intent, REQ_CREATE_PATTERN);
		}
		
		Switch switch_EnableService = (Switch)findViewById(R.id.switch_EnableService);
		// The switch shows whether the service is actually running, not the stored setServiceRun
		// flag.
		switch_EnableService.setChecked( isMyServiceRunning(LockService.class) );
		// The listener is attached after setChecked, so the initial state does not trigger a start
		// or stop.
		switch_EnableService.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				// mInstance is used as the context because `this` inside the anonymous listener is
				// the listener, not the activity.
				Intent intent_Service = new Intent(mInstance, LockService.class);
				
				if(isChecked){
					Settings.Security.setServiceRun(getApplicationContext(), true);
					startService(intent_Service);
				}
				else{
					Settings.Security.setServiceRun(getApplicationContext(), false);
					stopService(intent_Service);
				}
			}
		});
		
		// Preferences must be loaded before the ID list is read here and before AddPatternSet and
		// MakeIconListView read the singleton.
		UserPreferences.Instance().LoadPreferences(getApplicationContext());
		
		ArrayList<String> IDList = UserPreferences.Instance().getPatternIDList();
		// Adds one row per stored ID, in list order. ID "0" becomes the master key row.
		for(int i = 0; i < IDList.size(); ++i){
			AddPatternSet( IDList.get(i) );
		}
		
		//If previous hiding is not finished due to force exit, now unhide them.
        try{
        	// If su cannot be run, exec throws and the empty catch ends onCreate with the hidden
        	// record untouched.
        	Process process = Runtime.getRuntime().exec("su");
        	DataOutputStream os = new DataOutputStream(process.getOutputStream());
        	String[] packagesToShow = UserPreferences.Instance().getCurrentHidedPackages();
        	for(String toShowPackage : packagesToShow){
        		// Writes one `pm enable` line per recorded package. With an empty array, only
        		// "exit" is sent.
        		os.writeBytes("pm enable " + toShowPackage + "\n");
        	}
        	os.writeBytes("exit\n");
        	os.flush();
        	os.close();
        	// waitFor blocks onCreate until the shell process ends.
        	if(process.waitFor() != 0) return;
        	
        	// The hidden record is cleared only if the shell exited with status 0 and nothing above
        	// threw; otherwise these three lines are skipped and the record is kept for the next launch.
        	Settings.Security.setCurrentHidedId(getApplicationContext(), "");
        	// The in-memory record is reset together with the stored ID so both agree.
        	UserPreferences.Instance().setCurrentHidedIndex(-1);
        	UserPreferences.Instance().setCurrentHidedPackages( new String[]{} );
        	
        }catch(Exception e){}
	}
	
	// The pattern being edited and the one drawn but not yet saved outlive a re-creation, such as
	// a rotation, while the pattern screen or the app list is open.
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("mTempID", mTempID);
		outState.putCharArray("mTempPattern", mTempPattern);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs only when a saved bundle exists, after onStart, so results delivered later see the
		// restored values.
		mTempID = savedInstanceState.getString("mTempID");
		mTempPattern = savedInstanceState.getCharArray("mTempPattern");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_in_lock_main_setting, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_add_new_pattern) {
			
			Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null,
	                getBaseContext(), LockPatternActivity.class);
			ArrayList<String> patternList = UserPreferences.Instance().getPatternList();
	        // Unlike the first-pattern request, this sends the existing patterns and no
	        // first-pattern flag, so the result takes the app-list branch.
	        intent.putExtra(LockPatternActivity.EXTRA_PATTERNS, patternList);
	        startActivityForResult(intent, REQ_CREATE_PATTERN);
			return true;
		}
		
		else if (id == R.id.action_choose_background) {
			
			// This branch does not return true, so control falls through to the super call after
			// the picker is started.
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
	        photoPickerIntent.setType("image/*");
	        startActivityForResult(photoPickerIntent, REQ_CHOOSE_BACKGROUND);
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch(requestCode){
			case REQ_CREATE_PATTERN :{
				
				if(resultCode == RESULT_OK){
					
					// The first pattern is saved with an empty package string. The ID issued by
					// Settings.Security becomes the UserPreferences key, and the row is appended
					// without a relaunch.
					if(IsSettingFirstPattern){
						
						String commaTextPackages = "";
						
						mTempPattern = data.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
						int newID = Settings.Security.addNewPattern(getApplicationContext(), mTempPattern, commaTextPackages);
						UserPreferences.Instance().AddNewPattern(String.valueOf(newID), commaTextPackages, mTempPattern);
						AddPatternSet(String.valueOf(newID));

						// Marks the first pattern as stored, so the next onCreate skips the forced
						// creation.
						Settings.Security.setIsFirstPatternSet(getApplicationContext());
						
						Toast toast = Toast.makeText(getApplicationContext(), "Default pattern (no app will hide) set.", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						toast.show();
						
						// Clears the static flag so that later REQ_CREATE_PATTERN results go to
						// the app-list branch.
						IsSettingFirstPattern = false;
					}
					else{
						
						//Temp Pattern Assigned
						mTempPattern = data.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
						
						// The pattern waits in mTempPattern. It is saved only if the list returns
						// RESULT_OK, and a cancel discards it.
						Intent intent = new Intent(getBaseContext(), ListPackages.class);
						startActivityForResult(intent, REQ_HIDE_APPS_LIST);	
					}
				}
				else{
					// Cancelling the first pattern closes the screen. Because the stored flag is
					// still unset, the next launch asks again.
					if(IsSettingFirstPattern) finish();
				}
				
				return;
			}
			
			case REQ_HIDE_APPS_LIST :{
				
				if(resultCode == RESULT_OK){
					
					// The chosen packages arrive as one comma-separated string, which is stored
					// as-is in both places.
					String commaTextPackages = data.getStringExtra(ListPackages.EXTRA_PACKAGES_TO_HIDE);
					int newID = Settings.Security.addNewPattern(getApplicationContext(), mTempPattern, commaTextPackages);
					UserPreferences.Instance().AddNewPattern(String.valueOf(newID), commaTextPackages, mTempPattern);
					AddPatternSet(String.valueOf(newID));
				}
				
				return;
			}
			
			case REQ_MODIFY_PATTERN:{
				
				if(resultCode == RESULT_OK){
					
					//Editing Master_Key - So only pattern can be modified
					if(mTempID.equals("0")){
						
						// The master key ("0") keeps the fixed name "Default" and no packages. It
						// is saved straight away, with no app list, and its row needs no rebuild
						// because it shows only a label.
						String commaTextPackages = "";
						String sPatternName = "Default";
						mTempPattern = data.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
						Settings.Security.ModifyPattern(getApplicationContext(), mTempID, mTempPattern, sPatternName, commaTextPackages);
						UserPreferences.Instance().ModifyPattern(mTempID, sPatternName, commaTextPackages, mTempPattern);
					}
					else{
						// For any other ID, the new pattern waits while ListPackages supplies both
						// the packages and the name.
						mTempPattern = data.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
						Intent intent = new Intent(getBaseContext(), ListPackages.class);
						startActivityForResult(intent, REQ_MODIFY_PATTERN_HIDE_APPS_LIST);	
					}
					
				}
				
				return;
			}
			
			case REQ_MODIFY_PATTERN_HIDE_APPS_LIST:{
				
				if(resultCode == RESULT_OK){
					
					String commaTextPackages = data.getStringExtra(ListPackages.EXTRA_PACKAGES_TO_HIDE);
					String sPatternName = data.getStringExtra(ListPackages.EXTRA_PATTERN_NAME);
					// Uses the mTempID set when Edit was tapped, which survives a re-creation
					// through the saved state.
					Settings.Security.ModifyPattern(getApplicationContext(), mTempID, mTempPattern, sPatternName, commaTextPackages);
					UserPreferences.Instance().ModifyPattern(mTempID, sPatternName, commaTextPackages, mTempPattern);
					// The activity relaunches itself with the same intent because AddPatternSet
					// only appends rows. Relaunching rebuilds every row, so the edited row shows
					// its new icons.
					finish();
					startActivity(getIntent());
				}
				return;
			}
			
			case REQ_CHOOSE_BACKGROUND: {
				
				if(resultCode == RESULT_OK){
					
					try{
						final Uri selectedImage = data.getData();
						final InputStream in = getContentResolver().openInputStream(selectedImage);
						// If the image cannot be decoded, bitmap is null and compress throws. The
						// catch prints the error and leaves mBackground unchanged.
						final Bitmap bitmap = BitmapFactory.decodeStream( in );
						in.close();

						//Save
						File temp = new File(getExternalCacheDir() + "/chosen_background");
						// Removes any earlier pick. The stream below also opens without append, so
						// the file is overwritten either way.
						if(temp.exists())
							temp.delete();
						
						FileOutputStream out = new FileOutputStream(temp, false);
						// The pick is always re-encoded as JPEG at quality 100, whatever its
						// source format.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
						out.close();
						
						// The new background takes effect in memory immediately, separately from
						// the cached file.
						UserPreferences.Instance().mBackground = new BitmapDrawable(getResources(), bitmap);
					} catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * A static nested fragment, so the framework can re-create it without an outer instance.
	 */
	public static class AdFragment extends Fragment{
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
		      View rootView = inflater.inflate(
		              R.layout.fragment_ad, container, false);
		      
		      return rootView;
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			   
			 super.onActivityCreated(savedInstanceState);
			 
		     // The ad is loaded here rather than in onCreateView because getView() returns the
		     // inflated view only after onCreateView has returned it.
		     AdView mAdView = (AdView) getView().findViewById(R.id.adView);
		     AdRequest adRequest = new AdRequest.Builder().build();
		     mAdView.loadAd(adRequest);
		}
	    
	}
	
	@SuppressWarnings("deprecation")
	private void AddPatternSet(final String ID){
		
		// Each call appends one row to this container. Nothing is ever removed in place, which is
		// why edits and removals relaunch the activity.
		LinearLayout linearLayout_pattern_list = (LinearLayout)findViewById(R.id.layout_pattern_list);
		
		//Create Pattern Set
        LinearLayout linearLayout = new LinearLayout( getApplicationContext() );
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        //On Horizontal Scroll View Add Icons(ImageView)
        HorizontalScrollView horizontalScrollView = new HorizontalScrollView( getApplicationContext() );
        // TableLayout.LayoutParams extends LinearLayout.LayoutParams, so the horizontal row honors
        // the weight of 8. The button has no weight, so the scroll view takes the leftover width.
        horizontalScrollView.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 8f));
        // The master key row shows a bold label instead of app icons.
        if(ID.equals("0")){
        	
        	TextView textView = new TextView( getApplicationContext() );
        	textView.setText( getString(R.string.master_key) );
        	textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
        	// getDimension already returns pixels, so the size is set in PX units to avoid scaling
        	// it twice.
        	textView.setTextSize( TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textview_master_key_label_textsize) );
        	RelativeLayout relativeLayout = new RelativeLayout( getApplicationContext() );
        	relativeLayout.setGravity(Gravity.CENTER_VERTICAL);
        	relativeLayout.addView(textView);
        	horizontalScrollView.addView(relativeLayout);
        }
        else
        	horizontalScrollView.addView( MakeIconListView(ID) );
        linearLayout.addView( horizontalScrollView );
        
        
        ImageButton button = new ImageButton( getApplicationContext() );
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_overflow));
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Each row's callback captures its own ID, so Edit and Remove act on the row whose
				// button was tapped.
				startSupportActionMode(new ActionMode.Callback() {
					
					@Override
					public void onDestroyActionMode(ActionMode mode) {}
					
					@Override
					public boolean onCreateActionMode(ActionMode mode, Menu menu) {
						
						MenuItem edit_menu = menu.add( getString(R.string.menu_label_edit) );
						edit_menu.setIcon(R.drawable.ic_action_settings_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
						
						MenuItem delete_menu = menu.add( getString(R.string.menu_label_remove) );
						delete_menu.setIcon(R.drawable.ic_action_discard_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
						
						return true;
					}
					
					@Override
					public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
						return true;
					}
					
					@Override
					public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
						
						// The items are added without IDs, so they are told apart by their title
						// text alone.
						if( item.getTitle().equals(getString(R.string.menu_label_edit)) ){
							
							// mTempID must be set before the pattern screen opens, because
							// onActivityResult reads it to know which pattern to modify.
							mTempID = ID;
							ModifyPattern(ID);
						}
						else if( item.getTitle().equals(getString(R.string.menu_label_remove)) ){
							
							// ID "0" is the master key and cannot be removed.
							if(ID.equals("0")){
								
								//MessageBox : Default pattern cannot be deleted
								Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.msg_master_key_cannot_be_removed), Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
								toast.show();
							}
							else{
								// The pattern is removed from both stores, and a relaunch rebuilds
								// the list without its row.
								Settings.Security.RemovePattern(getApplicationContext(), ID);
								UserPreferences.Instance().RemovePattern(ID);
								
								finish();
								startActivity(getIntent());
							}
						}
						
						// The action mode closes after any item, including the refused removal.
						mode.finish();
						return true;
					}
				});
		}});
        
        linearLayout.addView(button);
        
        linearLayout.setBackgroundResource(R.drawable.customborder);
        
        linearLayout_pattern_list.addView( linearLayout );
	}
	
	@SuppressWarnings("deprecation")
	private LinearLayout MakeIconListView(final String ID){
		
		// Icons come only from apps in GetResolveInfoList whose package is in this pattern's list.
		// A stored package with no entry there shows nothing.
		List<String> hidePackagesList = UserPreferences.Instance().getHidePackagesByID(ID);
		PackageManager pm = getPackageManager();
		
		LinearLayout linearLayout_IconList = new LinearLayout ( getApplicationContext() );
		linearLayout_IconList.setOrientation(LinearLayout.HORIZONTAL);
		
		List<ResolveInfo> infoList = UserPreferences.Instance().GetResolveInfoList(getApplicationContext());
		
		for(ResolveInfo rInfo : infoList){
			
			// Adds one icon per matching entry, so a package that appears in several entries shows
			// that many icons.
			if(hidePackagesList.contains(rInfo.activityInfo.applicationInfo.packageName)){
				
				Drawable icon = rInfo.activityInfo.applicationInfo.loadIcon(pm);
				ImageView imageViewIcon = new ImageView( getApplicationContext() );
				imageViewIcon.setBackgroundDrawable(icon);
				// The size is a fixed 80×80 in pixels, not density-independent units.
				imageViewIcon.setLayoutParams( new ViewGroup.LayoutParams(80, 80) );
				
				linearLayout_IconList.addView( imageViewIcon );
			}
			
		}
		
		linearLayout_IconList.setVerticalGravity(Gravity.CENTER_VERTICAL);
		
		return linearLayout_IconList;
	}
	
	private void ModifyPattern(String ID){
		
		// Editing uses the same create action and is told apart only by the REQ_MODIFY_PATTERN
		// request code.
		final Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null,
                getBaseContext(), LockPatternActivity.class);
		// The list leaves out the pattern being edited, whereas a new pattern is checked against
		// all of them.
		ArrayList<String> patternList = UserPreferences.Instance().getPatternListExcept( ID );
        intent.putExtra(LockPatternActivity.EXTRA_PATTERNS, patternList);
        startActivityForResult(intent, REQ_MODIFY_PATTERN);
	}
	
	private boolean isMyServiceRunning(Class<?> serviceClass) {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    // Integer.MAX_VALUE removes the limit on how many running services are returned. A service
	    // is matched by its fully qualified class name.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
}
