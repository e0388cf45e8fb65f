/*
 * Shows the titles in activity_000_titles as a list and, when a row is clicked, starts the
 * activity whose class name sits at the same position in activity_000_children. The other
 * overrides tell the base class that this screen is a top-level dashboard with a toolbar, no
 * parents and no custom window color.
 */
package com.mivorio.dev270583.app691654;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the radio screens by their titles and opens the one clicked.
 */
public class Activity000 extends ActionBarListDashboardActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The two arrays are paired by index, so they must keep the same length and order; a
        // position past the end of children throws ArrayIndexOutOfBoundsException.
        String[] classes = getResources().getStringArray(R.array.activity_000_children);
        startActivity(new Intent().setClassName(this, classes[position]));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
