/*
 * Boots the app the way AudioplayerTest.start does, but serves the whole stubs/sounds folder, so
 * any cell's track can be fetched. An optional tap follows the same click, run and layout steps as
 * AudioplayerTest.tap. show() then prints the status line, each laid-out cell, any showing dialog
 * and the latest toast, and draws the activity window with the showing dialog on top into one
 * bitmap.
 */
package com.soltazo.animals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;

import soundserver.SoundServer;

/**
 * Starts the app in the Robolectric host (see README): keeps the stand-in sound server up,
 * launches Audioplayer, runs the services it starts, taps cell -Dtap=N if asked, prints what the
 * screen shows and saves a PNG of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        // The try block closes the server only after the image is written.
        try (SoundServer server = new SoundServer(8089, Paths.get("stubs/sounds"))) {
            final ServiceHost host = new ServiceHost();
            // Bound before the activity is built, so its bindService connects.
            host.bind(AudioCacheService.class);
            final Audioplayer activity = Robolectric.buildActivity(Audioplayer.class).setup().get();
            host.run();
            AudioplayerTest.layout(activity);
            // An empty value skips the tap; otherwise it is a child index into the laid-out grid.
            final String tap = System.getProperty("tap", "");
            final RecyclerView grid = activity.findViewById(R.id.grid);
            if (!tap.isEmpty()) {
                grid.getChildAt(Integer.parseInt(tap)).performClick();
                host.run();
                AudioplayerTest.layout(activity);
                final MediaPlayer player = host.service(AudioService.class).player;
                // "none" when no player was created, as happens after a failed fetch.
                System.out.println("player: " + (player == null ? "none" : shadowOf(player).getState()));
            }
            show(activity, grid);
        }
    }

    private static void show(final Audioplayer activity, final RecyclerView grid) throws IOException {
        System.out.println("status: " + ((TextView) activity.findViewById(R.id.status)).getText());
        for (int i = 0; i < grid.getChildCount(); i++) {
            final View cell = grid.getChildAt(i);
            System.out.println("cell " + i + ": " + ((TextView) cell.findViewById(R.id.title)).getText()
                    + (cell.isActivated() ? " (current)" : ""));
        }
        Dialog shown = null;
        // Both ids are checked in turn; if both dialogs are showing, dialog 2 is the one drawn,
        // because the later match replaces shown.
        for (final int id : new int[] {3, 2}) {
            final Dialog dialog = shadowOf(activity).getDialogById(id);
            if (dialog != null && dialog.isShowing()) {
                shown = dialog;
                final TextView message = dialog.findViewById(android.R.id.message);
                // A dialog without a message view prints an empty message.
                System.out.println("dialog " + id + ": " + (message == null ? "" : message.getText()));
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }

        final View decor = activity.getWindow().getDecorView();
        // The bitmap takes the size of the decor view, which AudioplayerTest.layout gave it.
        final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (shown != null) {
            final View window = shown.getWindow().getDecorView();
            // The dialog window is measured by hand at 9/10 of the screen width and at most the
            // screen height; a 1080-pixel-wide screen gives a 972-pixel dialog.
            window.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth() * 9 / 10, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.AT_MOST));
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
            // A color is painted over the drawn activity before the dialog is drawn on it.
            canvas.drawColor(0x99000000);
            // Centres the dialog: with 1080 and 972 wide the offset is (1080 - 972) / 2 = 54.
            canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        // The path is relative to the working directory, so the target folder must already exist
        // there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
    }
}
