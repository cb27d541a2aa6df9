/*
 * ArrayAdapter that binds each ResolveInfo to an inflated list_item_package row showing the app's
 * label and icon. The constructor copies the given list into the adapter and keeps the
 * PackageManager that getView uses to load both.
 */
package com.syvodex.inlock;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ListViewPackagesAdapter extends ArrayAdapter<ResolveInfo> {
    private final LayoutInflater mInflater;
    PackageManager pm;
    private ArrayList results;
    private ArrayList mFullPackageList;
    View linearLayout_Icons;

    public ListViewPackagesAdapter(Context context, List<ResolveInfo> list, View Icon_Layout, ArrayList resultlist, ArrayList fullPackageList) {
        super(context, R.layout.list_item_package);

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        pm = context.getPackageManager();
        results = resultlist;
        mFullPackageList = fullPackageList;
        linearLayout_Icons = Icon_Layout;	//attach layout which holds icons
        // addAll copies the elements into the adapter's own list, so later changes to list do not
        // show up here.
        addAll(list);
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled convertView is reused as is; both the label and the icon are set again below,
        // so nothing from its previous row stays visible.
        final View view = convertView == null ? mInflater.inflate(R.layout.list_item_package, parent, false) : convertView;
        final ResolveInfo rInfo = getItem(position);

        // The trailing newline matches the labels in ListPackages rows.
        String appName = rInfo.activityInfo.applicationInfo.loadLabel(pm).toString() + "\n";
        ((TextView) view.findViewById(R.id.textView_PackageName)).setText(appName);

        ((ImageView) view.findViewById(R.id.imageView_PackageIcon)).setImageDrawable(rInfo.activityInfo.applicationInfo.loadIcon(pm));

        return view;
    }
}
