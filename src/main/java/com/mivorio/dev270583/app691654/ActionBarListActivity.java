/*
 * Abstract base that joins the app's activity type with list item-click handling.
 */
package com.mivorio.dev270583.app691654;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends MivorioActivity
        implements AdapterView.OnItemClickListener {

}
