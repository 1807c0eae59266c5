/*
 * Shared set-up and input helpers for the Lineart Robolectric tests. Each test starts MainActivity
 * and works on its Lineart view, sending touches at the spots where Lineart draws its buttons.
 * Every touch is followed by running the main looper and drawing the view into a bitmap. That draw
 * also places the context menu buttons, so their coordinates are valid for the next touch. Dialog
 * helpers act on the latest dialog shown, such as the colour dialog or the erase confirm.
 */
package com.cytevo.lineart;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import androidx.core.content.FileProvider;
import java.lang.reflect.Field;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app at MainActivity and touches its canvas where Lineart draws its buttons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w540dp-h960dp-mdpi")
public abstract class LineartTestBase {
  // Bottom menu buttons, left to right
  static final int SETTINGS = 0, SAVE = 1, UNDO = 2, FILL = 3, ERASE = 4, ADD_LINE = 5, SHARE = 6;

  /**
   * Kept so tests can drive the lifecycle, for example through a restart.
   */
  ActivityController<MainActivity> controller;
  MainActivity main;
  Lineart canvas;

  @Before
  public void startApp() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    main = controller.get();
    canvas = main.lineart;
    // Draws once so the button positions exist before the first tap.
    screen();
  }

  /** FileProvider keeps its roots in a static cache, but each test has a files folder of its own. */
  @After
  public void forgetFileProviderRoots() throws Exception {
    // Reads the private static cache by reflection and clears it after each test.
    Field cache = FileProvider.class.getDeclaredField("sCache");
    cache.setAccessible(true);
    ((Map<?, ?>) cache.get(null)).clear();
  }

  void touch(int action, float x, float y) {
    // Down time is 0 for every event; a one-finger event at (x, y).
    MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
    canvas.dispatchTouchEvent(event);
    event.recycle();
    // Runs posted work, such as button repeats, before the next step.
    shadowOf(getMainLooper()).idle();
    // Redraws after every touch so button positions follow the new state.
    screen();
  }

  void tap(float x, float y) {
    touch(MotionEvent.ACTION_DOWN, x, y);
    touch(MotionEvent.ACTION_UP, x, y);
  }

  void drag(float fromX, float fromY, float toX, float toY) {
    touch(MotionEvent.ACTION_DOWN, fromX, fromY);
    touch(MotionEvent.ACTION_MOVE, toX, toY);
    touch(MotionEvent.ACTION_UP, toX, toY);
  }

  void tapNode(int i) {
    tap(canvas.elem[i].x, canvas.elem[i].y);
  }

  void tapMenu(int button) {
    // Button k sits 3·(menu_r + 1)·k px right of menu_x, less 2. Example: with menu_r 20, UNDO is
    // at menu_x + 124.
    tap(canvas.menu_x + 3 * button * (canvas.menu_r + 1) - 2, canvas.menu_y);
  }

  /** The button above the context centre: move line, or pattern mode in fill mode. */
  void tapMoveOrPattern() {
    tap(canvas.mc_x, canvas.mc_y - 3 * canvas.menu_r);
  }

  static AlertDialog dialog() {
    // The latest dialog shown, which must be an AlertDialog.
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  static void press(int button) {
    dialog().getButton(button).performClick();
    // Runs the button's listener work before the test goes on.
    shadowOf(getMainLooper()).idle();
  }

  static SeekBar slider(int id) {
    return dialog().findViewById(id);
  }

  /** Chooses a fully saturated, bright colour of the given hue in the open colour dialog. */
  static void chooseHue(int hue) {
    // Hue 0 to 360 with saturation and value at 100; example: 240 gives pure blue.
    slider(R.id.ambilwarna_hue).setProgress(hue);
    slider(R.id.ambilwarna_sat).setProgress(100);
    slider(R.id.ambilwarna_val).setProgress(100);
  }

  /** What the canvas shows on screen. Drawing it also places the context menu's buttons. */
  Bitmap screen() {
    Bitmap shot = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
    canvas.draw(new Canvas(shot));
    return shot;
  }

  float centreX() {
    // The canvas centre, where the default line starts.
    return canvas.scrWidth / 2;
  }

  float centreY() {
    return canvas.scrHeight / 2;
  }
}
