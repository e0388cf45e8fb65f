/*
 * Runs the same checks against each listed playlist manager class, which is found by name and
 * built as an intent service. The handler is invoked directly with action intents. Results are
 * read from the last broadcasts and from the status the manager stores in shared preferences. The
 * manager's playlist is reached through static methods found by signature: one taking a Playlist
 * sets it, and one with no arguments returns it. Tests hand over a template playlist first, since
 * EXPAND and SAVE act on the playlist already set.
 */
package com.mivorio.dev270583.app691654;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Each playlist manager, driven by the intents a screen sends it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra names share one prefix across all managers, while actions and broadcasts include the
     * manager's name.
     */
    private static final String EXTRA = "com.mivorio.dev270583.app691654.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        List<Object[]> result = new ArrayList<Object[]>();
        // Each id must have a matching Radio<id>_PlaylistManager class.
        for (int id : new int[] {193332, 193360, 193362, 193363, 193364, 193365, 193366, 193367,
                193368, 193369, 193372, 193373, 193374, 193375}) {
            // The name also serves as the test's label through {0}.
            result.add(new Object[] {"Radio" + id});
        }
        return result;
    }

    private final String name;
    private IntentService service;
    private Application app;

    public PlaylistManagerTest(String name) {
        this.name = name;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The class name is built from the parameter, so a missing manager fails here in setUp.
        Class<? extends IntentService> type = Class.forName(
                "com.mivorio.dev270583.app691654." + name + "_PlaylistManager").asSubclass(IntentService.class);
        service = Robolectric.buildService(type).create().get();
    }

    private Intent send(String action, String filename) throws Exception {
        Intent intent = new Intent("com.mivorio.dev270583.app691654." + name + ".PlaylistManager.action." + action)
                .putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    private void handle(Intent intent) throws Exception {
        // onHandleIntent is protected; calling it through reflection on the test thread completes
        // each step before the assertions run.
        Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }

    private void setPlaylist(Playlist playlist) throws Exception {
        for (Method method : service.getClass().getDeclaredMethods()) {
            // These methods must be static, since they are invoked with no target; passing null
            // clears the manager's playlist.
            if (Arrays.equals(method.getParameterTypes(), new Class<?>[] {Playlist.class})) {
                method.setAccessible(true);
                method.invoke(null, playlist);
            }
        }
    }

    /**
     * Hands the manager an empty playlist of the screen, as the screen does before EXPAND or SAVE.
     */
    private void setTemplate() throws Exception {
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
        template.id = name + "/radio_playlist";
        setPlaylist(template.build());
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Throws if nothing has been broadcast; callers use it only after a handled action.
        return sent.get(sent.size() - 1);
    }

    private String broadcast(String what) {
        return "com.mivorio.dev270583.app691654." + name + ".PlaylistManager.broadcast." + what;
    }

    private PlaylistStatus storedStatus() {
        // valueOf throws if STATUS is missing or is not a PlaylistStatus name.
        return PlaylistStatus.valueOf(app.getSharedPreferences(
                "com.mivorio.dev270583.app691654." + name + ".PlaylistManager", 0).getString("STATUS", null));
    }

    @Test
    public void expandSavesAndLoadGivesBackTheSameTracks() throws Exception {
        setTemplate();
        // Every manager expands the same track arrays; with SAVE_AFTER_EXPANDING, one action sends
        // two broadcasts.
        handle(send("EXPAND", name + "_playlist.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio193332_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio193332_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio193332_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio193332_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // EXPANDED must come second to last and SAVED last, so the save is reported after the
        // expansion.
        assertEquals(broadcast("PLAYLIST_EXPANDED"), sent.get(sent.size() - 2).getAction());
        assertEquals(name + "/radio_playlist", sent.get(sent.size() - 2).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(broadcast("PLAYLIST_SAVED"), lastBroadcast().getAction());

        // With the playlist cleared first, the tracks checked below can only come from the saved
        // file.
        setPlaylist(null);
        handle(send("LOAD", name + "_playlist.json"));
        assertEquals(broadcast("PLAYLIST_LOADED"), lastBroadcast().getAction());
        assertEquals(PlaylistStatus.FRESH, storedStatus());
        Method getter = null;
        // Keeps the last no-argument method returning Playlist; the order of getDeclaredMethods is
        // not fixed, so there should be only one.
        for (Method method : service.getClass().getDeclaredMethods()) {
            if (method.getReturnType() == Playlist.class && method.getParameterTypes().length == 0) {
                getter = method;
            }
        }
        getter.setAccessible(true);
        Playlist loaded = (Playlist) getter.invoke(null);
        String[] files = app.getResources().getStringArray(R.array.Radio193332_track_files);
        assertEquals(files.length, loaded.size());
        assertEquals(files[1], loaded.getItem(1).uri);
        assertEquals("Morning Tune", loaded.getItem(1).title);
        // Track 0 keeps its live-stream source through the save and the load, and the folder is
        // taken from the template id before the slash.
        assertTrue(loaded.getItem(0).source.isLiveStream());
        assertEquals(name, loaded.folder);
    }

    @Test
    public void loadReportsStaleMissingAndBadNames() throws Exception {
        setTemplate();
        handle(send("SAVE", "old.json"));
        // Sleeping 20 ms ages the file past the 5 ms limit given to the load, so it is reported
        // STALE.
        Thread.sleep(20);
        handle(send("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), lastBroadcast().getAction());
        assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        // A name with no saved file gives NOT_LOADED and NOT_FOUND, while an empty name is an
        // ERROR.
        handle(send("LOAD", "missing.json"));
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), lastBroadcast().getAction());
        assertEquals(PlaylistStatus.NOT_FOUND, storedStatus());

        handle(send("LOAD", ""));
        assertEquals(broadcast("ERROR"), lastBroadcast().getAction());
        assertEquals(PlaylistStatus.ERROR_LOADING, storedStatus());
    }

    @Test
    public void cancelEndsTheLoad() throws Exception {
        setTemplate();
        handle(send("SAVE", "cancel.json"));
        // CANCEL goes through onStartCommand rather than the handler, and the LOAD that follows
        // still ends as CANCELLED_LOADING.
        service.onStartCommand(send("CANCEL", null), 0, 1);
        handle(send("LOAD", "cancel.json"));
        assertEquals(broadcast("ERROR"), lastBroadcast().getAction());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, storedStatus());
    }
}
