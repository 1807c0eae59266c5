/*
 * Launches MainActivity under Robolectric on a 540 by 960 dp mdpi screen, draws its window into a
 * bitmap and saves it as a PNG.
 */
package com.cytevo.lineart;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app in its host, Robolectric, and writes what the screen shows to target/lineart-start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w540dp-h960dp-mdpi")
public class StartApp {
  @Test
  public void start() throws Exception {
    // setup() runs the activity through create, start and resume, which gives the decor view its
    // width and height; a zero size would make createBitmap throw.
    View screen = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
    Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    // The canvas writes into shot, and the NATIVE graphics mode makes the drawing produce real
    // pixels.
    screen.draw(new Canvas(shot));
    // The target directory must already exist, or this throws.
    try (FileOutputStream out = new FileOutputStream("target/lineart-start.png")) {
      // PNG is lossless, so the quality of 100 has no effect.
      shot.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
