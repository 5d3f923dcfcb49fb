package com.soltazo.animals;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app in the Robolectric host (see README): launches Audioplayer, runs the services
 * it starts, prints what the screen shows and saves a PNG of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        final ServiceHost host = new ServiceHost();
        final Audioplayer activity = Robolectric.buildActivity(Audioplayer.class).setup().get();
        host.run();
        AudioplayerTest.layout(activity);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("status: " + ((TextView) activity.findViewById(R.id.status)).getText());
        System.out.println("grid: " + AudioplayerTest.titles(activity));

        final View decor = activity.getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
    }
}
