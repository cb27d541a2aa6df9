/*
 * Lets the user pick installed non-system apps with checkboxes, up to a limit read from integer
 * resources, and returns their package names as one comma-joined string extra. On the first
 * onStart a spinner is shown and a worker thread walks the ResolveInfo list from UserPreferences.
 * For each kept app it builds a row holding a checkbox, a label and an icon, and posts the row
 * through mHandler so it is appended to Layout1. Checking a row adds its package to results and a
 * smaller icon to linearLayout_Icons. The confirm menu item returns RESULT_OK with
 * EXTRA_PACKAGES_TO_HIDE, while cancel or back leave the RESULT_CANCELED set in onCreate.
 */
package com.syvodex.inlock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ListPackages extends ActionBarActivity {
    /**
     * Both extra keys are built from the fully qualified class name, so they cannot clash with
     * keys from other classes.
     */
    private static final String CLASSNAME = ListPackages.class.getName();
    /**
     * Key under which the caller finds the comma-joined package names in the result intent.
     */
    public static final String EXTRA_PACKAGES_TO_HIDE = CLASSNAME + ".packages_to_hide";
    public static final String EXTRA_PATTERN_NAME = CLASSNAME + ".pattern_name";

    /**
     * Latest created instance, set in onCreate; the static showProgress and the worker's dialog
     * builder use it as their Context, so both need onCreate to have run first.
     */
    private static ActionBarActivity mInstance = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_packages);
        mInstance = this;

        // initialize max apps to hide
        Max_Apps = InLockMainSettingActivity.IsLite ? getResources().getInteger(R.integer.max_number_apps_to_hide_lite) : getResources().getInteger(R.integer.max_number_apps_to_hide_pro);

        // Set the default results of this Activity to CANCELED
        setResult(Activity.RESULT_CANCELED);

        //attach view object
        view_listPackage = findViewById(R.id.Layout1);
    }

    // Variables for creating list of Installed App's Icons
    private int Max_Apps = 2;
    /**
     * Also serves as a built-once flag: it stays non-null after the first onStart, so a later
     * restart does not build a second copy of the list.
     */
    private Thread mThread;
    /**
     * Container (Layout1) that mHandler appends each row to; it is null until onCreate assigns it.
     */
    View view_listPackage;

    @Override
    protected void onStart() {
        // The list is built on the first start only. The spinner is shown before the worker
        // starts, and mRunnable dismisses it when its loop ends.
        if (mThread == null) {
            showProgress(getString(R.string.msg_listing_packages));
            mThread = new Thread(mRunnable);
            mThread.start();
        }
        super.onStart();
    }

    private Runnable mRunnable = new Runnable() {
        public void run() {
            // One builder is shared by every row; each over-limit check calls create() on it
            // again, giving a fresh dialog each time.
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mInstance);
            // set dialog message
            alertDialogBuilder
                    .setMessage(getString(R.string.msg_get_pro_version_to_hide_more))
                    .setPositiveButton(getString(R.string.button_label_buy), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The buy button opens the URI held in a string resource with a view
                            // intent.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.link_inlock_pro_in_playstore)));
                            startActivity(browserIntent);
                        }
                    })
                    .setNegativeButton(getString(R.string.button_label_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // if this button is clicked, just close the dialog box and do nothing
                        }
                    });


            // Get list of Apps Icons
            View linearLayout_Icons = findViewById(R.id.linearLayout_Icons);	//attach layout which holds icons
            // Both lists are replaced at the start of each run; mFullPackageList gets one entry
            // per kept app, in the same order as the rows.
            results = new ArrayList();
            mFullPackageList = new ArrayList();

            PackageManager pm = getPackageManager();
            int i = 0;

            for (ResolveInfo rInfo : UserPreferences.Instance().GetResolveInfoList(getApplicationContext())) {
                // Keeps an app unless its publicSourceDir starts with "/system/"; a path such as
                // "/data/system/x.apk" has its first match at position 5, not 0, so it is kept.
                if (rInfo.activityInfo.applicationInfo.publicSourceDir.indexOf("/system/") != 0) {
                    mFullPackageList.add(rInfo.activityInfo.applicationInfo.packageName);
                    // i only grows for kept apps, so the captured index equals this app's position
                    // in mFullPackageList; if the first resolved app is dropped and the second
                    // kept, the second gets index 0.
                    final int index = i;
                    String appName = rInfo.activityInfo.applicationInfo.loadLabel(pm).toString() + "\n";
                    Drawable icon = rInfo.activityInfo.applicationInfo.loadIcon(pm);

                    final LinearLayout linearLayout = new LinearLayout(getApplicationContext());
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    params.setMargins(30, 0, 30, 0);
                    linearLayout.setLayoutParams(params);
                    linearLayout.setVerticalGravity(Gravity.CENTER_VERTICAL);

                    TextView textView = new TextView(getApplicationContext());
                    textView.setTextSize(20);
                    textView.setText(appName);
                    textView.setGravity(Gravity.CENTER);
                    // TableLayout.LayoutParams is a LinearLayout.LayoutParams, so the weight of 10
                    // applies inside the horizontal row and lets the label take the width left
                    // over by the checkbox and icon.
                    textView.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT,10));

                    ImageView imageView = new ImageView(getApplicationContext());
                    imageView.setBackgroundDrawable(icon);
                    // Sizes here and for imageViewIcon are raw pixels, not dp.
                    imageView.setLayoutParams(new ViewGroup.LayoutParams(100, 100));	// showing icon to the right

                    // A second ImageView, with an icon of its own, is needed because the row's
                    // imageView already has a parent, and a view can sit in only one ViewGroup.
                    final ImageView imageViewIcon = new ImageView(getApplicationContext());
                    imageViewIcon.setBackgroundDrawable(rInfo.activityInfo.applicationInfo.loadIcon(pm));
                    imageViewIcon.setLayoutParams(new ViewGroup.LayoutParams(80, 80));

                    CheckBox checkBox = new CheckBox(getApplicationContext());
                    checkBox.setText("");
                    checkBox.setTextSize(20);
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // The package is looked up through the captured index, so
                            // mFullPackageList must not be reordered while rows are on screen.
                            String packageName = (String) mFullPackageList.get(index);
                            try {
                                if (isChecked) {
                                    // The contains check stops a duplicate entry and a second
                                    // addView of the same icon if the box reports checked again.
                                    if (!results.contains(packageName))
                                        if (results.size() < Max_Apps) {
                                            ((ViewGroup) linearLayout_Icons).addView(imageViewIcon);
                                            results.add(packageName);
                                        }
                                        else {
                                            // With Max_Apps at 2 and two apps already chosen, a
                                            // third check shows the dialog; setChecked(false) then
                                            // fires this listener with isChecked false, and the
                                            // else branch finds no icon and no entry to remove.
                                            alertDialogBuilder.create().show();
                                            buttonView.setChecked(false);
                                        }
                                }
                                else {
                                    ((ViewGroup) linearLayout_Icons).removeView(imageViewIcon);
                                    // Guards the removal, because an unchecked event can arrive
                                    // for a package that was never added.
                                    if (results.contains(packageName))
                                        results.remove(packageName);
                                }

                            } catch (Exception ex) { }
                        }
                    });

                    linearLayout.addView(checkBox);
                    linearLayout.addView(textView);
                    linearLayout.addView(imageView);
                    // The row is built here and handed to mHandler as the message object; messages
                    // are handled in the order sent, so rows keep the resolve-list order.
                    mHandler.obtainMessage(0, linearLayout).sendToTarget();

                    i++;
                }
            }
            // Dismisses the spinner once every row has been posted, though some rows may still be
            // waiting in the handler's queue.
            hideProgress();
        }
    };

    /**
     * Created with no Looper argument, so it is bound to the thread that instantiates the
     * activity, and handleMessage runs there.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            ((ViewGroup) view_listPackage).addView((ViewGroup) msg.obj);
        }
    };

    /**
     * Divides by xdpi/160; at an xdpi of 320, 200 px gives 100.
     */
    public int pxToDp(int px) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return Math.round(px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Multiplies by xdpi/160; at an xdpi of 320, 50 dp gives 100 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Package names the user has checked, in the order they were checked; the checkbox listener
     * keeps its size at or below Max_Apps.
     */
    private ArrayList results;
    /**
     * Package names of the listed apps, indexed by row position.
     */
    private ArrayList mFullPackageList;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_list_packages, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnvalue = true;
        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.action_confirm) {
            // Construct the data to pass back, then set the result as OK
            Intent intentResult = new Intent();
            // For the selection ["a.b", "c.d"] this produces "a.b,c.d"; an empty selection gives
            // an empty string.
            Object[] packages = results.toArray(new String[results.size()]);
            String commaText = TextUtils.join(",", packages);
            intentResult.putExtra(EXTRA_PACKAGES_TO_HIDE, commaText);
            setResult(Activity.RESULT_OK, intentResult);

            // This call will result in onDestroy() being called
            finish();
        }
        else if (id == R.id.action_cancel) {
            // Set the result as CANCELED and close the window without doing anything
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        else {
            // Items this activity does not handle, such as home or up, fall through to the default
            // handling.
            returnvalue = super.onOptionsItemSelected(item);
        }

        return returnvalue;
    }

    /**
     * Only the most recently shown spinner is kept, so hideProgress dismisses that one.
     */
    private static ProgressDialog pd;

    /**
     * Must run after onCreate, because the dialog is built on mInstance.
     */
    protected static void showProgress(final String message) {
        pd = new ProgressDialog(mInstance);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setMessage(message);
        pd.setCancelable(false);
        pd.setCanceledOnTouchOutside(false);
        pd.show();
    }

    protected static void hideProgress() {
        pd.dismiss();
    }

}
