/*
 * Opens each radio screen through the launcher list, exactly as a user would, and checks its
 * playback controls, menus, track information dialog, sharing, refresh, up navigation and
 * preferences. Each parameter is a screen class name; setUp finds that name in the launcher's
 * list, clicks it, and builds the activity from the intent the launcher started. Resources
 * specific to a screen are found by prefixing the screen name, and list() lays out the track list
 * so its rows exist. After each UI action the tests call host.run() and Host.idle() so that player
 * state and dialogs catch up before they assert.
 */
package com.mivorio.dev270583.app691654;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of each radio screen, opened from the launcher. Each screen's tracks are a live stream,
 * an asset file and a file at a URL, in that order.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RadioScreenTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row is one screen class name; {0} puts it in the test name.
        return Arrays.asList(new Object[][] {
                {"Radio193332"}, {"Radio193360"}, {"Radio193362"}, {"Radio193363"},
                {"Radio193364"}, {"Radio193365"}, {"Radio193366"},
                {"Radio193367"}, {"Radio193368"}, {"Radio193369"},
                {"Radio193374"}, {"Radio193375"},
        });
    }

    /**
     * Row positions in every screen's playlist, matching the stream, asset and remote order
     * described above.
     */
    private static final int LIVE = 0;
    private static final int ASSET = 1;
    private static final int REMOTE = 2;

    private final String name;
    private Host host;
    private ActivityController<? extends Activity> controller;
    private AppCompatActivity screen;

    public RadioScreenTest(String name) {
        this.name = name;
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.list);
        // The launcher's entry array holds full class names, so the clicked position is where this
        // screen's name sits in it.
        int position = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_children))
                .indexOf("com.mivorio.dev270583.app691654." + name);
        list.performItemClick(null, position, position);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        // The intent the launcher sent is reused so the screen sees the same extras it would get
        // on a device.
        controller = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName())
                .asSubclass(Activity.class), opened).setup();
        screen = (AppCompatActivity) controller.get();
        host.run();
    }

    private int resource(String type, String suffix) {
        // Looks up a resource named after the screen, e.g. "Radio193332" + "_track_titles" as an
        // array; getIdentifier returns 0 when there is none.
        return screen.getResources().getIdentifier(name + suffix, type, screen.getPackageName());
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Without a measure and layout the RecyclerView creates no child views and getChildAt
        // returns null; 720 × 1280 is tall enough for the rows used here.
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        return list;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
        Host.idle(200);
    }

    private void select(int id) throws Exception {
        Menu menu = shadowOf(screen).getOptionsMenu();
        MenuItem item = menu.findItem(id);
        // Items not in the inflated options menu, such as android.R.id.home, are sent as a bare
        // menu item carrying only the id.
        screen.onOptionsItemSelected(item != null ? item : new RoboMenuItem(id));
    }

    /**
     * Builds the row's context menu and picks the first item in the given group; if no item is in
     * that group the test fails.
     */
    private void selectFromTrackMenu(int position, int group) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().getChildAt(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                host.run();
                return;
            }
        }
        throw new AssertionError("no item of group " + group);
    }

    private View trackInfo() throws Exception {
        // Polls up to about 5 seconds (500 × 10 ms) for a showing dialog that has a title view,
        // since the lookup finishes off the main thread.
        for (int i = 0; i < 500; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog.findViewById(R.id.scrollview);
            }
            Thread.sleep(10);
            Host.idle(0);
        }
        throw new AssertionError("no track info");
    }

    /**
     * A failed stream lookup shows the track info without a stream status, or says it failed in
     * a message or a toast.
     */
    private void assertLookupFailureShown(AudioItem item) throws Exception {
        Dialog dialog = null;
        // Keeps waiting while nothing is shown or only a progress dialog is up; a toast with no
        // dialog counts as the failure being reported.
        for (int i = 0; i < 500 && (dialog == null || dialog instanceof android.app.ProgressDialog); i++) {
            Thread.sleep(10);
            Host.idle(0);
            dialog = ShadowDialog.getLatestDialog();
            dialog = dialog != null && dialog.isShowing() ? dialog : null;
            if (dialog == null && ShadowToast.getLatestToast() != null) {
                return;
            }
        }
        View info = dialog.findViewById(R.id.scrollview);
        if (info != null) {
            assertEquals(item.title, text(info, R.id.title_text));
            // An empty shoutcast text (or a hidden view, which text() reads as "") shows no stream
            // status was filled in.
            assertEquals("", text(info, R.id.shoutcast_text));
        }
        closeTrackInfo();
    }

    /**
     * Closes the track info. Robolectric prepares a managed dialog only when it first creates it,
     * so the dialog is removed for the next lookup to prepare it again, as Android would.
     */
    private void closeTrackInfo() {
        ShadowDialog.getLatestDialog().dismiss();
        screen.removeDialog(2);
    }

    private static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        // A view that is not visible reads as "", so assertions treat hidden and empty fields
        // alike.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void opensWithItsTitleAndTracks() {
        assertEquals(screen.getString(resource("string", "_activity_title")), screen.getSupportActionBar().getTitle().toString());
        String[] titles = screen.getResources().getStringArray(resource("array", "_track_titles"));
        RecyclerView list = list();
        // One row per title in the screen's title array.
        assertEquals(titles.length, list.getAdapter().getItemCount());
        assertEquals(titles[ASSET], ((TextView) list.getChildAt(ASSET).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollowThePlayer() throws Exception {
        list().getChildAt(ASSET).performClick();
        host.run();
        Host.idle(200);
        assertTrue(host.audio.isPlaying());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        String[] titles = screen.getResources().getStringArray(resource("array", "_track_titles"));
        assertEquals(titles[ASSET], text(R.id.track_title));
        // After 1.5 seconds of play the clock reads whole seconds, "0:01".
        Host.idle(1500);
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        click(R.id.next);
        assertEquals(REMOTE, host.audio.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(ASSET, host.audio.getPlaylist().getCurrentIndex());
        assertTrue(host.audio.isPlaying());
        click(R.id.stop);
        assertTrue(host.audio.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        // Going back from the asset while stopped moves to the live stream and does not start
        // playback.
        click(R.id.prev);
        assertEquals(LIVE, host.audio.getPlaylist().getCurrentIndex());
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void shuffleAndRepeatAreSetWithToastsAndFromTheMenu() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, host.audio.getPlaylistOrder());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, host.audio.getPlaylistOrder());
        // Turns shuffle on again so the menu item below has something to turn off.
        click(R.id.indicator_shuffle);
        select(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, host.audio.getPlaylistOrder());
        // Each tap of the repeat indicator steps ONE_TRACK, then ALL_TRACKS, then OFF.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, host.audio.getPlaylist().repeatMode);
        select(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getPlaylist().repeatMode);
    }

    @Test
    public void goToCurrentTrackSaysWhenNoneIsPlaying() throws Exception {
        select(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheStreamStatusOrTheTags() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The assertions below read 3 and 4 from this line as the listener counts, 128 as the
        // bitrate and the trailing text as the title.
        final byte[] page = "<html><body>3,1,5,32,4,128,On Air Now</body></html>".getBytes(StandardCharsets.UTF_8);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            }
        });
        server.start();
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        // The server only answers /7.html, so the lookup has to reach that path from this root
        // uri.
        adapter.getItem(LIVE).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        selectFromTrackMenu(LIVE, 6);
        View info = trackInfo();
        assertTrue(text(info, R.id.title_text).endsWith("On Air Now"));
        assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_current_listeners, 3, 4)));
        assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
        closeTrackInfo();

        server.stop(0);
        // Binding port 0 and closing it right away leaves a port with nothing listening, so the
        // lookup's connection is refused.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        adapter.getItem(LIVE).uri = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        closed.close();
        selectFromTrackMenu(LIVE, 6);
        assertLookupFailureShown(adapter.getItem(LIVE));

        selectFromTrackMenu(ASSET, 6);
        info = trackInfo();
        String artist = "Mivorio Band";
        assertEquals(artist, text(info, R.id.artist_text));
        assertEquals("Radio Tunes", text(info, R.id.album_text));
        assertFalse(text(info, R.id.year_text).isEmpty());
        assertEquals(adapter.getItem(ASSET).description, text(info, R.id.description_text));

        // After recreation the track info dialog is shown again with the same tags, so the
        // activity must restore it.
        controller.recreate();
        screen = (AppCompatActivity) controller.get();
        host.run();
        assertEquals(artist, text(trackInfo(), R.id.artist_text));
        assertEquals(adapter.getItem(ASSET).description, text(trackInfo(), R.id.description_text));
    }

    @Test
    public void shareSendsWhatIsPlaying() throws Exception {
        list().getChildAt(ASSET).performClick();
        host.run();
        Host.idle(200);
        select(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String[] titles = screen.getResources().getStringArray(resource("array", "_track_titles"));
        // The shared text is built from the title of the playing track.
        assertEquals(screen.getString(R.string.listening_to, titles[ASSET]), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshRebuildsThePlaylistWithAProgressView() throws Exception {
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        select(R.id.refresh);
        // While refreshing, the refresh item shows an action view (the progress view); host.run()
        // lets the rebuild finish and clears it.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.run();
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void upReturnsToTheLauncher() throws Exception {
        select(android.R.id.home);
        assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Up starts the launcher and finishes this screen rather than leaving it on the back
        // stack.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void thePreferencesKeepThePlayMode() throws Exception {
        select(R.id.preferences);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), opened.getComponent().getClassName());
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, opened).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) preferences.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // The stored value is the enum name, which getDefaultPlayMode reads back as
        // StreamType.DOWNLOAD.
        playMode.setValue(StreamType.DOWNLOAD.name());
        assertEquals(screen.getString(R.string.play_mode_download), playMode.getSummary().toString());
        assertEquals(StreamType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(preferences));
    }
}
