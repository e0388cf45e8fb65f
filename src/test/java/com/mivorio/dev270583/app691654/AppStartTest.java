/*
 * Checks under Robolectric that the application class is installed and that the launcher intent
 * resolves to Activity000. It also checks that the activity starts with its toolbar acting as the
 * action bar and its list filled from a string array.
 */
package com.mivorio.dev270583.app691654;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherComesUpUnderItsToolbar() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Queries the package manager the way a launcher would and takes the first match, so the
        // test fails if another activity resolves first.
        String launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0).activityInfo.name;
        assertEquals(Activity000.class.getName(), launcher);

        Activity000 activity = Robolectric.buildActivity(Activity000.class, main).setup().get();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar);
        // A match with the support action bar's title shows that the toolbar was set as the action
        // bar.
        assertEquals(activity.getSupportActionBar().getTitle(), toolbar.getTitle());
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle().toString());
        ListView list = (ListView) activity.findViewById(R.id.list);
        // The list should hold one row for each entry of the titles array.
        assertEquals(activity.getResources().getStringArray(R.array.activity_000_titles).length,
                list.getAdapter().getCount());
    }
}
