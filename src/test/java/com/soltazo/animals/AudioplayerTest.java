/*
 * Drives the Audioplayer activity in Robolectric, with ServiceHost handing the services the app
 * starts their intents and draining their worker loopers until nothing is left to deliver. Every
 * test calls start(), which builds the activity, runs the services it starts and lays the window
 * out so the grid has child cells to read and click. Tests that fetch a track first call serve(),
 * so a SoundServer on port 8089 is up before tap() clicks a cell. The helpers then read the
 * dialogs by id, the status text and the grid's cells.
 */
package com.soltazo.animals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import soundserver.SoundServer;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    /**
     * A new ServiceHost per test clears the app's static playlist, the cache map and the broadcast
     * manager, so no test sees another's state.
     */
    private ServiceHost host;
    /**
     * Null unless the test called serve(); tearDown closes it so port 8089 is free for the next
     * test.
     */
    private SoundServer server;

    @Before
    public void setUp() {
        host = new ServiceHost();
        // Bound before any activity is built, so the app's bindService to AudioCacheService
        // reaches this instance, and ServiceHost.deliver skips that intent instead of treating it
        // as a start.
        host.bind(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.close();
        }
    }

    /** Starts the stand-in sound server where the bundled playlist points, serving only these. */
    private void serve(final String... names) throws IOException {
        // A fresh folder holding only the named files, so a track that was not served gets a 404,
        // as aFailedFetchShowsItsMessage expects.
        final Path folder = Files.createTempDirectory("sounds");
        for (final String name : names) {
            Files.copy(Paths.get("stubs/sounds", name), folder.resolve(name));
        }
        server = new SoundServer(8089, folder);
    }

    /** Taps the cell and runs the app's services until all is done. */
    private void tap(final Audioplayer activity, final int cell) {
        final RecyclerView grid = activity.findViewById(R.id.grid);
        // The index is a laid-out child of the grid, so layout must have run first; performClick
        // returning true shows the cell has a click listener.
        assertTrue(grid.getChildAt(cell).performClick());
        // The progress dialog with id 3 must already be showing right after the click, before any
        // service has run.
        assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
        assertTrue(shadowOf(activity).getDialogById(3).isShowing());
        // Delivers the fetch and playback intents and waits for their workers; the layout
        // afterwards applies the cells' activated state.
        host.run();
        layout(activity);
    }

    /** The message of dialog 2, once dialog 3 is gone. */
    private static String trackInfo(final Audioplayer activity) {
        // Dialog 3 must be removed, not just hidden, before the info dialog is read.
        assertNull(shadowOf(activity).getDialogById(3));
        final Dialog dialog = shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private Audioplayer start() {
        // setup() takes the activity through create, start and resume; the playlist jobs it starts
        // only run once host.run delivers them.
        final ActivityController<Audioplayer> controller = Robolectric.buildActivity(Audioplayer.class).setup();
        host.run();
        layout(controller.get());
        return controller.get();
    }

    /** Runs the main looper, then lays the window out again as a frame would. */
    static void layout(final Audioplayer activity) {
        // Posted UI work runs first, then an exact measure and layout at the window's current
        // size, because nothing else lays the views out again in this host.
        shadowOf(Looper.getMainLooper()).idle();
        final View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
    }

    /**
     * Reads only the laid-out children, in grid order, so a cell that was never laid out is not
     * listed.
     */
    static List<String> titles(final Audioplayer activity) {
        final RecyclerView grid = activity.findViewById(R.id.grid);
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private String status(final Audioplayer activity) {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    @Test
    public void startExpandsAndSavesThenLoadsTheSavedPlaylist() {
        final Audioplayer first = start();
        assertEquals(List.of("Cat", "Dog", "Cow", "Bird"), titles(first));
        assertEquals("Playlist saved", status(first));
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(first));
        assertTrue(new File(first.getFilesDir(), "animals.json").exists());

        // Dropping the in-memory playlist forces the second start to read animals.json, which
        // yields "Playlist loaded" and FRESH instead of an expand and save.
        PlaylistManager.setCurrentPlaylist(null);
        final Audioplayer second = start();
        assertEquals("Playlist loaded", status(second));
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(second));
        assertEquals(List.of("Cat", "Dog", "Cow", "Bird"), titles(second));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land-xhdpi")
    public void tabletGridFitsColumnsToTheScreenWidth() {
        final RecyclerView grid = start().findViewById(R.id.grid);
        // On this 1280dp-wide landscape configuration the grid must have 4 columns.
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void phoneGridKeepsItsColumns() {
        final RecyclerView grid = start().findViewById(R.id.grid);
        assertEquals(Audioplayer.GRID_COLUMNS, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    private static Menu menu(final Audioplayer activity) {
        final Menu menu = new RoboMenu(activity);
        // Create then prepare, as Android does before it shows the menu, so the enabled states
        // follow the stored status.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void menuActionsExpandSaveAndCancel() {
        final Audioplayer activity = start();
        final ShadowActivity shadow = shadowOf(activity);
        Menu menu = menu(activity);
        assertTrue(menu.findItem(R.id.action_expand).isEnabled());
        assertTrue(menu.findItem(R.id.action_save).isEnabled());
        // After start the status is SAVED, so expand and save are enabled and cancel is not.
        assertFalse(menu.findItem(R.id.action_cancel).isEnabled());

        // Writes LOADING straight into the stored status without running a load; the rebuilt menu
        // must then disable expand and enable cancel.
        host.storePlaylistStatus(PlaylistStatus.LOADING);
        menu = menu(activity);
        assertFalse(menu.findItem(R.id.action_expand).isEnabled());
        assertTrue(menu.findItem(R.id.action_cancel).isEnabled());

        // Emptying the list lets the later count of 4 prove that expand rebuilt the tracks.
        PlaylistManager.getCurrentPlaylist().tracks.clear();
        assertTrue(shadow.clickMenuItem(R.id.action_expand));
        host.run();
        assertEquals("Playlist saved", status(activity));
        assertEquals(4, PlaylistManager.getCurrentPlaylist().tracks.size());

        // The cancel is sent while no job runs, yet the next expand ends as CANCELLED_EXPANDING,
        // so a cancel carries over to a later job.
        assertTrue(shadow.clickMenuItem(R.id.action_cancel));
        host.run();
        assertTrue(shadow.clickMenuItem(R.id.action_expand));
        host.run();
        assertEquals("Playlist: CANCELLED_EXPANDING", status(activity));

        // Saving still works after a cancelled expand, and save stays enabled.
        assertTrue(shadow.clickMenuItem(R.id.action_save));
        host.run();
        assertEquals("Playlist saved", status(activity));
        assertTrue(menu(activity).findItem(R.id.action_save).isEnabled());
    }

    @Test
    public void tappingATrackPlaysItAndShowsItsInfo() throws IOException {
        // Only cat.wav is served, and cell 0 is Cat.
        serve("cat.wav");
        final Audioplayer activity = start();
        tap(activity, 0);

        // The same AudioService instance that received the app's intents; ServiceHost's media info
        // provider lets its player prepare and start.
        final MediaPlayer player = host.service(AudioService.class).player;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        // The player plays the file AudioCacheService downloaded for the URL, not the URL itself.
        assertEquals(DataSource.toDataSource(host.service(AudioCacheService.class).getEntryPath(
                "http://localhost:8089/cat.wav")), shadowOf(player).getDataSource());
        // The first fetch reports download as its source; type and codecs come from the track
        // type, and the id is the cell's index.
        assertEquals("URL: http://localhost:8089/cat.wav\nSource: download\nType: audio/wav\nCodecs: 1"
                + "\nQuality: \nId: 0", trackInfo(activity));
        assertTrue(activity.showingTrackInfo);
        assertEquals("Playing", status(activity));
        final RecyclerView grid = activity.findViewById(R.id.grid);
        assertTrue(grid.getChildAt(0).isActivated());
        assertFalse(grid.getChildAt(1).isActivated());

        ((AlertDialog) shadowOf(activity).getDialogById(2)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.showingTrackInfo);
        tap(activity, 0);
        // The second tap of the same track finds the downloaded file, so the source becomes cache.
        assertTrue(trackInfo(activity).contains("Source: cache"));
    }

    @Test
    public void aTrackWithoutTypeShowsTheItemOnly() throws IOException {
        // Cell 3 is Bird, whose info has no type, so every field but the URL and the id stays
        // empty while playback still starts.
        serve("bird.wav");
        final Audioplayer activity = start();
        tap(activity, 3);

        assertEquals("URL: http://localhost:8089/bird.wav\nSource: \nType: \nCodecs: \nQuality: \nId: 3",
                trackInfo(activity));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(host.service(AudioService.class).player).getState());
        assertTrue(((RecyclerView) activity.findViewById(R.id.grid)).getChildAt(3).isActivated());
    }

    @Test
    public void aFailedFetchShowsItsMessage() throws IOException {
        // Only cat.wav is served, so tapping cell 2 makes the server answer 404.
        serve("cat.wav");
        final Audioplayer activity = start();
        tap(activity, 2);

        // The failure text reaches both errorMessage and the status line, the progress dialog is
        // removed, a toast replaces the info dialog, and no player is created.
        assertEquals("Download failed: 404 Not Found", activity.errorMessage);
        assertEquals("Download failed: 404 Not Found", status(activity));
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.showingTrackInfo);
        assertNull(host.service(AudioService.class).player);
    }
}
