/*
 * Builds the About tab from layout_about, writes the version name into its version row, and
 * reports page start and end to the Umeng analytics agent as the tab resumes and pauses.
 */
package com.obrevel.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrevel.paipan.R;
import com.obrevel.util.AppInfo;
import com.umeng.analytics.MobclickAgent;

/**
 * Tab 3: app icon, name, version and contact rows.
 */
public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_about, container, false);
        TextView versionText = (TextView)root.findViewById(R.id.about_version);
        // The row reads the fixed label followed by whatever AppInfo.getVersionName answers, so a
        // version name "1.2" shows as "版本: 1.2".
        versionText.setText("版本: " + AppInfo.getVersionName());
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The class name is the page key, and onPause below ends the page under the same key, so
        // each start is paired with the next end.
        MobclickAgent.onPageStart(this.getClass().getName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getName());
    }
}
