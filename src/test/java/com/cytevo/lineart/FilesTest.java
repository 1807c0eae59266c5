/*
 * Robolectric tests for saving, sharing, the settings screen and the gallery. Each test starts
 * from the fresh canvas set up by LineartTestBase and works with files under the app's external
 * files folder in LineArt: a picture at the top, a same-named copy in .gbr and the drawing data in
 * .dta. Gallery tests save two drawings a second apart, open GalleryActivity from the intent
 * MainActivity started, and hand its result back by hand through receiveResult. Settings tests
 * tick preferences in a built SettingsActivity and then run the main activity through a restart,
 * so the canvas reads them again.
 */
package com.cytevo.lineart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.view.View;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TimeZone;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class FilesTest extends LineartTestBase {

  /**
   * An empty name gives the LineArt folder itself.
   */
  File folder(String name) {
    return new File(main.getExternalFilesDir(null), "LineArt/" + name);
  }

  /**
   * elem[3] is the default line's leaf, so dragging it sideways is a change that lets SAVE write
   * files.
   */
  void moveLeafAndSave(float x) {
    drag(canvas.elem[3].x, canvas.elem[3].y, x, canvas.elem[3].y);
    tapMenu(SAVE);
  }

  /** The leaf at +50, then at +80 a second later: names carry the second. */
  void saveTwoDrawings() throws InterruptedException {
    moveLeafAndSave(centreX() + 50);
    // File names carry the time down to the second, so the pause keeps the two saves from sharing
    // one name.
    Thread.sleep(1000);
    moveLeafAndSave(centreX() + 80);
  }

  GalleryActivity openGallery() {
    // Item 0 is the only menu item, the gallery.
    shadowOf(main).clickMenuItem(0);
    Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
    assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
    // The gallery is built from the same intent, so it sees the same files the canvas saved.
    return Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
  }

  /** A receiving app opens the shared picture through the content resolver. */
  void assertSharesPicture(Intent share, File picture) throws Exception {
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("image/png", share.getType());
    assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("content", uri.getScheme());
    // Reading through the resolver proves the content URI maps back to the same bytes.
    try (InputStream in = main.getContentResolver().openInputStream(uri)) {
      assertArrayEquals(Files.readAllBytes(picture.toPath()), in.readAllBytes());
    }
  }

  @Test
  public void saveAfterAChangeWritesPictureThumbnailAndData() throws Exception {
    // A save with nothing changed writes no folder at all.
    tapMenu(SAVE);
    assertFalse(folder("").exists());
    TimeZone zone = TimeZone.getDefault();
    try {
      // A zone where it is now 15:xx local time, so a 12-hour clock would show 03.
      int utcHour = (int) (System.currentTimeMillis() / 3600000 % 24), offset = (15 - utcHour + 24) % 24;
      TimeZone.setDefault(TimeZone.getTimeZone("GMT" + (offset > 14 ? "-" + (24 - offset) : "+" + offset)));
      moveLeafAndSave(centreX() + 50);
    } finally {
      // The default zone is global to the JVM, so it is restored even if the save throws.
      TimeZone.setDefault(zone);
    }
    // The .gbr copy has the same name as the top-level picture, which is why folder(name) finds
    // the picture.
    String name = folder(".gbr").list()[0];
    // The hour may be 15 or 16 in case it rolls over between setting the zone and saving; 03 would
    // fail the match.
    assertTrue(name, name.matches("lineart_\\d{6}_1[56]\\d{4}\\.png"));
    assertTrue(folder(name).length() > 0);
    String data = new String(Files.readAllBytes(folder(".dta/" + name.replace(".png", ".dta")).toPath()));
    JSONObject drawing = new JSONObject(data);
    // The default line has four nodes, and the moved leaf's x is stored as it was dropped.
    assertEquals(4, drawing.getJSONArray("elem").length());
    assertEquals(centreX() + 50, drawing.getJSONArray("elem").getJSONObject(3).getDouble("x"), 0.01);
  }

  @Test
  public void shareSendsThePictureAsPng() throws Exception {
    tapMenu(SHARE);
    assertSharesPicture(shadowOf(main).getNextStartedActivity(), folder("lineart_temp.png"));
    assertTrue(folder("lineart_temp.png").length() > 0);
    // Nothing is shared when the picture can't be written
    assertTrue(folder("lineart_temp.png").delete() && folder("lineart_temp.png").mkdir());
    tapMenu(SHARE);
    assertNull(shadowOf(main).getNextStartedActivity());
  }

  SettingsActivity openSettings() {
    tapMenu(SETTINGS);
    Intent intent = shadowOf(main).getNextStartedActivity();
    return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
  }

  void tick(SettingsActivity settings, String key, boolean checked) {
    ((CheckBoxPreference) settings.findPreference(key)).setChecked(checked);
  }

  void backToCanvas() {
    // Runs the lifecycle that ends in onRestart, where MainActivity reads the settings again.
    controller.pause().stop().restart().resume().visible();
    // onRestart may have made a new Lineart, so the field is read again.
    canvas = main.lineart;
    screen();
  }

  @Test
  public void theCanvasFollowsEachSetting() {
    drag(centreX(), centreY() + 240, centreX() + 50, centreY() + 240);
    // The mirror image of the moved last segment, and the segment guide straight down
    int mirrored = canvas.bitmap2.getPixel((int) centreX() - 25, (int) centreY() + 200);
    assertTrue(mirrored != 0);
    // The bottom of the screen straight below the centre stays empty until segment guides are
    // shown.
    assertEquals(0, canvas.bitmap.getPixel((int) centreX(), canvas.scrHeight - 20));
    SettingsActivity settings = openSettings();
    tick(settings, "mirror", false);
    tick(settings, "show_segment", true);
    backToCanvas();
    assertEquals(0, canvas.bitmap2.getPixel((int) centreX() - 25, (int) centreY() + 200));
    assertTrue(canvas.bitmap.getPixel((int) centreX(), canvas.scrHeight - 20) != 0);
    tick(openSettings(), "double_canvas_size", true);
    backToCanvas();
    assertEquals(2, canvas.z);
    // With z at 2 the line bitmap is twice the screen width.
    assertEquals(canvas.scrWidth * 2, canvas.bitmap2.getWidth());
  }

  @Test
  public void inFillModeMirrorAndCanvasSizeCannotBeChanged() {
    tapMenu(FILL);
    SettingsActivity settings = openSettings();
    assertFalse(settings.findPreference("mirror").isEnabled());
    assertFalse(settings.findPreference("double_canvas_size").isEnabled());
    assertTrue(settings.findPreference("show_segment").isEnabled());
  }

  @Test
  public void aTapInTheGalleryLoadsTheDrawingBack() {
    // Six segments and a curved line, so loading must restore more than node positions.
    tap(canvas.segmentplus_x, canvas.segmentplus_y);
    tap(canvas.curv_x, canvas.curv_y);
    moveLeafAndSave(centreX() + 50);
    tapMenu(ERASE);
    press(AlertDialog.BUTTON_POSITIVE);
    // After erasing and a minus tap the canvas is back at 5 segments and the leaf at the centre.
    tap(canvas.segmentminus_x, canvas.segmentminus_y);
    GalleryActivity gallery = openGallery();
    // A cancelled gallery must not touch the canvas.
    shadowOf(main).receiveResult(new Intent(main, GalleryActivity.class), Activity.RESULT_CANCELED, null);
    assertEquals(centreX(), canvas.elem[3].x, 0.01);
    gallery.grid.performItemClick(null, 0, 0);
    assertTrue(gallery.isFinishing());
    ShadowActivity result = shadowOf(gallery);
    shadowOf(main).receiveResult(new Intent(main, GalleryActivity.class), result.getResultCode(), result.getResultIntent());
    assertEquals(centreX() + 50, canvas.elem[3].x, 0.01);
    // Loading restores the segment count and the curve as they were saved.
    assertEquals(6, canvas.segment);
    assertTrue(canvas.curvedLine[0]);
  }

  @Test
  public void eachPictureKeepsItsOwnDataWhenAnotherOnesIsGone() throws Exception {
    saveTwoDrawings();
    String[] data = folder(".dta").list();
    // Sorted by name, data[1] belongs to the later save, the leaf at +80.
    Arrays.sort(data);
    assertTrue(folder(".dta/" + data[1]).delete());
    GalleryActivity gallery = openGallery();
    assertEquals(2, gallery.grid.getAdapter().getCount());
    // The gallery lists the newest picture first; its data is gone, so it holds an empty string,
    // while item 1, the older save, still loads.
    assertEquals("", gallery.data.get(0));
    gallery.grid.performItemClick(null, 1, 0);
    ShadowActivity result = shadowOf(gallery);
    shadowOf(main).receiveResult(new Intent(main, GalleryActivity.class), result.getResultCode(), result.getResultIntent());
    assertEquals(centreX() + 50, canvas.elem[3].x, 0.01);
  }

  @Test
  public void savedDataKeepsColoursFillBackgroundMirrorAndCanvasSize() {
    tapMenu(ADD_LINE);
    canvas.bitmap3.setPixel(10, 20, 0xff123456);
    canvas.background = 0xff00ff00;
    canvas.z = 2;
    // Saving with mirror false and the background set, so loading must bring back each value
    // changed here.
    String data = canvas.toJSon("x", canvas.bitmap3, canvas.elem, canvas.curved, canvas.paintColor, canvas.curvedLine, false, canvas.background);
    canvas.eraseDrawing();
    canvas.erasePainting();
    // Background, z and both drawings are reset so the asserts can only pass through fromJSon.
    canvas.background = -1;
    canvas.z = 1;
    canvas.fromJSon(data);
    assertEquals(2, canvas.numLine);
    assertEquals(0xffff0000, canvas.paintColor[1].getColor());
    assertEquals(0xff123456, canvas.bitmap3.getPixel(10, 20));
    assertEquals(0xff00ff00, canvas.bitmapBg.getPixel(0, 0));
    // Loading also writes the mirror and canvas size settings back into the preferences.
    assertFalse(canvas.sharedPrefs.getBoolean("mirror", true));
    assertEquals(2, canvas.z);
    assertTrue(canvas.sharedPrefs.getBoolean("double_canvas_size", false));
  }

  @Test
  public void galleryLongPressSelectsTapsToggleDeleteAndShare() throws Exception {
    saveTwoDrawings();
    GalleryActivity gallery = openGallery();
    assertEquals(2, gallery.grid.getAdapter().getCount());
    gallery.grid.getOnItemLongClickListener().onItemLongClick(gallery.grid, null, 0, 0);
    gallery.grid.performItemClick(null, 0, 0); // the click that ends the long press
    assertEquals(View.VISIBLE, gallery.panel2.getVisibility());
    gallery.grid.performItemClick(null, 1, 0);
    // With both pictures selected, share is hidden.
    assertEquals(View.INVISIBLE, gallery.btnShare.getVisibility());
    gallery.grid.performItemClick(null, 0, 0);
    assertEquals(View.VISIBLE, gallery.btnShare.getVisibility());
    gallery.btnShare.performClick();
    // Tapping item 0 again deselected it, so only item 1 is shared.
    assertSharesPicture(shadowOf(gallery).getNextStartedActivity(), folder(gallery.names.get(1)));
    gallery.grid.performItemClick(null, 0, 0);
    gallery.btnDelete.performClick();
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals("Images Deleted!", ShadowToast.getTextOfLatestToast());
    assertEquals(0, folder(".gbr").list().length);
    assertEquals(0, folder(".dta").list().length);
    // Deleting item 1 and then item 0 leaves no picture, thumbnail or data file.
    assertEquals(0, folder("").list((dir, name) -> name.endsWith(".png")).length);
  }
}
