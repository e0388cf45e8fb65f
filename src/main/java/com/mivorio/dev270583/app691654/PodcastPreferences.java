/*
 * Activity for the podcast settings screen. It places PodcastPreferencesFragment in the content
 * container and turns the layout's toolbar into the action bar with an up arrow that closes the
 * screen. It also offers a static lookup of the saved default play mode, so other code can read it
 * without opening this screen.
 */
package com.mivorio.dev270583.app691654;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Maps the stored DEFAULT_PLAY_MODE name to a StreamType with valueOf, and uses STREAM when
     * the key is absent. Because valueOf is used, the stored string must exactly match a constant
     * name or an IllegalArgumentException is thrown.
     */
    public static StreamType getDefaultPlayMode(Context ctx){

        // Fall back to streaming when no preferences are available
        StreamType result = StreamType.STREAM;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        if(null != pref)
            result = StreamType.valueOf(pref.getString("DEFAULT_PLAY_MODE", StreamType.STREAM.name()));

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        getSupportFragmentManager()  // Display the fragment as the main content
                .beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The action bar is only replaced when the layout provides a toolbar; otherwise
        // getSupportActionBar returns whatever the theme supplies, possibly null.
        if ((toolbar != null)) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up closes this activity rather than navigating to a parent, then the item still
            // passes to the superclass.
            case android.R.id.home:
                finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop(){
        super.onStop();
        // Passes this activity to AdHelper after every stop of the screen.
        AdHelper.onStop(this);
    }

}
