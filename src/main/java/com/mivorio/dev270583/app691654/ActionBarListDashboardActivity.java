/*
 * Abstract base that joins the dashboard activity with list item-click handling.
 */
package com.mivorio.dev270583.app691654;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity
        implements AdapterView.OnItemClickListener {
}
