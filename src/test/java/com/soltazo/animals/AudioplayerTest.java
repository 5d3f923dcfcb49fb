package com.soltazo.animals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    private ServiceHost host;

    @Before
    public void setUp() {
        PlaylistManager.setCurrentPlaylist(null);
        host = new ServiceHost();
    }

    private Audioplayer start() {
        final ActivityController<Audioplayer> controller = Robolectric.buildActivity(Audioplayer.class).setup();
        host.run();
        layout(controller.get());
        return controller.get();
    }

    /** Runs the main looper, then lays the window out again as a frame would. */
    static void layout(final Audioplayer activity) {
        shadowOf(Looper.getMainLooper()).idle();
        final View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
    }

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
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void phoneGridKeepsItsColumns() {
        final RecyclerView grid = start().findViewById(R.id.grid);
        assertEquals(Audioplayer.GRID_COLUMNS, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    private static Menu menu(final Audioplayer activity) {
        final Menu menu = new RoboMenu(activity);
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
        assertFalse(menu.findItem(R.id.action_cancel).isEnabled());

        activity.getSharedPreferences("com.soltazo.animals.Audioplayer_1604083831_fb9752af12.PlaylistManager",
                0).edit().putString("STATUS", "LOADING").commit();
        menu = menu(activity);
        assertFalse(menu.findItem(R.id.action_expand).isEnabled());
        assertTrue(menu.findItem(R.id.action_cancel).isEnabled());

        PlaylistManager.getCurrentPlaylist().tracks.clear();
        assertTrue(shadow.clickMenuItem(R.id.action_expand));
        host.run();
        assertEquals("Playlist saved", status(activity));
        assertEquals(4, PlaylistManager.getCurrentPlaylist().tracks.size());

        assertTrue(shadow.clickMenuItem(R.id.action_cancel));
        host.run();
        assertTrue(shadow.clickMenuItem(R.id.action_expand));
        host.run();
        assertEquals("Playlist: CANCELLED_EXPANDING", status(activity));

        assertTrue(shadow.clickMenuItem(R.id.action_save));
        host.run();
        assertEquals("Playlist saved", status(activity));
        assertTrue(menu(activity).findItem(R.id.action_save).isEnabled());
    }
}
