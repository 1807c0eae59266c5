/*
 * Robolectric tests for fill mode, where taps fill regions that the lines close. Most tests first
 * curve the default line so it and its mirror image close a lens on each of the five rays, and
 * lens() gives the centre of one. The fill layer is read straight from bitmap3, and screen()
 * checks what is shown. The tests cover the border map, open regions, mirror fill, the colour
 * dialogs and the pipette, undo, erase and pattern mode.
 */
package com.cytevo.lineart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import org.junit.Test;

public class FillModeTest extends LineartTestBase {
  /**
   * The fill colour before any change.
   */
  static final int RED = 0xffff0000;

  /** Curved, the default line and its mirror image close a lens between each two nodes. */
  void curvedFillMode() {
    tap(canvas.curv_x, canvas.curv_y);
    tapMenu(FILL);
  }

  /** Centre of the lens that ends `distance` px from the canvas centre, on ray `ray` (72 degrees apart). */
  float[] lens(int ray, float distance) {
    // Ray 0 points straight down; example: lens(1, 40) is about (centreX - 38.0, centreY + 12.4),
    // since sin 72° ≈ 0.951 and cos 72° ≈ 0.309.
    double angle = Math.toRadians(72 * ray);
    return new float[] {centreX() - distance * (float) Math.sin(angle), centreY() + distance * (float) Math.cos(angle)};
  }

  void fill(float[] at) {
    tap(at[0], at[1]);
  }

  int fillPixel(float[] at) {
    return canvas.bitmap3.getPixel((int) at[0], (int) at[1]);
  }

  @Test
  public void fillModeBuildsTheBorderMapFromTheLines() {
    tapMenu(FILL);
    assertTrue(canvas.fillMode);
    // The straight default line runs below the centre, so it marks the border map there while 30
    // px to the side stays empty.
    assertNotEquals(0, canvas.bitmapTemp.getPixel((int) centreX(), (int) centreY() + 120));
    assertEquals(0, canvas.bitmapTemp.getPixel((int) centreX() - 30, (int) centreY() + 120));
    tapMenu(FILL);
    assertFalse(canvas.fillMode);
  }

  @Test
  public void tapFillsAClosedRegion() {
    curvedFillMode();
    fill(lens(0, 40));
    assertEquals(RED, fillPixel(lens(0, 40)));
    assertEquals(RED, screen().getPixel((int) centreX(), (int) centreY() + 40));
    assertEquals(0, fillPixel(lens(1, 40)));
  }

  @Test
  public void anOpenRegionIsRefusedAndMirrorFillRepeatsInEverySegment() {
    curvedFillMode();
    // A point away from every line, whose region reaches the canvas edge.
    fill(new float[] {100, 200});
    assertEquals(0, fillPixel(new float[] {100, 200}));
    tap(canvas.rule_x, canvas.rule_y);
    assertTrue(canvas.mirrorFill);
    fill(lens(0, 120));
    // One tap with mirror fill fills the same lens on every ray.
    for (int ray = 0; ray < 5; ray++) assertEquals(RED, fillPixel(lens(ray, 120)));
  }

  @Test
  public void fillAndBackgroundColourDialogsAndThePipette() {
    tapMenu(FILL);
    tap(canvas.mc_x, canvas.mc_y);
    // A fill colour has no stroke width, so the width slider is hidden.
    assertEquals(View.GONE, slider(R.id.ambilwarna_width).getVisibility());
    chooseHue(240);
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals(Color.BLUE, canvas.fillColor);
    // In fill mode the delete button opens the background colour dialog.
    tap(canvas.del_x, canvas.del_y);
    chooseHue(120);
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals(Color.GREEN, canvas.background);
    // (100, 200) lies outside the lines, so the screen shows the background there.
    assertEquals(Color.GREEN, screen().getPixel(100, 200));
    // The context colour button works as a pipette in fill mode, taking the colour at the next
    // tap.
    tap(canvas.end_x, canvas.end_y);
    tap(100, 200);
    assertEquals(Color.GREEN, canvas.fillColor);
  }

  @Test
  public void undoAFillAndEraseThePaintingAfterConfirm() {
    curvedFillMode();
    fill(lens(0, 40));
    fill(lens(0, 120));
    tapMenu(UNDO);
    assertEquals(0, fillPixel(lens(0, 120)));
    assertEquals(RED, fillPixel(lens(0, 40)));
    tapMenu(ERASE);
    press(AlertDialog.BUTTON_NEGATIVE);
    assertEquals(RED, fillPixel(lens(0, 40)));
    tapMenu(ERASE);
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals(0, fillPixel(lens(0, 40)));
  }

  @Test
  public void onlyTheLastFiveFillsCanBeUndone() {
    curvedFillMode();
    for (int ray = 0; ray < 2; ray++) {
      // Fills lens distances 40, 120 and 200 on rays 0 and 1: six fills in all.
      for (int distance = 40; distance <= 200; distance += 80) fill(lens(ray, distance));
    }
    for (int i = 0; i < 6; i++) tapMenu(UNDO);
    assertEquals(RED, fillPixel(lens(0, 40)));
    // Six undos undo only the last five fills, so the first one, ray 0 at 40, stays.
    assertEquals(0, fillPixel(lens(0, 120)));
  }

  @Test
  public void patternModeWithItsSizeSliderAndType() {
    curvedFillMode();
    fill(lens(0, 40));
    tapMoveOrPattern();
    assertTrue(canvas.isPattern);
    Bitmap tiles = canvas.bitmapBg.copy(Bitmap.Config.ARGB_8888, false);
    // The slider knob sits zoomPatternX px left of the slider's right end, so a 40 px drag left
    // should grow the size by 40.
    float knobX = canvas.menu_x + canvas.menu_r * 9 + 7 - canvas.zoomPatternX, sliderY = canvas.menu_y - canvas.menu_r * 4;
    int size = canvas.zoomPatternX;
    touch(MotionEvent.ACTION_DOWN, knobX, sliderY);
    touch(MotionEvent.ACTION_MOVE, knobX - 40, sliderY);
    touch(MotionEvent.ACTION_UP, knobX - 40, sliderY);
    assertEquals(size + 40, canvas.zoomPatternX);
    assertFalse(tiles.sameAs(canvas.bitmapBg));
    // Each tap moves the pattern type on, wrapping from 3 back to 1.
    for (int type : new int[] {2, 3, 1}) {
      tiles = canvas.bitmapBg.copy(Bitmap.Config.ARGB_8888, false);
      tap(canvas.menu_x + canvas.menu_r * 12 + 10, sliderY);
      assertEquals(type, canvas.patternNum);
      assertFalse(tiles.sameAs(canvas.bitmapBg));
    }
    tapMoveOrPattern();
    assertFalse(canvas.isPattern);
  }
}
