/*
 * Robolectric tests for line editing on the fresh default canvas: one four-node line mirrored into
 * five segments. Taps, drags and holds go through the touch helpers of LineartTestBase at the
 * positions Lineart places its buttons. Line pixels are read from bitmap2. The tests cover node
 * and line limits, deletion rules, colours and curves, undo order, the segment buttons with their
 * hold-to-repeat, and pinch zoom with panning. pinch and send build multi-finger events by hand,
 * since the base helpers send only one finger.
 */
package com.cytevo.lineart;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LineModeTest extends LineartTestBase {

  /**
   * bitmap2 holds the lines with their mirror images.
   */
  int linePixel(float x, float y) {
    return canvas.bitmap2.getPixel((int) x, (int) y);
  }

  /**
   * A new node hangs off the selected node.
   */
  void addNodeTo(int i) {
    tapNode(i);
    tap(canvas.add_x, canvas.add_y);
  }

  void deleteNode(int i) {
    tapNode(i);
    tap(canvas.del_x, canvas.del_y);
  }

  @Test
  public void startShowsDefaultLineInFiveMirroredSegmentsAndBothMenus() {
    assertEquals(canvas.getWidth(), canvas.scrWidth);
    assertEquals(canvas.getHeight(), canvas.scrHeight);
    assertEquals(4, canvas.numElem);
    assertEquals(5, canvas.segment);
    for (int k = 0; k < 5; k++) {
      double angle = Math.toRadians(72 * k);
      // The default line reaches 200 px out from the centre on each of the five rays, 72° apart.
      assertNotEquals(0, linePixel(centreX() - 200 * (float) Math.sin(angle), centreY() + 200 * (float) Math.cos(angle)));
    }
    Bitmap shot = screen();
    // The context colour button is filled with the line's grey, the share icon's dots are dark grey.
    assertEquals(Color.rgb(150, 150, 150), shot.getPixel((int) (canvas.end_x + canvas.menu_r / 2), (int) canvas.end_y));
    float shareX = canvas.menu_x + canvas.menu_r * 18 + 16;
    // A tolerance of 2 allows for antialiasing at the dot's edge.
    assertEquals(100, Color.red(shot.getPixel((int) (shareX - canvas.menu_r / 2), (int) canvas.menu_y + 2)), 2);
  }

  @Test
  public void dragMovesANodeUndoablyAndATapLeavesNoUndoStep() {
    drag(centreX(), centreY() + 240, centreX() + 50, centreY() + 240);
    assertEquals(centreX() + 50, canvas.elem[3].x, 0.01);
    // Only the drag added an undo step, so one undo puts the leaf back.
    tapNode(1);
    tapMenu(UNDO);
    assertEquals(centreX(), canvas.elem[3].x, 0.01);
  }

  @Test
  public void addNodeToTheSelectedOneUntilTheFortySlotsAreFull() {
    addNodeTo(3);
    assertEquals(5, canvas.numElem);
    assertEquals(3, canvas.elem[4].parentid);
    assertTrue(canvas.elem[3].node);
    while (canvas.numElem < 40) tap(canvas.add_x, canvas.add_y);
    tap(canvas.add_x, canvas.add_y);
    assertEquals("Max Nodes!", ShadowToast.getTextOfLatestToast());
    assertEquals(40, canvas.numElem);
  }

  @Test
  public void deleteTheSelectedLeafButNotAMiddleNode() {
    // Deleting leaf 3 makes node 2 a leaf.
    deleteNode(3);
    assertEquals(3, canvas.numElem);
    assertFalse(canvas.elem[2].node);
    // Node 1 still has a parent and a child, so it can't go.
    deleteNode(1);
    assertEquals("Can't Delete!", ShadowToast.getTextOfLatestToast());
    assertEquals(3, canvas.numElem);
  }

  @Test
  public void deleteRefusesARootWithTwoChildrenAndTheLastTwoNodes() {
    addNodeTo(0);
    deleteNode(0);
    assertEquals("Can't Delete!", ShadowToast.getTextOfLatestToast());
    assertEquals(5, canvas.numElem);
    // Removes the added node and then the line's leaves back to nodes 0 and 1.
    for (int leaf : new int[] {4, 3, 2}) {
      deleteNode(leaf);
    }
    assertEquals(2, canvas.numElem);
    ShadowToast.reset();
    // Two nodes is the smallest line that deletion allows.
    deleteNode(1);
    assertEquals("Can't Delete!", ShadowToast.getTextOfLatestToast());
    assertEquals(2, canvas.numElem);
  }

  @Test
  public void deletingALineDownToOneNodeRemovesTheLine() {
    tapMenu(ADD_LINE);
    for (int i = 0; i < 3; i++) {
      // Deletes nodes 7, 6 and 5 of the added line, leaving one node, which removes the line.
      deleteNode(7 - i);
    }
    assertEquals(1, canvas.numLine);
    assertEquals(4, canvas.numElem);
    for (int i = 0; i < 4; i++) assertEquals(0, canvas.elem[i].line);
  }

  @Test
  public void colourDialogSetsLineColourAndWidthUndoablyAndCancelKeepsThem() {
    int grey = canvas.paintColor[0].getColor();
    tap(canvas.end_x, canvas.end_y);
    assertEquals(View.VISIBLE, slider(R.id.ambilwarna_width).getVisibility());
    chooseHue(240);
    slider(R.id.ambilwarna_width).setProgress(12);
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals(Color.BLUE, canvas.paintColor[0].getColor());
    assertEquals(12, canvas.paintColor[0].getStrokeWidth(), 0);
    // The width and colour are drawn, not only stored.
    assertEquals(Color.BLUE, linePixel(centreX(), centreY() + 200));
    tapMenu(UNDO);
    assertEquals(grey, canvas.paintColor[0].getColor());
    tap(canvas.end_x, canvas.end_y);
    chooseHue(120);
    press(AlertDialog.BUTTON_NEGATIVE);
    assertEquals(grey, canvas.paintColor[0].getColor());
  }

  @Test
  public void curveButtonBendsTheLineAndTheNodeButtonFlipsACurve() {
    assertNotEquals(0, linePixel(centreX(), centreY() + 40));
    tap(canvas.curv_x, canvas.curv_y);
    assertTrue(canvas.curvedLine[0]);
    // The curve and its mirror image bulge apart, leaving the straight path empty.
    assertEquals(0, linePixel(centreX(), centreY() + 40));
    tap(canvas.rule_x, canvas.rule_y);
    // With a node selected, the rule button flips that node's curve.
    assertTrue(canvas.curved[1]);
  }

  @Test
  public void holdingTheContextCentreShowsOnlyTheActiveLine() {
    tapMenu(ADD_LINE);
    drag(centreX(), centreY() + 240, centreX() + 130, centreY() + 240);
    assertEquals(1, canvas.activeLine);
    assertNotEquals(0, linePixel(centreX(), centreY() + 210));
    touch(MotionEvent.ACTION_DOWN, canvas.mc_x, canvas.mc_y);
    assertEquals(0, linePixel(centreX(), centreY() + 210));
    touch(MotionEvent.ACTION_UP, canvas.mc_x, canvas.mc_y);
    assertNotEquals(0, linePixel(centreX(), centreY() + 210));
  }

  @Test
  public void moveLineDragsTheWholeLineAndUndoBringsItBack() {
    tapMoveOrPattern();
    assertEquals("moveLine", canvas.sel);
    drag(100, 300, 150, 300);
    for (int i = 0; i < 4; i++) assertEquals(centreX() + 50, canvas.elem[i].x, 0.01);
    // Tapping the move-line button again leaves move mode.
    tap(canvas.menu_x + canvas.menu_r * 9 + 7, canvas.menu_y - canvas.menu_r * 4);
    assertEquals("", canvas.sel);
    tapMenu(UNDO);
    assertEquals(centreX(), canvas.elem[0].x, 0.01);
  }

  @Test
  public void addLineAppendsAFourNodeLineUpToTenLines() {
    tapMenu(ADD_LINE);
    assertEquals(2, canvas.numLine);
    assertEquals(8, canvas.numElem);
    assertEquals(1, canvas.elem[7].line);
    // The second line is red by default.
    assertEquals(Color.parseColor("#ff0000"), canvas.paintColor[1].getColor());
    while (canvas.numLine < 10) tapMenu(ADD_LINE);
    tapMenu(ADD_LINE);
    assertEquals("Max lines/nodes!", ShadowToast.getTextOfLatestToast());
    assertEquals(10, canvas.numLine);
  }

  @Test
  public void anAddedLineBecomesActiveWhicheverLineWasSelected() {
    addNodeTo(3);
    tapMenu(ADD_LINE);
    tapMenu(ADD_LINE);
    tapNode(4);
    assertEquals(0, canvas.activeLine);
    tapMenu(ADD_LINE);
    assertEquals(3, canvas.activeLine);
    assertEquals(canvas.activeLine, canvas.elem[canvas.selIndex].line);
  }

  void tapPlus() {
    tap(canvas.segmentplus_x, canvas.segmentplus_y);
  }

  void tapMinus() {
    tap(canvas.segmentminus_x, canvas.segmentminus_y);
  }

  @Test
  public void segmentButtonsStepAndRepeatWhileHeld() {
    tapPlus();
    assertEquals(6, canvas.segment);
    tapMinus();
    assertEquals(5, canvas.segment);
    touch(MotionEvent.ACTION_DOWN, canvas.segmentplus_x, canvas.segmentplus_y);
    // A held finger that keeps sending moves on the button still repeats the step.
    for (int i = 0; i < 12; i++) touch(MotionEvent.ACTION_MOVE, canvas.segmentplus_x, canvas.segmentplus_y);
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
    int held = canvas.segment;
    assertTrue(held > 7);
    // A finger that moves a little keeps one repeat going: still a step per REP_DELAY
    for (int i = 0; i < 5; i++) touch(MotionEvent.ACTION_MOVE, canvas.segmentplus_x, canvas.segmentplus_y);
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
    // At most one step per REP_DELAY, however many moves arrive.
    assertTrue(canvas.segment - held <= 5);
    touch(MotionEvent.ACTION_UP, canvas.segmentplus_x, canvas.segmentplus_y);
    held = canvas.segment;
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
    // Nothing repeats after the finger is lifted.
    assertEquals(held, canvas.segment);
  }

  @Test
  public void segmentsStayWithinZeroAndThirtySixAndSkipOneWithoutMirror() {
    // 5 plus 32 would be 37, so the count stops at 36.
    for (int i = 0; i < 32; i++) tapPlus();
    assertEquals(36, canvas.segment);
    for (int i = 0; i < 37; i++) tapMinus();
    assertEquals(0, canvas.segment);
    // Without mirroring, a single segment is skipped in both directions.
    PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("mirror", false).commit();
    tapPlus();
    assertEquals(2, canvas.segment);
    tapMinus();
    assertEquals(0, canvas.segment);
  }

  @Test
  public void undoRevertsSegmentCurveAddAndDeleteInTurn() {
    // Five undoable steps in order: segment, curve, add, delete, curve flip.
    tapPlus();
    tap(canvas.curv_x, canvas.curv_y);
    addNodeTo(3);
    tap(canvas.del_x, canvas.del_y);
    tap(canvas.rule_x, canvas.rule_y);
    assertTrue(canvas.curved[3]);
    // Each undo reverts the newest step: the flip, then the delete, the add, the curve and the
    // segment.
    tapMenu(UNDO);
    assertFalse(canvas.curved[3]);
    assertEquals(4, canvas.numElem);
    tapMenu(UNDO);
    assertEquals(5, canvas.numElem);
    tapMenu(UNDO);
    assertEquals(4, canvas.numElem);
    tapMenu(UNDO);
    assertFalse(canvas.curvedLine[0]);
    tapMenu(UNDO);
    assertEquals(5, canvas.segment);
  }

  @Test
  public void eraseDrawingAfterConfirmAndCancelKeepsIt() {
    addNodeTo(3);
    tapMenu(ERASE);
    press(AlertDialog.BUTTON_NEGATIVE);
    assertEquals(5, canvas.numElem);
    tapMenu(ERASE);
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals(4, canvas.numElem);
    // Erasing brings back the default line, with the leaf 240 px below the centre.
    assertEquals(centreY() + 240, canvas.elem[3].y, 0.01);
  }

  /** Two fingers around (270, 300), spreading from one span to another. */
  void pinch(float fromSpan, float toSpan) {
    long down = SystemClock.uptimeMillis();
    send(down, MotionEvent.ACTION_DOWN, 1, fromSpan);
    // Pointer index 1 is shifted into the action, so this is the second finger coming down.
    send(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, fromSpan);
    for (int step = 1; step <= 10; step++) {
      // The span moves in ten equal steps, 10 ms apart.
      send(down + step * 10, MotionEvent.ACTION_MOVE, 2, fromSpan + (toSpan - fromSpan) * step / 10);
    }
    send(down + 110, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, toSpan);
    send(down + 120, MotionEvent.ACTION_UP, 1, toSpan);
  }

  void send(long time, int action, int fingers, float span) {
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
    for (int i = 0; i < fingers; i++) {
      properties[i] = new MotionEvent.PointerProperties();
      properties[i].id = i;
      properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
      coords[i] = new MotionEvent.PointerCoords();
      // The fingers sit symmetric about x 270; example: span 200 gives x 170 and 370.
      coords[i].x = 270 + (i == 0 ? -span : span) / 2;
      coords[i].y = 300;
    }
    // A pressure and size of 1 and a touchscreen source.
    MotionEvent event = MotionEvent.obtain(time, time, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    canvas.dispatchTouchEvent(event);
    event.recycle();
    // Lets anything the event posted run before the next step.
    shadowOf(getMainLooper()).idle();
  }

  @Test
  public void pinchZoomsAndADragPansWhileZoomed() {
    pinch(200, 400);
    // Doubling the span should scale by about 2.
    assertTrue(canvas.zoom > 1.5f);
    float shiftX = canvas.shiftX;
    drag(100, 200, 140, 200);
    // A one-finger drag while zoomed pans by the finger's distance.
    assertEquals(shiftX + 40, canvas.shiftX, 0.01);
  }

  @Test
  public void zoomStaysBetweenFitAndFiveTimesAndPanStaysOnTheCanvas() {
    for (int i = 0; i < 4; i++) pinch(200, 500);
    // Four pinches of 2.5 each would pass 5, so zoom stops there.
    assertEquals(5, canvas.zoom, 0);
    for (int i = 0; i < 20; i++) drag(100, 200, 200, 200);
    // Twenty 100 px drags would go past the edge, so panning stops at twice the screen width.
    assertEquals(canvas.scrWidth * 2, canvas.shiftX, 0.01);
    for (int i = 0; i < 4; i++) pinch(500, 200);
    assertEquals(1, canvas.zoom, 0);
    // Zooming back out to fit also resets the pan.
    assertEquals(0, canvas.shiftX, 0);
  }
}
