/*
 * Draws an editable, rotationally symmetric line drawing as an Android View, and lets the user
 * colour its regions by flood fill, tile it as a pattern, and save or share the result. Each line
 * is a tree of Element points in the shared elem array. onTouchEvent hit-tests round on-screen
 * buttons and nodes, changes that state, and then calls buildBitmap, which redraws the cached
 * layer bitmaps that onDraw stacks under the menus. Drawing edits go on a bounded undo stack of
 * snapshots or old values, and fills go on a separate stack of fill-layer copies. init must run
 * once the screen size is known, before any drawing or touch.
 */
package com.cytevo.lineart;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.cytevo.lineart.ambilwarna.AmbilWarnaDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives in package-visible fields that the touch handler, the renderers, the dialogs and the
 * JSON loader all read and write directly. After a change the code calls buildBitmap to regenerate
 * the layer bitmaps, then invalidate so that onDraw shows them.
 */
public class Lineart  extends View {
	// undo: 0=position, 1=color, 2=strokewidth, 3=segment, 4=curved, 5=curvedline
	public enum State {POSITION, COLOR, STROKE, SEGMENT, CURVED, CURVED_LINE}
	/**
	 * Owning activity, used for the external files directory, the file provider authority and
	 * starting the settings and share activities.
	 */
	MainActivity context;
	/**
	 * "mirror" and "show_segment" are read again on each redraw or segment step, so a change made
	 * in settings shows at the next buildBitmap; "double_canvas_size" is read only here in the
	 * constructor and written by fromJSon.
	 */
	SharedPreferences sharedPrefs;
	/**
	 * Per-element flag, indexed like elem; when set, the curved segment is drawn from parent to
	 * child instead of child to parent, which moves the bulge to the other side.
	 */
	public boolean[] curved;
	/**
	 * Per-line flag, indexed by line number; when set, every segment of that line is drawn as a
	 * Bézier curve instead of a straight line.
	 */
	boolean[] curvedLine;
	/**
	 * numElem counts the used leading slots of elem; code treats the slots from numElem on as
	 * free.
	 */
	public int scrWidth,scrHeight, numElem;
	/**
	 * Canvas size factor, 1 or 2; the line, overlay and zoomed fill layers are allocated at
	 * scrWidth*z by scrHeight*z.
	 */
	int z;
	/**
	 * bitmap is the overlay of node circles, selection and segment guides; bitmap2 holds the
	 * pattern lines; bitmap3 is the screen-sized fill layer in unzoomed coordinates; bitmap4 is
	 * bitmap3 zoomed and shifted for display; bitmapBg is the plain or tiled background;
	 * bitmapTemp holds hairline boundaries for flood fill.
	 */
	public Bitmap bitmap, bitmap2, bitmapTemp, bitmap3, bitmapBg, bitmap4;
	/**
	 * paint draws all menu graphics and has its style, colour, alpha and width changed mid-draw,
	 * so the menu routines set it back to black stroke when they finish.
	 */
	Paint paintEdit, paintRedSelection, paint, paintElemSelection;
	/**
	 * One paint per line, indexed by line number, with at most 10 lines; the same paint draws the
	 * pattern and, with its style briefly switched to fill, the colour swatch in the context menu.
	 */
	Paint[] paintColor;
	/**
	 * View scale applied around the screen centre plus shift; the percentage shown during a pinch
	 * is zoom*z*100.
	 */
	float zoom;
	/**
	 * Button centres, set by init and drawContextMenu and hit-tested on ACTION_DOWN; the
	 * context-menu positions are those of the last draw.
	 */
	float add_x,add_y,del_x,del_y,save_x,save_y,dnp_x,dnp_y;
	float info_x,info_y,end_x,end_y,mc_x,mc_y; //mc - context menu centre
    /**
     * Centres of the segment-minus and segment-plus buttons, stacked above the settings button.
     */
    float segmentminus_x, segmentminus_y, segmentplus_x, segmentplus_y, dep_x;
	/**
	 * menu_x/menu_y is the settings button at the left end of the bottom row, menu_r is the radius
	 * of every button, and menu_e is the node circle radius as well as the squared-distance drag
	 * threshold.
	 */
	float menu_x, menu_y, menu_r, menu_e;
	/**
	 * Positions of the curve toggle and of the button left of the context-menu centre, both
	 * written by drawContextMenu.
	 */
	float curv_x,curv_y, rule_x,rule_y;
	/**
	 * Pan offset in screen pixels, clamped to ±scrWidth*(zoom*z-1)/2 horizontally and
	 * ±scrHeight*(zoom*z-1)/2 vertically.
	 */
	float shiftX, shiftY;
	/**
	 * Enables the save button; set by every pushed undo or fill step and by some fill-mode
	 * changes, and cleared after a save.
	 */
	boolean isSaveOk;
	/**
	 * Each entry holds the state kind, an element snapshot and two ints whose meaning depends on
	 * the kind: POSITION holds numElem and numLine, COLOR holds the line and its old colour,
	 * STROKE holds the line and its old width, SEGMENT holds the old segment, and CURVED and
	 * CURVED_LINE hold an index and the old flag as 0 or 1.
	 */
	private Stack<Pair<Pair<State, Element[]>, Pair<Integer,Integer>>> undoStack = new Stack<>();
	/**
	 * Copies of bitmap3 taken before each flood fill; undoFill restores the newest one.
	 */
	private Stack<Bitmap> undoFillStack = new Stack<>();
	/**
	 * Fixed 40 slots. A line is a tree: its first point has a negative parentid and every other
	 * point names its parent's index. Children are searched only at indices above their parent, so
	 * a child must be stored after it. node marks points that have a child.
	 */
	public Element[] elem;
	private ScaleGestureDetector mScaleDetector;
	/**
	 * touchX/Y is the latest touch, prevX/Y the reference for drag deltas, and pickX/Y the eye
	 * dropper button centre saved while picking.
	 */
	float touchX, touchY, prevX, prevY, pickX, pickY;
	/**
	 * sX/sY is the flood-fill seed in fill-layer coordinates; timer counts RptUpdater runs since
	 * the segment button went down.
	 */
	int sX, sY, timer; //timer use by mAutoIncrement(Decrement)
	/**
	 * Milliseconds between auto-repeated segment steps.
	 */
	int REP_DELAY=50;
	/**
	 * newLine only feeds the negative parentid given to a new line's first point. line is the
	 * index of the tree being drawn right now, advanced by the renderers as they reach each root,
	 * and picks paintColor and curvedLine. numLine is the number of lines in use.
	 */
	int newLine=-1,  //store index
			line=-1, //store line number for paintColor[x]
			numLine=1;
	/**
	 * segment is the rotational copy count, 0 to 36; selIndex is the selected element, or -1 for
	 * none. eraseSum and eraseFillSum count pushed steps and enable the erase button. zoomPatternX
	 * is the pattern slider offset and patternNum the tiling layout, 1 to 3.
	 */
	int segment, selIndex, activeLine=0, eraseSum, eraseFillSum, zoomPatternX, patternNum = 1;
	/**
	 * Cap for undoStack; the fill stack uses a sixth of it.
	 */
	private final int MAX_STACK_SIZE = 30;
	/**
	 * Handler that runs the segment auto-repeat on the UI thread.
	 */
	private Handler repeatUpdateHandler = new Handler();

	/**
	 * mirrorFill replicates each fill through the symmetry. isPattern shows the tiled background
	 * in fill mode. fillInProgress is set while a fill region is checked or filled, and blocks a
	 * new check on touch down.
	 */
	boolean fillMode = false, bigCircle, mirrorFill = false, isPattern = false, fillInProgress;
	int fillColor = Color.RED, background = Color.WHITE;
	/**
	 * Current gesture mode: "itemDown", "moveLine", "shift", "showLine", "pickColor", "pipet",
	 * "floodFill", "zoomPatternX", "colorBackground", or "" for none.
	 */
	String sel;

	/**
	 * Set while the segment-plus or segment-minus button is held; ACTION_UP clears both.
	 */
	private boolean mAutoIncrement = false;
	private boolean mAutoDecrement = false;

	/**
	 * Creates the paints, a first elem array and paintColor[0]. curved, curvedLine and every
	 * bitmap wait for init, which needs scrWidth and scrHeight.
	 */
	public Lineart(MainActivity context) {
		super(context);
		this.context = context;
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());

		// With the doubled canvas the layers are twice the screen size and zoom starts at 0.5, so
		// the effective zoom, zoom*z, starts at 1 in both cases.
		z = sharedPrefs.getBoolean("double_canvas_size",false)? 2:1;
		zoom = sharedPrefs.getBoolean("double_canvas_size",false)? .5f:1;

		paintEdit = new Paint();
		elem = new Element[40]; elem[0] = new Element();
		paintColor = new Paint[10]; paintColor[0] = new Paint();
		paint = new Paint();
		paintElemSelection = new Paint();
		paintRedSelection = new Paint();

		//edit mode on canvas
		paintEdit.setColor(Color.rgb(150,150,150));
		paintEdit.setAntiAlias(true);
		paintEdit.setStrokeWidth(0);
		paintEdit.setStyle(Paint.Style.STROKE);

		// Line mode
		paintColor[0].setColor(Color.rgb(150,150,150));
		paintColor[0].setAntiAlias(true);
		paintColor[0].setStrokeWidth(4+(2*z)*(z-1));// z=1->4; z=2->8
		paintColor[0].setStyle(Paint.Style.STROKE);
		paintColor[0].setStrokeCap(Paint.Cap.ROUND);

		//selection
		paintElemSelection.setColor(Color.rgb(100,100,100));
		paintElemSelection.setAntiAlias(true);
		// makeRule widens this halo by the line's width minus 3 while drawing a selection, then
		// restores it.
		paintElemSelection.setStrokeWidth(10);
		paintElemSelection.setStyle(Paint.Style.STROKE);
		paintElemSelection.setAlpha(60);

		paintRedSelection.setColor(Color.RED);
		paintRedSelection.setAntiAlias(true);
		paintRedSelection.setStrokeWidth(2);
		paintRedSelection.setStyle(Paint.Style.STROKE);

		// color of menu
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(0);
		paint.setStyle(Paint.Style.STROKE);
		paint.setTypeface(Typeface.MONOSPACE);

		// Fed every touch event first, so a pinch can change zoom and cancel a pending fill while
		// the other branches run.
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
	}


	/**
	 * Rebuilds the display layers from the current state. bitmap and bitmap2 are fresh on every
	 * call, so nothing drawn earlier survives. In fill mode bitmap4 is regenerated from bitmap3;
	 * in pattern mode one tile is rendered and stamped across bitmapBg; otherwise the lines are
	 * drawn with the current zoom and pan.
	 */
	void buildBitmap() {
		bitmap = Bitmap.createBitmap(scrWidth*z, scrHeight*z, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap); //draw line (over fill if fill mode)
		bitmap2 = Bitmap.createBitmap(scrWidth*z, scrHeight*z, Bitmap.Config.ARGB_8888);
		Canvas c2 = new Canvas(bitmap2); // line only

		if (fillMode) {
			bitmap4 = Bitmap.createBitmap(scrWidth*z, scrHeight*z, Bitmap.Config.ARGB_8888); //zoomed fill layer
			Canvas c4 = new Canvas(bitmap4);
			// bitmap3 is in the half-scale space of bitmapTemp when z is 2, so the extra factor z
			// brings the fill back to the lines' scale; with z=2 and zoom=0.5 the factor is 1.
			c4.scale(zoom*z, zoom*z,scrWidth/2+shiftX,scrHeight/2+shiftY);
			c4.drawBitmap(bitmap3, shiftX, shiftY, null);
		}
		if (fillMode && (bigCircle || isPattern)) {
			bitmapBg = Bitmap.createBitmap(scrWidth, scrHeight, Bitmap.Config.ARGB_8888);
			Canvas cf = new Canvas(bitmapBg);
			cf.drawColor(background);

			Paint paintAlpha = new Paint();
			// Paths drawn with this paint clear pixels to transparent; it cuts away everything
			// outside the tile shape.
			paintAlpha.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			paintAlpha.setAntiAlias(true); // smooth the edges somewhat
			if (isPattern) { // if FillMode IS pattern
				line=-1; //default as first line
				//store current shift
				float mShiftX = shiftX;
				float mShiftY = shiftY;
				shiftX=0;shiftY=0; //shift zoom pattern to centre
				// ------- PATTERN --------//
				// Pattern bitmap
				Bitmap bpattern = Bitmap.createBitmap(scrWidth, scrHeight, Bitmap.Config.ARGB_8888);
				Canvas cpattern = new Canvas(bpattern);
				// Tile scale s = 1 - (zoomPatternX - m)*0.5/m, where m = (6*menu_r+6)/2 is the
				// slider midpoint. With menu_r = 51, m = 156: zoomPatternX 0 gives 1.5, 156 gives
				// 1, and 312 gives 0.5.
				cpattern.scale(1-((zoomPatternX-(6*menu_r+6)/2)*0.5f/((6*menu_r+6)/2)), // if zoomPattern>centre -> zoomOut, <-> zoomIn
						(1-((zoomPatternX-(6*menu_r+6)/2)*0.5f/((6*menu_r+6)/2))),scrWidth/2,scrHeight/2);
				cpattern.drawBitmap(bitmap3,0,0,null);
				// The doubled canvas gets half of that tile scale, in line with its 0.5 base zoom.
				if (z==2) c2.scale((0.5f-((zoomPatternX-(6*menu_r+6)/2)*0.25f/((6*menu_r+6)/2))),(0.5f-((zoomPatternX-(6*menu_r+6)/2)*0.25f/((6*menu_r+6)/2))),scrWidth/2,scrHeight/2); // if draw on zoomed canvas
				else c2.scale((1-((zoomPatternX-(6*menu_r+6)/2)*0.5f/((6*menu_r+6)/2))),(1-((zoomPatternX-(6*menu_r+6)/2)*0.5f/((6*menu_r+6)/2))),scrWidth/2,scrHeight/2);
				drawPattern(c, c2);
				shiftX = mShiftX;
				shiftY = mShiftY;
				// Half-height of a regular hexagon with side scrWidth/2, in integer arithmetic.
				// For a width of 1080: sqrt(540*540 - 270*270) = sqrt(218700) ≈ 467.6, truncated
				// to 467.
				int H = (int)Math.sqrt(scrWidth/2*(scrWidth/2)-(scrWidth/4*(scrWidth/4)));
				Path p1 = new Path();
				Path p2 = new Path();
				// Layouts 1 and 2 mask the bands above and below the central scrWidth-square;
				// layout 3 masks everything outside the hexagon with corners at the left and right
				// edges and at ±H from the centre.
				if (patternNum != 3) {
					p1.moveTo(0, scrHeight/2-scrWidth/2);
					p1.lineTo(0, 0);
					p1.lineTo(scrWidth, 0);
					p1.lineTo(scrWidth, scrHeight/2-scrWidth/2);
					p1.lineTo(0, scrHeight/2-scrWidth/2);
					p2.moveTo(0, scrHeight/2+scrWidth/2);
					p2.lineTo(0, scrHeight);
					p2.lineTo(scrWidth, scrHeight);
					p2.lineTo(scrWidth, scrHeight/2+scrWidth/2);
					p1.lineTo(0, scrHeight/2+scrWidth/2);
				}
				else {
					p1.moveTo(0, scrHeight/2);
					p1.lineTo(0, 0);
					p1.lineTo(scrWidth, 0);
					p1.lineTo(scrWidth, scrHeight/2);
					p1.lineTo(scrWidth*3/4, scrHeight/2 - H);
					p1.lineTo(scrWidth/4, scrHeight/2 - H);
					p1.lineTo(0, scrHeight/2);
					p2.moveTo(0, scrHeight/2);
					p2.lineTo(0, scrHeight);
					p2.lineTo(scrWidth, scrHeight);
					p2.lineTo(scrWidth, scrHeight/2);
					p2.lineTo(scrWidth*3/4, scrHeight/2 + H);
					p2.lineTo(scrWidth/4, scrHeight/2 + H);
					p2.lineTo(0, scrHeight/2);
				}
				Bitmap bpattern2;
				// Tile image: the scaled fill with the lines on top, then the masks cleared, so
				// only the square or hexagon stays opaque.
				bpattern2 = Bitmap.createBitmap(scrWidth, scrHeight, Bitmap.Config.ARGB_8888);
				Canvas cpattern2 = new Canvas(bpattern2);
				cpattern2.drawBitmap(bpattern,0,0,null);
				cpattern2.drawBitmap(bitmap2,0,0,null); //copy line over pattern
				cpattern2.drawPath(p1, paintAlpha);
				cpattern2.drawPath(p2, paintAlpha);

				// Tiles are stamped at a quarter of their size, so a full-width tile appears
				// scrWidth/4 wide. Subtracting scrHeight/2-scrWidth/2 moves the square band, which
				// starts that far down in the tile image, up to row orbY*scrWidth.
				float scale = .25f;
				cf.scale(scale,scale);
				for(int orbX = 0; orbX<5;orbX++)
					for (int orbY=0;orbY<9;orbY++) {
						// Hexagon packing: columns are 1.5*scrWidth apart and rows 2H apart, and a
						// second set of tiles is offset by 3/4 scrWidth and H so that it fills the
						// gaps.
						if (patternNum==3) {
							cf.drawBitmap(bpattern2,
									(scrWidth/2+scrWidth)*orbX + scrWidth*3/4 - scrWidth/2,
									orbY*2*H-H-scrWidth/2,
									null);
							cf.drawBitmap(bpattern2,
									(scrWidth/2+scrWidth)*orbX - scrWidth/2,
									orbY*2*H-scrWidth/2,
									null);
						}
						else if (patternNum==2 && (orbY % 2 == 1)) {
							cf.drawBitmap(bpattern2,
									orbX * scrWidth - scrWidth,
									orbY * scrWidth -(scrHeight/2-scrWidth/2) - scrWidth/2,
									null);
						}
						else
							cf.drawBitmap(bpattern2,
								orbX * scrWidth - scrWidth/2,
								orbY * scrWidth -(scrHeight/2-scrWidth/2) - scrWidth/2,
								null);
					}

				// Layout 1 adds a second grid offset by half a tile in both directions, filling
				// the gaps left between the first grid's squares.
				if (patternNum==1)
					for(int orbX = 0; orbX<5;orbX++)
						for (int orbY=0;orbY<8;orbY++) {
							cf.drawBitmap(bpattern2,
									orbX * scrWidth,
									orbY * scrWidth -(scrHeight/2-scrWidth/2),
									null);
						}
			}
			if (isPattern) {
				// In pattern mode the line and fill layers are replaced by empty bitmaps, so
				// onDraw shows only the tiled background under the menus.
				bitmap2 = Bitmap.createBitmap(scrWidth*z, scrHeight*z, Bitmap.Config.ARGB_8888);
				bitmap4 = Bitmap.createBitmap(scrWidth*z, scrHeight*z, Bitmap.Config.ARGB_8888); //fill layer
			}
		} else {
			// Resetting line to -1 makes drawPattern's per-root counter start at 0.
			line = -1; // draw others lines correctly
			c.scale(zoom, zoom, scrWidth / 2 + shiftX, scrHeight / 2 + shiftY);
			c2.scale(zoom, zoom, scrWidth / 2 + shiftX, scrHeight / 2 + shiftY);
			drawPattern(c, c2);

		}

		// Segment guides go on the overlay only, so they never reach saved images or the fill
		// boundaries.
		if (sharedPrefs.getBoolean("show_segment",false) && !isPattern) {
            drawSegment(c);
        }
	}

	/**
	 * In "showLine" mode only the active line is drawn: its root is found and line is set to
	 * activeLine, and if no root matches, j stays 0. Otherwise every root is drawn in array order
	 * and line is incremented per root, so the colour a tree gets is decided by its root's
	 * position among the roots, not by its line field.
	 */
	void drawPattern(Canvas c, Canvas c2) {// for line & pattern
		if (sel=="showLine") {
            int j=0;
            for (int k=0; k < numElem; k++) {
                if (elem[k].parentid < 0 && elem[k].line == activeLine) {
					line=activeLine; j=k; break; }
            }

			drawPattern3(c,c2,j);
        } else {
			for (int i=0; i < numElem; i++) {
				if (elem[i].parentid < 0) {
					line++;
					drawPattern3(c,c2,i);
				}
			}
		}
	}

	/**
	 * Draws tree i once with isFirst set, so its circles and selection go on the overlay only
	 * once, then segment-1 copies of its lines rotated by 360/segment about the panned centre. For
	 * example, segment 5 gives the original plus four copies at 72° steps. save/restore drops the
	 * stacked rotations. When mirroring is on, c2 is flipped about the centre and the whole set is
	 * drawn again.
	 */
	void drawPattern3(Canvas c, Canvas c2, int i) {
		makeRule(c,c2,i,true);
		c2.save();
		for (int k = 0; k < segment - 1; k++) {
			c2.rotate(360f/segment, scrWidth / 2 + shiftX, scrHeight / 2 + shiftY);
			makeRule(c,c2, i, false);
		}
		c2.restore();

		if (sharedPrefs.getBoolean("mirror",true)==true) {
			// With no rotational copies the mirror is vertical; otherwise it is horizontal.
			if (segment == 0) c2.scale(1, -1, scrWidth/2+shiftX,scrHeight/2+shiftY);
			else c2.scale(-1, 1, scrWidth/2+shiftX,scrHeight/2+shiftY);
			drawPattern2(c, c2, i, false);
		}
	}

	/**
	 * Same rotated set as drawPattern3 but with the caller's isFirst and no further mirroring;
	 * drawPattern3 calls it with false, so nothing reaches the overlay.
	 */
	void drawPattern2(Canvas c, Canvas c2, int i, boolean flag) {
		makeRule(c,c2,i,flag);
		c2.save();
		for (int k = 0; k < segment - 1; k++) {
			c2.rotate(360f/segment, scrWidth / 2 + shiftX, scrHeight / 2 + shiftY);
			makeRule(c,c2, i, flag);
		}
		c2.restore();
	}

	/**
	 * Renders every line as a hairline into a fresh bitmapTemp, unzoomed and unpanned, with the
	 * same rotations and mirror copies as the display. Flood fill reads these pixels as region
	 * boundaries. With the doubled canvas everything is drawn at half scale so it fits the
	 * screen-sized bitmap.
	 */
	void drawCanvasTemp() { //create Bitmap for FillMode
		bitmapTemp = Bitmap.createBitmap(scrWidth, scrHeight, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmapTemp);
		if (z==2)c.scale(.5f, .5f, scrWidth/2, scrHeight/2);
		drawCanvasTemp2(c);
		c.save();
		for (int i=1; i < segment; i++) {
			c.rotate(360f/segment, scrWidth / 2, scrHeight / 2);
			drawCanvasTemp2(c);
		}
		c.restore();
		if (sharedPrefs.getBoolean("mirror",true)==true) {
			if (segment == 0) c.scale(1, -1, scrWidth/2,scrHeight/2);
			else c.scale(-1, 1, scrWidth/2,scrHeight/2);
		} else return;
		// Rotating before each of segment draws yields the same set of angles as the first pass,
		// now mirrored.
		c.save();
		for (int i=0; i < segment; i++) {
			c.rotate(360f/segment, scrWidth / 2, scrHeight / 2);
			drawCanvasTemp2(c);
		}
		c.restore();
	}

	/**
	 * Resets line and walks the roots in order, so line numbering here matches drawPattern.
	 */
	void drawCanvasTemp2(Canvas c) { //draw all => for update temp canvas
		line=-1;
		for (int i=0; i < numElem; i++) {
				if (elem[i].parentid < 0) {
					line++;
					drawCanvasTemp3(c,i);
				}
		}
	}

	/**
	 * Draws the segment from i to its parent with a 0-width hairline, then recurses into children
	 * stored after i. The stroke width is saved and restored because the same paint draws the
	 * visible lines.
	 */
	void drawCanvasTemp3(Canvas c, int i) {
		float oldStrokeWidth = paintColor[line].getStrokeWidth();
		paintColor[line].setStrokeWidth(0);
		if (elem[i].parentid >= 0) {
			if (!curvedLine[line])
				c.drawLine(elem[i].x, elem[i].y, elem[elem[i].parentid].x, elem[elem[i].parentid].y, paintColor[line]);
			else if (!curved[i])
				drawCurvedLine(c, elem[i].x, elem[i].y, elem[elem[i].parentid].x, elem[elem[i].parentid].y, paintColor[line]); //for AddNode normal bezier
			else {
				drawCurvedLine(c, elem[elem[i].parentid].x, elem[elem[i].parentid].y, elem[i].x, elem[i].y, paintColor[line]);
			}
		}
		paintColor[line].setStrokeWidth(oldStrokeWidth);

		for (int j=i+1;j<numElem; j++) {
			if (elem[j].parentid == i) {
				drawCanvasTemp3(c,j);
			}
		}
	}


	/**
	 * Removes elem[i] by shifting later slots down one and renumbering parent ids at or above i.
	 * Example: deleting root 0 of 0←1←2←3 makes the old 1 the new root and points 2 and 3 at
	 * indices 0 and 1. If a line is left with a single element, that line's paint and curve flag
	 * are shifted out and higher lines are renumbered. The method then calls itself on the
	 * selected element unless that element is still attached.
	 */
	void deleteElement(int i) {
		boolean lineRemoved = false;
		int tempParId = elem[i].parentid;
		int tempParLn = elem[i].line;
        if (elem[i].parentid >= 0) curved[i] = false;
            for (int k=i; k<numElem-1; k++) {
                elem[k] = elem[k+1];

                // When a root is removed, the element moving into its slot takes over the root's
                // negative parentid if it pointed at or past i, so the line keeps a root.
                if (k == i && tempParId<0 && (elem[i].parentid>=0 || elem[i].node) && elem[k].parentid >= i)  {
                    elem[k].parentid = tempParId;
                } else if (elem[k].parentid >= 0 && elem[k].parentid >= i) {
                    elem[k].parentid = elem[k].parentid - 1;
                }
            }

            numElem = numElem-1;
            // The freed last slot gets a blank Element, so reads past numElem hit an object.
            elem[numElem] = new Element();

		// Deleting an element that had a parent moves the selection to the slot before it.
		if (i!= 0 && tempParId >= 0) {
			selIndex--; activeLine=elem[selIndex].line;
		}

		//if no more element of parline -> delete line and more.
		for (int j=0; j<numElem; j++) {
			if (elem[j].node == false && elem[j].line == tempParLn) {

                int count = 0; //count elem
				for (int k=0; k<numElem; k++) {
					if (elem[k].line == tempParLn) { //focus on same line
						count++;
					}
				}

				// A line reduced to one element can no longer draw a segment, so the whole line is
				// removed: paints are copied into new Paint objects one index down and line
				// numbers above it drop by one.
				if (count == 1) {
					selIndex = j;
					activeLine=elem[selIndex].line;
					for (int k = tempParLn; k < numLine-1; k++) {
						curvedLine[k] = curvedLine[k+1];
						Paint paint0 = new Paint();
						paint0.setColor(paintColor[k+1].getColor());
						paint0.setAntiAlias(true);
						paint0.setStrokeWidth(paintColor[k+1].getStrokeWidth());
						paint0.setStyle(Paint.Style.STROKE);
						paint0.setStrokeCap(Paint.Cap.ROUND);
						paintColor[k] = paint0;
					}
					curvedLine[numLine-1] = false;
					numLine = numLine-1;
					lineRemoved = true;

					for (int k=0; k<numElem;k++)
						if (elem[k].line>tempParLn) { elem[k].line = elem[k].line-1; }

				break; }
			}
		}

		// Recursion ends once the selected element still has a parent or a child and no line was
		// removed in this call.
		if ( (elem[selIndex].parentid>=0 || elem[selIndex].node) && !lineRemoved) {} //skip recursive if still have parent
		else deleteElement(selIndex);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

        if (fillMode) {
            canvas.drawBitmap(bitmapBg, 0, 0, null);
            canvas.drawBitmap(bitmap4, 0,0,null); // fill layer
        }

		canvas.drawBitmap(bitmap2, 0, 0, null);

		canvas.drawBitmap(bitmap, 0, 0, null);
		drawMenu(canvas);
		if (selIndex >= 0) drawContextMenu(canvas);
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returns true on every path, so the view keeps receiving the whole gesture.
		touchX=event.getX(); touchY=event.getY();
		mScaleDetector.onTouchEvent(event); //get ScaleFactor

		// Squared hit radius of a button, (1.25*menu_r)²; with menu_r 51 that is about 4064, a
		// radius of 63.75 px.
		float contextRadius = (float) (menu_r * 1.25 * (menu_r * 1.25));

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				prevX = touchX;
				prevY = touchY;

				// The ACTION_DOWN tests run as one else-if chain from the bottom-row buttons to
				// the context menu, then nodes, then fill, then pan; the first hit wins.
				if ((touchX - menu_x) * (touchX - menu_x) + (touchY - menu_y) * (touchY - menu_y) < contextRadius) {
					Intent intent = new Intent(getContext(), SettingsActivity.class);
					intent.putExtra("fillMode", fillMode);
					getContext().startActivity(intent); //preferencesActivity
				} else if ((touchX - (save_x + 1)) * (touchX - (save_x + 1)) + (touchY - (save_y)) * (touchY - (save_y)) < contextRadius && isSaveOk) {
					try {
						CharSequence formattedDate = DateFormat.format("yyMMdd_HHmmss", new Date().getTime());
                        File dirLineArt = new File(context.getExternalFilesDir(null) + "/LineArt/");
                        File dirGBR = new File(context.getExternalFilesDir(null) + "/LineArt/.gbr/");
                        File dirDTA = new File(context.getExternalFilesDir(null) + "/LineArt/.dta/");
                        String mData = toJSon(formattedDate + "", bitmap3, elem, curved, paintColor, curvedLine,sharedPrefs.getBoolean("mirror",true), background);
                        dirLineArt.mkdirs();
                        dirGBR.mkdirs();
                        dirDTA.mkdirs();
                        FileOutputStream fos = new FileOutputStream(context.getExternalFilesDir(null) + "/LineArt/lineart_" + formattedDate + ".png");
                        FileOutputStream gbrfos = new FileOutputStream(context.getExternalFilesDir(null) + "/LineArt/.gbr/lineart_" + formattedDate + ".png");
                        FileOutputStream dtafos = new FileOutputStream(context.getExternalFilesDir(null) + "/LineArt/.dta/lineart_" + formattedDate + ".dta");

                        // Composite of background, fill and lines, the same order as onDraw but
                        // without overlay and menus.
                        Bitmap b = Bitmap.createBitmap(scrWidth, scrHeight, Bitmap.Config.ARGB_8888);
						Canvas c = new Canvas(b);
						if (fillMode) {
							c.drawBitmap(bitmapBg, 0, 0, null);
						}
						if (fillMode && bitmap4 != null) {
							c.drawBitmap(bitmap4, 0, 0, null); //fill layer
						}
						c.drawBitmap(bitmap2, 0, 0, null);

						Bitmap bGBR = Bitmap.createBitmap(scrWidth, scrWidth, Bitmap.Config.ARGB_8888);
						Canvas cGBR = new Canvas(bGBR);
						cGBR.drawColor(Color.WHITE);
						// Square crop of the vertical middle on white; for 1080×1920 the image is
						// drawn 420 px up.
						cGBR.drawBitmap(b, 0, -(scrHeight - scrWidth) / 2, null); // drawBit at y center

						Bitmap.createScaledBitmap(bGBR, scrWidth / 3, scrWidth / 3, false);
						b.compress(Bitmap.CompressFormat.PNG, 100, fos);

						bGBR.compress(Bitmap.CompressFormat.PNG, 100, gbrfos);

                        OutputStreamWriter dtawr = new OutputStreamWriter(dtafos);
                        dtawr.write(mData);
                        dtawr.flush();
                        dtawr.close();
                        fos.flush();
						fos.close();
                        gbrfos.flush();
                        gbrfos.close();
                        dtafos.flush();
                        dtafos.close();
						Toast.makeText(getContext(), "Saved !", Toast.LENGTH_LONG).show();
						isSaveOk=false;
						invalidate();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if ((touchX - (menu_x + menu_r * 6 + 4)) * (touchX - (menu_x + menu_r * 6 + 4)) + (touchY - (menu_y)) * (touchY - (menu_y)) < contextRadius && sel!="moveLine") {
					if (fillMode == false) undo(); //normal line undo
					else undoFill();
				} else if ((touchX - (menu_x + menu_r * 9 + 7)) * (touchX - (menu_x + menu_r * 9 + 7)) + (touchY - (menu_y)) * (touchY - (menu_y)) < contextRadius) {
					if (fillMode) {
						bigCircle = false;
						isPattern = false;
						fillMode = false;
						drawCanvasTemp();
					}
					else if (fillMode == false) {
						drawCanvasTemp();
						Canvas cf = new Canvas(bitmapBg);
						cf.drawColor(background);
						isPattern = false;
						fillMode=true;
						selIndex = 0;
					}
					buildBitmap();
					invalidate();
				} else if ((touchX - (menu_x + menu_r * 9 + 7 - zoomPatternX)) * (touchX - (menu_x + menu_r * 9 + 7 - zoomPatternX)) + (touchY - (menu_y-menu_r*4)) * (touchY - (menu_y-menu_r*4)) < contextRadius && isPattern) {
					sel = "zoomPatternX";
				} else if ((touchX - (menu_x + menu_r * 12 + 10)) * (touchX - (menu_x + menu_r * 12 + 10)) + (touchY - (menu_y-menu_r*4)) * (touchY - (menu_y-menu_r*4)) < contextRadius && isPattern) {
					patternNum = patternNum==3?1:patternNum+1;
					buildBitmap();
					invalidate();
				} else if ((touchX - (menu_x + menu_r * 9 + 7)) * (touchX - (menu_x + menu_r * 9 + 7)) + (touchY - (menu_y-menu_r*4)) * (touchY - (menu_y-menu_r*4)) < contextRadius && sel == "moveLine") {
					// if position not changed, drop the last push
					boolean nothingChanged = false;
					for (int i = 0;i<numElem;i++) {
						if (elem[i].line == activeLine
								&& (elem[i].x == undoStack.lastElement().first.second[i].x
								&& elem[i].y == undoStack.lastElement().first.second[i].y)) {
							nothingChanged = true;
							break;
						}
					}
					if (nothingChanged) undoStack.pop(); //cause stored but not changed
					sel = "";
					buildBitmap();
					invalidate();
					return true;
				} else if ((touchX - (menu_x + menu_r * 12 + 10)) * (touchX - (menu_x + menu_r * 12 + 10)) + (touchY - (menu_y)) * (touchY - (menu_y)) < contextRadius
						&& ((fillMode && eraseFillSum>0) || (!fillMode && eraseSum>0 && sel!="moveLine"))) {
					if (fillMode && eraseFillSum>0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						builder.setTitle("ERASE");
						builder.setMessage("Erase your painting?");
						builder.setCancelable(false);
						builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						builder.setPositiveButton("Erase", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								erasePainting();
							}
						});

						AlertDialog alertDialog = builder.create();
						alertDialog.show();
						return true;
					} // end erase fill
					else if (!fillMode && eraseSum>0 && sel!="moveLine") {
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						builder.setTitle("ERASE");
						builder.setMessage("Erase your drawing?");
						builder.setCancelable(false);
						builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						builder.setPositiveButton("Erase", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								eraseDrawing();
								erasePainting();
							}
						});

						AlertDialog alertDialog = builder.create();
						alertDialog.show();
						return true;
					} // end erase drawing+Painting
				} else if ((touchX - (menu_x + menu_r * 15 + 13)) * (touchX - (menu_x + menu_r * 15 + 13)) + (touchY - (menu_y)) * (touchY - (menu_y)) < contextRadius && !fillMode) {
					if (sel!="moveLine") {
						// A new line needs four slots: more than 36 used elements would overflow
						// the 40 slots, and 10 lines fill paintColor.
						if (numLine == paintColor.length || numElem > 36) { // max : 36 elem/10 lines
							Toast.makeText(getContext(), "Max lines/nodes!", Toast.LENGTH_SHORT).show();
						} else {
							pushToStack(State.POSITION, numElem, numLine); //undo real new line
							// The new line is four points on a vertical through the centre, 80 px
							// apart. Its first point gets a negative parent and each later point
							// the previous one, and the first three are marked as having a child.
							for (int i = 0; i < 4; i++) {
								if (i == 0) {
									elem[numElem] = new Element(newLine - 1, scrWidth / 2, scrHeight / 2 + i * 80, i!=3, numLine);
								} else {
									elem[numElem] = new Element(numElem - 1, scrWidth / 2, scrHeight / 2 + i * 80, i!=3, numLine);
								}

								numElem++;
							}
							numLine++;
							String[] lineColor = new String[]{
									"#ff0000", "#ff7f27", "#22b14c", "#a349a4", "#3f48cc",
									"#ff0000", "#ff7f27", "#22b14c", "#a349a4", "#3f48cc"};
							Paint paint0 = new Paint();
							if (paintColor[0].getColor() == Color.rgb(150, 150, 150)) {
								paint0.setColor(Color.parseColor(lineColor[numLine - 2]));
							} else {
								paint0.setColor(paintColor[numLine - 2].getColor());
							}
							paint0.setAntiAlias(true);
							paint0.setStrokeWidth(paintColor[numLine - 2].getStrokeWidth());
							paint0.setStyle(Paint.Style.STROKE);
							paint0.setStrokeCap(Paint.Cap.ROUND);
							paintColor[numLine - 1] = paint0;
							curvedLine[numLine - 1] = curvedLine[numLine - 2]; // new curved = last line
							activeLine = numLine - 1;
							selIndex = numElem - 1;
							buildBitmap();
							invalidate();
						}
					} // end sel else
				} else if ((touchX - (menu_x + menu_r * 18 + 16)) * (touchX - (menu_x + menu_r * 18 + 16)) + (touchY - (menu_y)) * (touchY - (menu_y)) < contextRadius) {
					//SHARE LineArt
					Uri picture = saveImage();
					if (picture == null) return true; // not written, nothing to share
					Intent share = new Intent(Intent.ACTION_SEND);
					share.putExtra(Intent.EXTRA_TEXT,"#LineArt https://play.google.com/store/apps/details?id=com.cytevo.lineart");
					share.putExtra(Intent.EXTRA_STREAM,picture);
					share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					share.setType("image/png");
					getContext().startActivity(share);
					return true;
				} else if ((touchX - segmentplus_x) * (touchX - segmentplus_x) + (touchY - segmentplus_y) * (touchY - segmentplus_y) < contextRadius && !fillMode) { // segment+
					increment();
					mAutoIncrement = true;
					timer = 0;
					buildBitmap();
					invalidate();
				} else if ((touchX - segmentminus_x) * (touchX - segmentminus_x) + (touchY - segmentminus_y) * (touchY - segmentminus_y) < contextRadius && !fillMode) { // segment-
					// At segment 1 a single step is taken with no repeat; at 0 nothing changes.
					if (segment == 1) {
						decrement();
					}
					else if (segment > 1) {
						mAutoDecrement = true;
						timer = 0;
						decrement();
					}
					buildBitmap();
					invalidate();
				} else {
					// Context-menu buttons are only active while an element is selected.
					if (selIndex >= 0) {
						// The centre disc has a wider hit radius of 2.25*menu_r. In drawing mode,
						// holding it shows only the active line until the finger lifts; in fill
						// mode it opens the fill colour dialog.
						if ((touchX - mc_x) * (touchX - mc_x) + (touchY - mc_y) * (touchY - mc_y) < menu_r*1.5*1.5*(menu_r*1.5*1.5) && !isPattern) {
							if (fillMode==false) {
								sel = "showLine"; //drawPattern()
								buildBitmap();
								invalidate();
							} else if (fillMode==true) {
								openDialog(fillColor,false);
							}
							return true;
						} // general line color
						else if ((touchX - end_x) * (touchX - end_x) + (touchY - end_y) * (touchY - end_y) < contextRadius && !isPattern) {
							if (fillMode == false) openDialog(paintColor[activeLine].getColor(),true); // Dialog call
							else if (fillMode == true) {
								if (sel == "pickColor") { sel = "";} else { sel = "pipet"; }
							}
							return true;
						} // pick/fill color
						else if ((touchX - curv_x) * (touchX - curv_x) + (touchY - curv_y) * (touchY - curv_y) < contextRadius && !isPattern && !fillMode) {
							pushToStack(State.CURVED_LINE, activeLine, curvedLine[activeLine] ? 1 : 0);
							curvedLine[activeLine] ^= true;
							buildBitmap();
							invalidate();
							return true;
						} // draw curvedline/beziercurve YES/NO
						else if ((touchX - mc_x) * (touchX - mc_x) + (touchY - (mc_y-menu_r*3)) * (touchY - (mc_y-menu_r*3)) < contextRadius) {
							// activate lines move mode/pattern
							if (fillMode == false) {
								pushToStack(State.POSITION, numElem, numLine); //undo real move
								sel = "moveLine";
								selIndex = -1;
							} else if (fillMode == true) {
								isSaveOk = true;
								isPattern = !isPattern;
								if (isPattern==false) {// when deactivate fill pattern
                                    bitmapBg = Bitmap.createBitmap(scrWidth, scrHeight, Bitmap.Config.ARGB_8888);
									Canvas cf = new Canvas(bitmapBg);
									cf.drawColor(background);
								}
							}
							buildBitmap();
							invalidate();
							return true;
						} // activateLine
						else if ((touchX - rule_x) * (touchX - rule_x) + (touchY - rule_y) * (touchY - rule_y) < contextRadius && !isPattern) {
							if (fillMode == false) {
								if (selIndex >= 0 && curvedLine[activeLine]) {
									if (elem[selIndex].parentid < 0) {
										pushToStack(State.CURVED, selIndex+1, curved[selIndex+1] ? 1 : 0);
										curved[selIndex+1] = !curved[selIndex+1];
									} else {
										pushToStack(State.CURVED, selIndex, curved[selIndex] ? 1 : 0);
										curved[selIndex] ^= true;
									}
								}
								buildBitmap();
								invalidate();
								return true;
							} else if (fillMode == true) {
								mirrorFill=!mirrorFill;
								return true;
							}
						} // draw curvedNode YES/NO
						else if ((touchX - add_x) * (touchX - add_x) + (touchY - add_y) * (touchY - add_y) < contextRadius && !isPattern) {
							if (fillMode == false) {
								if (numElem != elem.length) {
									pushToStack(State.POSITION, numElem, numLine); // undo create node
									elem[selIndex].node = true;
									float degree = 30;
									float tempX = elem[selIndex].x+(float)(Math.cos(degree*Math.PI/180)*90);// convert deg to radian
									float tempY = elem[selIndex].y+(float)(Math.sin(degree*Math.PI/180)*90);
									elem[numElem] = new Element(selIndex, tempX, tempY, false, elem[selIndex].line);
									selIndex = numElem;
									numElem = selIndex+1;

									buildBitmap();
									invalidate();
								} else Toast.makeText(getContext(), "Max Nodes!", Toast.LENGTH_LONG).show();
								return true;
							} else {
								return true;
							}
						} // create node/pt/line
						else if ((touchX - del_x) * (touchX - del_x) + (touchY - del_y) * (touchY - del_y) < contextRadius && !isPattern) {
							if (fillMode==false) {
								pushToStack(State.POSITION, numElem, numLine); //undo real delete node
								boolean deletable = !(elem[selIndex].parentid >=0 && elem[selIndex].node); // if not node > delete permanent
								int children=0;
								for (int j=0; j<numElem; j++) {
									if (elem[j].parentid==selIndex ) {
										children++;
									}
								}
								if (children>1 || numElem==2) deletable = false; //child>1 can't delete

								if (deletable) {

									// If the element being removed is its parent's only child, the
									// parent loses its node flag before the array is shifted.
									int tempParId2=elem[selIndex].parentid; // store for deleteNode2Parent
                                    int track = 0; // number of children of the parent
                                    for (int j=0; j<numElem; j++) {
										if (elem[j].parentid == tempParId2) {
											track++;
										}
									}
									if (track <= 1 && tempParId2>=0) elem[tempParId2].node = false; //if no more child delete node flag
                                    deleteElement(selIndex);
                                    buildBitmap();
									invalidate();
								} else Toast.makeText(getContext(), "Can't Delete!", Toast.LENGTH_LONG).show();
                                return true;
							} else if (fillMode==true) {
								sel = "colorBackground";
								openDialog(background,false);
								return true;
							}
						} // delete node/pt/line
					}
					// Node hit test in drawing mode. Each point is mapped to the screen as centre
					// + (p - centre)*zoom + shift, and the last match, the highest index, wins.
					// When zoomed in, the squared radius grows by zoom, so at zoom 4 the radius
					// doubles.
					if (sel!="moveLine" && fillMode==false) {
						selIndex = -1;
						int tempActLn = activeLine;
						float dx, dy;
						int nearest = -1; // index of nearest node
                        float tempZoom = zoom > 1 ? contextRadius*zoom : contextRadius;
						//check nearestNode
						for (int i = 0; i < numElem; i++) {
							dx = (elem[i].x-scrWidth/2);
							dy = (elem[i].y-scrHeight/2);
							if ((touchX - (scrWidth/2 + dx*zoom+shiftX)) * (touchX - (scrWidth/2 +dx*zoom+shiftX)) + (touchY - (scrHeight/2 + dy*zoom +shiftY)) * (touchY - (scrHeight/2 + dy*zoom+shiftY)) < tempZoom) {
								nearest = i; //index nearest
							}
						}

						// The snapshot is pushed before the drag; ACTION_UP drops it again if the
						// finger barely moved.
						if (nearest >= 0) {
							activeLine=elem[nearest].line;
							sel = "itemDown";
							selIndex = nearest;
							pushToStack(State.POSITION, numElem, numLine); //undo real move
							buildBitmap();
							invalidate();
							return true;
						} else {
							if (nearest<0) {
								activeLine = tempActLn;
							}
						}
					}

					// Maps the touch into fill-layer coordinates. Example: width 1080, zoom 2, z
					// 1, no pan, touchX 740 gives 540 + 200/2 = 640. The region is only checked
					// here; the fill itself runs on ACTION_UP, unless a drag or pinch cancels it
					// first.
					if (fillMode==true) {
                        sX = (int)(scrWidth/2+(touchX-scrWidth/2-shiftX)/(zoom*z)); // convert touchX to zoomed canvas coordinate
                        sY = (int)(scrHeight/2+(touchY-scrHeight/2-shiftY)/(zoom*z));
                        if (sX>=0 && sY >= 0 && sX < scrWidth && sY < scrHeight && fillInProgress != true)
                        if (checkFloodFill(bitmapTemp,new Point(sX,sY),bitmapTemp.getPixel(sX,sY),fillColor)) {
                            sel = "floodFill";
                        }
					}

					// Any other press on the canvas starts a pan.
					if (sel!="moveLine" && sel!="showLine" && sel!="pickColor" && sel!="floodFill" && !isPattern) sel = "shift";
				}
			} //end CASE DOWN
			break;
			case MotionEvent.ACTION_MOVE: {

				// The element follows the finger only once the squared move from the down point
				// reaches menu_e (17 for menu_r 51, about 4 px), and its new position inverts the
				// screen mapping used by the hit test.
				if (sel=="itemDown") {
					float dx = (touchX-prevX), dy = (touchY-prevY);
					if ((dx*dx+dy*dy)>=menu_e) {
						elem[selIndex].x=scrWidth/2+(touchX-scrWidth/2-shiftX)/zoom;
						elem[selIndex].y=scrHeight/2+(touchY-scrHeight/2-shiftY)/zoom;
					}
					buildBitmap();
					invalidate();
				}
				// drag selected line
				if (sel=="moveLine") {
					float dx = (touchX-prevX), dy = (touchY-prevY);
					for (int i=0; i<numElem; i++) {
						if (elem[i].line == activeLine) {
							elem[i].x=elem[i].x+dx;
							elem[i].y=elem[i].y+dy;
						}
					}
					prevX = touchX; prevY = touchY;
					buildBitmap();
					invalidate();
				}

				// Panning at z 1 works only when zoomed in. Steps of half a screen or more are
				// ignored, which keeps out jumps such as the one after a pinch. Example: width
				// 1080 at zoom 2 allows shiftX between -540 and 540. prevX/Y move only inside the
				// clamp branch.
				if (z == 1 && sel == "shift" && zoom > 1 && (touchX - prevX) < scrWidth / 2 && (touchX - prevX) > -scrWidth / 2 && (touchY - prevY) < scrWidth / 2 && (touchY - prevY) > -scrWidth / 2) {
					if (shiftX <= scrWidth * (zoom - 1) / 2 && shiftX >= -scrWidth * (zoom - 1) / 2) {
						shiftX = shiftX + (touchX - prevX);
						prevX = touchX;
						if (shiftX > (scrWidth * (zoom - 1)) / 2) {
							shiftX = (scrWidth * (zoom - 1)) / 2;
						}
						if (shiftX < -scrWidth * (zoom - 1) / 2) {
							shiftX = -scrWidth * (zoom - 1) / 2;
						}
					}
					if (shiftY <= scrHeight * (zoom - 1) / 2 && shiftY >= -scrHeight * (zoom - 1) / 2) {
						shiftY = shiftY + (touchY - prevY);
						prevY = touchY;
						if (shiftY > (scrHeight * (zoom - 1)) / 2) {
							shiftY = (scrHeight * (zoom - 1)) / 2;
						}
						if (shiftY < -scrHeight * (zoom - 1) / 2) {
							shiftY = -scrHeight * (zoom - 1) / 2;
						}
					}
					buildBitmap();
					invalidate();
				}

				// Same pan for the doubled canvas, with zoom*z as the effective zoom, so it starts
				// working above zoom 0.5.
				if (z == 2 && sel == "shift" && zoom > 0.5f && (touchX - prevX) < scrWidth / 2 && (touchX - prevX) > -scrWidth / 2 && (touchY - prevY) < scrWidth / 2 && (touchY - prevY) > -scrWidth / 2) {
					if (shiftX <= scrWidth * (z*zoom - 1) / 2 && shiftX >= -scrWidth * (z*zoom - 1) / 2) {
						shiftX = shiftX + (touchX - prevX);
						prevX = touchX;
						if (shiftX > (scrWidth * (z*zoom - 1)) / 2) {
							shiftX = (scrWidth * (zoom*z - 1)) / 2;
						}
						if (shiftX < -scrWidth * (z*zoom - 1) / 2) {
							shiftX = -scrWidth * (zoom*z - 1) / 2;
						}
					}
					if (shiftY <= scrHeight * (z*zoom - 1) / 2 && shiftY >= -scrHeight * (z*zoom - 1) / 2) {
						shiftY = shiftY + (touchY - prevY);
						prevY = touchY;
						if (shiftY > (scrHeight * (z*zoom - 1)) / 2) {
							shiftY = (scrHeight * (zoom*z - 1)) / 2;
						}
						if (shiftY < -scrHeight * (z*zoom - 1) / 2) {
							shiftY = -scrHeight * (zoom*z - 1) / 2;
						}
					}
					buildBitmap();
					invalidate();
				}

				if (sel=="pickColor") {
					invalidate();
				}

				// A pending fill turns into a pan once the squared drag reaches menu_r (about 7 px
				// for 51).
				if (sel == "floodFill") { // switch sel to shift if screen drag
					float dx = (touchX-prevX), dy = (touchY-prevY);
					if ((dx*dx+dy*dy)>=menu_r) {
						sel = "shift";
						fillInProgress=false;
					}
				}

				// The knob's distance from the track's right end, clamped to the track length
				// 6*menu_r+6.
				if (sel == "zoomPatternX") {
					zoomPatternX = (int) (menu_x + menu_r * 9 + 7 - touchX);
					if (zoomPatternX < 0) zoomPatternX=0;
					else if (zoomPatternX > menu_r*6+6) zoomPatternX = (int) (menu_r*6+6);
					buildBitmap();
					invalidate();
				}


				// Each MOVE posts an updater until one of them sees timer pass 10; that one keeps
				// repeating every REP_DELAY ms until UP clears the flags.
				if (mAutoDecrement||mAutoIncrement) {
					if (timer <= 11) repeatUpdateHandler.post(new RptUpdater());
					buildBitmap();
					invalidate();
				}

				break;
			} //end case MOVE
			case MotionEvent.ACTION_UP: {
				// A press on a node that hardly moved drops the snapshot taken on ACTION_DOWN.
				if (sel=="itemDown") {
					float dx = (touchX-prevX), dy = (touchY-prevY);
					if ((dx*dx+dy*dy)<menu_e) {
						undoStack.pop(); //cause stored but not changed
					}
				}
				if (sel=="shift") {
					sel="";
					buildBitmap();
				}

				if (sel == "showLine") {
					sel="";
					buildBitmap();
				}

				// Picked colour priority: an opaque line pixel under the finger, then the fill
				// pixel at the mapped fill coordinates, then the background pixel.
				if (sel=="pickColor") {
                    sel="";

					int tX = (int)(scrWidth/2+(touchX-scrWidth/2-shiftX)/(zoom*z)); // valid coordinate on origin size
					int tY = (int)(scrHeight/2+(touchY-scrHeight/2-shiftY)/(zoom*z));

					fillColor  = bitmap3.getPixel(tX,tY)!=0? bitmap3.getPixel(tX,tY):Color.TRANSPARENT;
                    fillColor = bitmap2.getPixel((int)touchX,(int)touchY)!=0 && Color.alpha(bitmap2.getPixel((int)touchX,(int)touchY))==0xff ? bitmap2.getPixel((int)touchX,(int)touchY):fillColor;
                    fillColor = fillColor!=0?fillColor:bitmapBg.getPixel((int)touchX,(int)touchY);
				}

				// The touch point is set 70 px right of and below the dropper button, so the
				// preview circle drawn 70 px up-left lands on the button, and drawContextMenu
				// draws it transparent at that exact spot.
				if (sel == "pipet") {
					sel = "pickColor";
					touchX=pickX+70;touchY=pickY+70;//avoid menu
				}

				// The fill layer is copied to the fill undo stack before the fill changes it.
				if (sel=="floodFill") {
					pushToFillStack();
					floodFill(bitmapTemp,new Point(sX,sY),bitmapTemp.getPixel(sX, sY), fillColor);
				}

				// Modes that must outlive the gesture survive ACTION_UP: move mode, the eye
				// dropper and the pending background dialog.
				if (sel != "moveLine" && sel!="pipet" && sel!="pickColor" && sel!="colorBackground") sel = "";

				// Lifting the finger stops the segment auto-repeat, and the next press starts the
				// delay count again.
				mAutoDecrement=false;mAutoIncrement=false;
				timer=0;
				invalidate();
				break;
			} //end case UP
		}
		return true;
	}

	/**
	 * Clears the fill layer and its undo history, leaving the lines untouched.
	 */
	public void erasePainting() {
		undoFillStack.clear(); eraseFillSum=0;
		bitmap3 = Bitmap.createBitmap(scrWidth, scrHeight, Bitmap.Config.ARGB_8888);
		buildBitmap();
		invalidate();
	}

	/**
	 * Replaces all line state with one gray four-point line and clears line undo history. New
	 * arrays are allocated, so any saved references to the old arrays keep the old data.
	 */
	public void eraseDrawing() {
		elem = new Element[40];
		curved = new boolean[40];
		paintColor = new Paint[10];
		paintColor[0] = new Paint();
		curvedLine = new boolean[10];

		undoStack.clear();
		eraseSum=0;
		newLine = -1;
		numElem = 0;
		numLine = 1;
		for (int i = 0; i < 4; i++) {
			elem[numElem] = new Element(i == 0 ? (newLine) : numElem - 1, scrWidth / 2, scrHeight / 2 + i * 80, i != 3, 0);
			numElem++;
		}
		paintColor[0].setAntiAlias(true);
		paintColor[0].setStyle(Paint.Style.STROKE);
		paintColor[0].setStrokeCap(Paint.Cap.ROUND);
		paintColor[0].setColor(Color.rgb(150,150,150));
		paintColor[0].setStrokeWidth(4+(2*z)*(z-1));

		selIndex=-1;
		activeLine=0;
		buildBitmap();
		invalidate();
	}

	/**
	 * Deep-copies the first numElem elements because drags change them in place; later slots stay
	 * null. curved, curvedLine and the paints are not captured, so a POSITION undo restores only
	 * geometry and counts. At 30 entries the oldest is dropped.
	 */
	public void pushToStack(State state, int i1, int i2) {
		isSaveOk=true;
		eraseSum++;
		if (undoStack.size() == MAX_STACK_SIZE) undoStack.remove(0);
		Element[] tElem = new Element[40];
		for (int i = 0; i < numElem; i++) {
			tElem[i] = new Element();
			tElem[i].parentid = elem[i].parentid;
			tElem[i].x = elem[i].x;
			tElem[i].y = elem[i].y;
			tElem[i].node = elem[i].node;
			tElem[i].line = elem[i].line;
		}
		undoStack.push(new Pair<>(new Pair<>(state, tElem), new Pair<>(i1, i2)));
	}

	/**
	 * The newest copy is pushed; at 5 copies the oldest is dropped first.
	 */
	public void pushToFillStack() {
		isSaveOk=true;
		eraseFillSum++;
		if (undoFillStack.size() == MAX_STACK_SIZE/6) undoFillStack.remove(0); // keep at most 5 bitmaps
		Bitmap tFillBit = Bitmap.createBitmap(scrWidth, scrHeight, Bitmap.Config.ARGB_8888);
		Canvas tFillCan = new Canvas(tFillBit);
		tFillCan.drawBitmap(bitmap3,0,0,null);
		undoFillStack.push(tFillBit);
	}

	/**
	 * Pops one entry and restores the value it recorded, or the whole element array for POSITION.
	 * Selection is cleared, which hides the context menu. Returns false when there is nothing to
	 * undo.
	 */
	public boolean undo() {
		if (!undoStack.empty()) {
			selIndex=-1; activeLine=0;
			eraseSum--;
			Pair<Pair<State, Element[]>, Pair<Integer, Integer>> stacktop = undoStack.pop();
			if (stacktop.first.first == State.POSITION) {
				elem = stacktop.first.second;
				numElem = stacktop.second.first;
				numLine = stacktop.second.second;
			} else if (stacktop.first.first == State.COLOR) {
				paintColor[stacktop.second.first].setColor(stacktop.second.second);
			} else if (stacktop.first.first == State.STROKE) {
				paintColor[stacktop.second.first].setStrokeWidth(stacktop.second.second);
			} else if (stacktop.first.first == State.SEGMENT) {
				segment = stacktop.second.first;
			} else if (stacktop.first.first == State.CURVED) {
				curved[stacktop.second.first] = stacktop.second.second==1;
			} else if (stacktop.first.first == State.CURVED_LINE) {
				curvedLine[stacktop.second.first] = stacktop.second.second==1;
			}
			buildBitmap();
			invalidate();
			return true;
		}
		else return false;
	}

	/**
	 * Redraws the popped copy into a new bitmap3, so the stack entry is no longer referenced by
	 * the live layer.
	 */
	public boolean undoFill() {
		if (!undoFillStack.empty()) {
			eraseFillSum--;
			bitmap3 = Bitmap.createBitmap(scrWidth, scrHeight, Bitmap.Config.ARGB_8888);
			Canvas tFillCan = new Canvas(bitmap3);
			tFillCan.drawBitmap(undoFillStack.pop(), 0, 0, null);
			buildBitmap();
			invalidate();
			return true;
		}
		else return false;
	}

	/**
	 * With mirroring off, segments 0 and 1 both draw a single unflipped copy, so stepping down
	 * from 2 skips 1. One SEGMENT entry with the old value is pushed per step.
	 */
	public void decrement() {
		if (segment>0) {
			pushToStack(State.SEGMENT, segment, 0);

			if (sharedPrefs.getBoolean("mirror", true)==false && segment==2) {
				segment = segment-1;
			}

			segment = segment-1;
		}
	}

    /**
     * Capped at 36; with mirroring off, stepping up from 0 goes straight to 2 for the same reason
     * as in decrement.
     */
    public void increment() {
		if (segment<36) {
			pushToStack(State.SEGMENT, segment, 0);

			if (sharedPrefs.getBoolean("mirror",true)==false && segment==0) {
				segment = segment+1;
			}

            segment = segment+1;
        }
    }

	/**
	 * Cubic Bézier whose first control point is the start and whose second sits off the midpoint,
	 * at 42/90 of the segment length, perpendicular to the segment (angle minus 90°). Example:
	 * (0,0)→(90,0) has its midpoint at (45,0) and control (45,-42), so it bulges toward smaller y.
	 * Swapping the endpoints moves the bulge to the other side.
	 */
	public void drawCurvedLine(Canvas c, float x1, float y1, float x2, float y2, Paint paint) {
		Path p = new Path();
		float mX = x1+(x2-x1)/2; //set mX at mid pt X
		float mY = y1+(y2-y1)/2;
		p.moveTo(x1,y1);
		float curveX = (float) (mX+Math.sqrt((x2-x1)*(x2-x1)+(y2-y1)*(y2-y1))*42.0/90.0
						*Math.cos(Math.toRadians(Math.atan2(mY-y1,mX-x1)*57.29577951308232-90)));
		float curveY = (float) (mY+Math.sqrt((x2-x1)*(x2-x1)+(y2-y1)*(y2-y1))*42.0/90.0
						*Math.sin(Math.toRadians(Math.atan2(mY-y1,mX-x1)*57.29577951308232-90))); //90 degree offset

		p.cubicTo(x1,y1,curveX,curveY,x2,y2);
		c.drawPath(p,paint);
	}

	/**
	 * Always writes the same temp file, overwritten on each share. It returns its content URI, or
	 * null if writing fails.
	 */
	private Uri saveImage() { //gen imageToURI for share via ACTION_SEND to other apps
		// Builds the same composite as the save button, without the thumbnail. The file is exposed
		// through FileProvider with the application id plus ".fileprovider" as authority.
		Uri mPath=null;
		try {
			File dirLineArt = new File(context.getExternalFilesDir(null) + "/LineArt/");
			dirLineArt.mkdirs();
			FileOutputStream fos = new FileOutputStream(context.getExternalFilesDir(null) + "/LineArt/lineart_" + "temp" + ".png");
			Bitmap b = Bitmap.createBitmap(scrWidth, scrHeight, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			if (fillMode) {
				c.drawBitmap(bitmapBg, 0, 0, null);
			}
			if (fillMode && bitmap4 != null) {
				c.drawBitmap(bitmap4, 0, 0, null); //fill layer
			}
			c.drawBitmap(bitmap2, 0, 0, null);
			b.compress(Bitmap.CompressFormat.PNG, 100, fos);

			fos.flush();
			fos.close();

			mPath = FileProvider.getUriForFile(context, BuildConfig.APPLICATION_ID + ".fileprovider", new File(context.getExternalFilesDir(null)+ "/LineArt/lineart_" + "temp" + ".png"));

		} catch (Exception e) {
			e.printStackTrace();
		}
		return mPath;
	}

	/**
	 * Each run adds one to timer. After more than 10 runs, a run that still sees a held flag steps
	 * the segment and schedules the next run after REP_DELAY ms. The chain stops once ACTION_UP
	 * clears the flags or the segment reaches 0.
	 */
	class RptUpdater implements Runnable {
		public void run() {
			if (segment>0) {
				if (timer > 10) {
					if (mAutoIncrement) {
						increment();
						repeatUpdateHandler.postDelayed(new RptUpdater(), REP_DELAY);
					} else if (mAutoDecrement) {
						decrement();
						repeatUpdateHandler.postDelayed(new RptUpdater(), REP_DELAY);
					}
				}
			}
			timer++;
		}
	}


	/**
	 * Pinch zoom multiplies zoom by the gesture factor and clamps it between the starting zoom (1,
	 * or 0.5 for the doubled canvas) and 5. The pan is then re-clamped to the smaller bounds:
	 * going from zoom 2 to 1.5 at width 1080 narrows shiftX from ±540 to ±270. A pinch cancels any
	 * pending fill and does nothing in pattern mode.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (sel=="floodFill") {
				fillInProgress=false;
				sel ="";}

			if (!isPattern) {
				zoom *= detector.getScaleFactor();
				float minZoom = z==1? 1:.5f;
				zoom = Math.max(minZoom, Math.min(zoom, 5.0f));
				if (z == 1) {
					if (zoom >= 1) {
						if (shiftX > (scrWidth * (zoom - 1)) / 2) {
							shiftX = (scrWidth * (zoom - 1)) / 2;
						}
						if (shiftX < -(scrWidth * (zoom - 1)) / 2)
							shiftX = -(scrWidth * (zoom - 1)) / 2;
						if (shiftY > (scrHeight * (zoom - 1)) / 2) {
							shiftY = (scrHeight * (zoom - 1)) / 2;
						}
						if (shiftY < -(scrHeight * (zoom - 1)) / 2)
							shiftY = -(scrHeight * (zoom - 1)) / 2;
					} else if (zoom < 1) {
						shiftY = 0;
						shiftX = 0;
					}
				} else if (z == 2) {
					if (zoom >= .5f) {
						if (shiftX > (scrWidth * (zoom * z - 1)) / 2) {
							shiftX = (scrWidth * (zoom * z - 1)) / 2;
						}
						if (shiftX < -(scrWidth * (zoom * z - 1)) / 2)
							shiftX = -(scrWidth * (zoom * z - 1)) / 2;
						if (shiftY > (scrHeight * (zoom * z - 1)) / 2) {
							shiftY = (scrHeight * (zoom * z - 1)) / 2;
						}
						if (shiftY < -(scrHeight * (zoom * z - 1)) / 2)
							shiftY = -(scrHeight * (zoom * z - 1)) / 2;
					} else if (zoom < .5f) {
						shiftY = 0;
						shiftX = 0;
					}
				}

				buildBitmap();
				invalidate();
			}
			return true;
		}
	}

	/**
	 * One point of a line. parentid is the index of the point it connects to, negative for a
	 * line's first point. line indexes paintColor and curvedLine. node is set while the point has
	 * a child.
	 */
	public class Element {
		int parentid,line;
		float x,y;
		boolean node;
		Element() {}
		Element(int i, float x, float y, boolean node, int line) {
			this.parentid = i;
			this.x = x;
			this.y = y;
			this.node = node;
			this.line = line;
		}
	}

	/**
	 * Scanline flood fill from the seed: each queued point is widened west and east while pixels
	 * equal targetColor, queueing matching pixels above and below. The work copy marks visited
	 * pixels, and newFillArt receives only the new region. That region is then stamped into
	 * bitmap3, together with rotated and, if enabled, mirrored copies when mirrorFill is on.
	 */
	private void floodFill(Bitmap image, Point node, int targetColor, int replacementColor) {
		fillInProgress=true;
        Bitmap newFill = Bitmap.createBitmap(scrWidth,scrHeight,Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(newFill);
        c.drawBitmap(image,0,0,null);
        Bitmap newFillArt = Bitmap.createBitmap(scrWidth,scrHeight,Bitmap.Config.ARGB_8888);
        Queue<Point> queue = new LinkedList<Point>();
        queue.add(node);
        while (queue.size() > 0) {
            Point n = queue.poll();
            //skip if already filled
            if (newFill.getPixel(n.x, n.y) != targetColor) continue;
            else {
                // w is the polled point itself, so the westward walk moves it; e starts one pixel
                // to its right.
                Point w = n, e = new Point(n.x + 1, n.y);
                while ((w.x >= 0) && (newFill.getPixel(w.x, w.y) == targetColor)) {
                    newFill.setPixel(w.x, w.y, replacementColor);
                    newFillArt.setPixel(w.x, w.y, replacementColor);
                    if ((w.y > 0) && (newFill.getPixel(w.x, w.y - 1) == targetColor))
                        queue.add(new Point(w.x, w.y - 1));
                    if ((w.y < newFill.getHeight() - 1) && (newFill.getPixel(w.x, w.y + 1) == targetColor))
                        queue.add(new Point(w.x, w.y + 1));
                    w.x--;
                }
                while ((e.x <= newFill.getWidth() - 1) && (newFill.getPixel(e.x, e.y) == targetColor)) {
                    newFill.setPixel(e.x, e.y, replacementColor);
                    newFillArt.setPixel(e.x, e.y, replacementColor);
                    if ((e.y > 0) && (newFill.getPixel(e.x, e.y - 1) == targetColor))
                        queue.add(new Point(e.x, e.y - 1));
                    if ((e.y < newFill.getHeight() - 1) && (newFill.getPixel(e.x, e.y + 1) == targetColor))
                        queue.add(new Point(e.x, e.y + 1));
                    e.x++;
                }
            }
        }

        Canvas cl = new Canvas(bitmap3);
        cl.drawBitmap(newFillArt, 0,0,null);
        // Rotated copies about the fill-layer centre reproduce the fill in every symmetric cell.
        if (mirrorFill) {
            cl.save();
            for (int i = 1; i < segment; ++i) {
                cl.rotate(360f/segment, scrWidth / 2, scrHeight / 2); //360deg/segment
                cl.drawBitmap(newFillArt, 0,0,null);
            }
            cl.restore();
        }
        if (sharedPrefs.getBoolean("mirror",true)==true && mirrorFill) {

            cl.scale(-1,1,scrWidth/2, scrHeight/2);
            cl.save();
            for (int i=0; i<segment;++i) {
                cl.rotate(360f/segment, scrWidth/2, scrHeight/2);
                cl.drawBitmap(newFillArt, 0,0,null);
            }
            cl.restore();

        }
        fillInProgress=false;
        buildBitmap();
        invalidate();
	}

	/**
	 * Dry run of the same scan on a copy, used to reject open regions. It counts filled pixels on
	 * the border and fails once there are more than scrWidth*z of them (1080 at width 1080, z 1),
	 * or as soon as a pinch starts or a move clears fillInProgress. Success leaves fillInProgress
	 * set for floodFill to clear.
	 */
	private boolean checkFloodFill(Bitmap image, Point startnode, int targetColor, int replacementColor) {
		fillInProgress = true;
		Bitmap checkFill = Bitmap.createBitmap(scrWidth, scrHeight, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(checkFill);
		c.drawBitmap(image, 0, 0, null);
		Queue<Point> queue = new LinkedList<Point>();
		queue.add(startnode);
		int matchPixel = 0; // count of filled pixels on the bitmap edge

		while (queue.size() > 0) {
			Point n = queue.poll();
			if (checkFill.getPixel(n.x, n.y) != targetColor) continue;
			else {
				Point w = n, e = new Point(n.x + 1, n.y);
				while ((w.x >= 0) && (checkFill.getPixel(w.x, w.y) == targetColor)) {
					// The westward walk counts the left, top and bottom edges; the eastward walk
					// counts the right, top and bottom edges.
					if ((w.x==0) || (w.y==0) || (w.y==checkFill.getHeight()-1)) // avoid leak
						if (++matchPixel>scrWidth*z || mScaleDetector.isInProgress()) { fillInProgress = false; return false; }
					if (!fillInProgress) return false;
					checkFill.setPixel(w.x, w.y, replacementColor);
					if (w.y>0
							&& checkFill.getPixel(w.x, w.y-1)==targetColor) queue.add(new Point(w.x,w.y-1));
					if (w.y < checkFill.getHeight()-1 && checkFill.getPixel(w.x, w.y+1)==targetColor) queue.add(new Point(w.x,w.y+1));
					w.x--;
				}
				while ((e.x <= checkFill.getWidth() - 1) && (checkFill.getPixel(e.x, e.y) == targetColor)) {
					if ((e.x==checkFill.getWidth()-1) || (e.y==0) || (e.y==checkFill.getHeight()-1))
						if (++matchPixel>scrWidth*z || mScaleDetector.isInProgress()) { fillInProgress = false; return false; }
					if (!fillInProgress) return false;
					checkFill.setPixel(e.x, e.y, replacementColor);
					if (e.y>0
							&& checkFill.getPixel(e.x, e.y-1)==targetColor) queue.add(new Point(e.x,e.y-1));
					if (e.y < checkFill.getHeight()-1 && checkFill.getPixel(e.x, e.y+1)==targetColor) queue.add(new Point(e.x,e.y+1));
					e.x++;
				}
			}
		}
		// Also rejected: a fill while the eye dropper is active, a seed that already has the fill
		// colour when mirroring is off, a touch in the bottom menu band 3*menu_r high, and pattern
		// mode.
		if ((sel=="pickColor" || (bitmap3.getPixel(sX,sY)==fillColor && !mirrorFill)) || touchY>scrHeight-menu_r*3 || isPattern ) {
			fillInProgress = false;
			return false;
		}
		return true;
	}

	/**
	 * The doubled canvas stores line widths 4 larger, so that amount is subtracted for the dialog
	 * and added back on OK; the user sees the z=1 scale. A colour change pushes the old colour for
	 * undo, but a width change alone pushes nothing.
	 */
	void openDialog(int color,boolean isLine) {
		int strokeWidth;
		if (z == 2) {
			strokeWidth = (int) paintColor[activeLine].getStrokeWidth()-(2*z)*(z-1);
		} else strokeWidth = (int) paintColor[activeLine].getStrokeWidth();

		AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(), color,isLine,false,strokeWidth, new AmbilWarnaDialog.OnAmbilWarnaListener() {
			@Override
			public void onOk(AmbilWarnaDialog dialog, int newColor, int strokeWidth) {
				if (isLine) {
					if (color != newColor)
						pushToStack(State.COLOR, activeLine,paintColor[activeLine].getColor()); //undo line colored
					paintColor[activeLine].setColor(newColor);
					paintColor[activeLine].setStrokeWidth(strokeWidth+(2*z)*(z-1));
				} else {
					// The same dialog sets the background when the delete button opened it, and
					// the fill colour otherwise.
					if (sel=="colorBackground") {
						isSaveOk=true;
						background = newColor;
						Canvas cb = new Canvas(bitmapBg);
						cb.drawColor(background);
					} else fillColor = newColor;
				}
                sel ="";
				buildBitmap();
				invalidate();
			}

			@Override
			public void onCancel(AmbilWarnaDialog dialog) {
			}
		});
		dialog.show();
	}

	/**
	 * Serialises the given fill bitmap as Base64 PNG, the first numElem elements with their curve
	 * flags, each non-null paint with its colour, width and curve flag, and the view settings.
	 * Returns null if building the JSON fails.
	 */
	public String toJSon(String name, Bitmap bmp, Element[] elements, boolean[] curvedElem, Paint[] paints, boolean[] curvedLines, boolean mirror, int bg) {
		try {
			JSONObject data = new JSONObject();
			data.put("name", name);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] bytes = baos.toByteArray();
			data.put("bitmap", Base64.encodeToString(bytes, Base64.DEFAULT));
			JSONArray elemArray = new JSONArray();
			for (int i = 0; i < numElem; i++) {
				JSONObject e = new JSONObject();
				e.put("parentid", elements[i].parentid);
				e.put("x", elements[i].x);
				e.put("y", elements[i].y);
				e.put("node", elements[i].node);
				e.put("line", elements[i].line);
				e.put("curved", curvedElem[i]);
				elemArray.put(e);
			}
			data.put("elem", elemArray);
			JSONArray lineArray = new JSONArray();
			for (int i = 0; i < 10; i++) {
				if (paints[i] != null) {
					JSONObject l = new JSONObject();
					l.put("color", paints[i].getColor());
					l.put("stroke", paints[i].getStrokeWidth());
					l.put("isCurved", curvedLines[i]);
					lineArray.put(l);
				}
			}
			data.put("line", lineArray);
			data.put("mirror", mirror);
			data.put("segment", segment);
			data.put("background", bg);
			data.put("z", z);
			data.put("isPattern", isPattern);
			data.put("patternNum", patternNum);
			data.put("zoomPatternX", zoomPatternX);
			return data.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Restores a state written by toJSon. Zoom, pan and line undo history are reset, and all 40
	 * slots get Element objects, with numElem set to the number of stored entries. The fill PNG is
	 * decoded into a fresh bitmap3. Mirror and canvas size are written back to preferences so
	 * later redraws read them. bitmapBg must already exist, so init has to run first.
	 */
	public void fromJSon(String json) {
		try {
			undoStack.clear();
			zoom = 1;
			shiftY = 0;
			shiftX = 0;
			numElem = 0;
			numLine = 0;
			selIndex = 0;
			activeLine = 0;
			elem = new Element[40];
			curved = new boolean[40];
			paintColor = new Paint[10];
			curvedLine = new boolean[10];
			bitmap3 = Bitmap.createBitmap(scrWidth, scrHeight, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bitmap3);
			JSONObject data = new JSONObject(json);
			byte[] bytes = Base64.decode(data.getString("bitmap").getBytes(), Base64.DEFAULT);
			c.drawBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length), 0, 0, null);
			JSONArray elemArray = data.getJSONArray("elem");
			for (int i = 0; i < 40; i++) {
				elem[i] = new Element();
				if (i < elemArray.length()) {
					JSONObject e = elemArray.getJSONObject(i);
					elem[i].parentid = e.getInt("parentid");
					elem[i].x = e.getInt("x");
					elem[i].y = e.getInt("y");
					elem[i].node = e.getBoolean("node");
					elem[i].line = e.getInt("line");
					curved[i] = e.getBoolean("curved");
					numElem++;
				}
			}
			JSONArray lineArray = data.getJSONArray("line");
			for (int i = 0; i < lineArray.length(); i++) {
				JSONObject l = lineArray.getJSONObject(i);
				paintColor[i] = new Paint();
				paintColor[i].setAntiAlias(true);
				paintColor[i].setStyle(Paint.Style.STROKE);
				paintColor[i].setStrokeCap(Paint.Cap.ROUND);
				paintColor[i].setColor(l.getInt("color"));
				paintColor[i].setStrokeWidth(l.getInt("stroke"));
				curvedLine[i] = l.getBoolean("isCurved");
				numLine++;
			}
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putBoolean("mirror", data.getBoolean("mirror"));
			editor.apply();
			segment = data.getInt("segment");
			background = data.getInt("background");
			new Canvas(bitmapBg).drawColor(background);
			z = data.getInt("z");
			editor.putBoolean("double_canvas_size", z == 2);
			editor.apply();
			zoom = z == 2 ? .5f : 1;
			// If the saved state had no pattern, the current isPattern, patternNum and
			// zoomPatternX are kept.
			if (data.getBoolean("isPattern")) {
				isPattern = data.getBoolean("isPattern");
				patternNum = data.getInt("patternNum");
				zoomPatternX = data.getInt("zoomPatternX");
			}
			buildBitmap();
			invalidate();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the layers, the default geometry and the first line, and lays out the buttons from
	 * the screen width. Example: width 1080 gives menu_r 51 (integer division) and menu_e 17.
	 * initApp draws before the button positions are set, which buildBitmap does not read outside
	 * pattern mode.
	 */
	public void init() {
		bitmapBg = Bitmap.createBitmap(scrWidth, scrHeight, Bitmap.Config.ARGB_8888);
		Canvas cf = new Canvas(bitmapBg);
		cf.drawColor(background);
		bitmap3 = Bitmap.createBitmap(scrWidth, scrHeight, Bitmap.Config.ARGB_8888); //set transparent for draw anything on onTop.
		bitmap4 =  Bitmap.createBitmap(scrWidth*z, scrHeight*z, Bitmap.Config.ARGB_8888); //zoomed fill layer

		bitmapTemp = Bitmap.createBitmap(scrWidth, scrHeight, Bitmap.Config.ARGB_8888);
		segment = 5;
		menu_r=scrWidth/21;menu_e=menu_r/3; //context menu adjust
		paint.setTextSize(2*menu_r/3); //info texts adjust
		//load default state canvas
		shiftX = 0;
		shiftY = 0;

		elem = new Element[40];
		elem[0] = new Element();
		curved= new boolean[40];
		curvedLine= new boolean[10];

		curved[0] = false;
		curvedLine[0] = false;

		initApp();

		// The bottom row starts 1.5 radii from the left edge and 2.5 radii above the bottom; the
		// segment buttons sit 4 and 7 radii above it.
		menu_x = (float) (menu_r*1.5);
		menu_y = (float) (scrHeight-menu_r*2.5);
		save_x = dep_x = menu_x+menu_r*3;
		save_y = menu_y;
		info_x = scrWidth-menu_r*4;
		info_y = (float) (scrHeight-menu_r*1.5);
		segmentminus_x = (float) (menu_r*1.5);
		segmentminus_y = save_y-menu_r*4;
		segmentplus_x = (float) (menu_r*1.5);
		segmentplus_y = segmentminus_y-menu_r*3;
		dnp_x = scrWidth-menu_r/2;
		dnp_y = (float) (scrHeight-menu_r*1.2);
		// The slider starts at its midpoint, which gives a tile scale of 1.
		zoomPatternX = (int)((6*menu_r+6)/2);
		invalidate();

	}

	/**
	 * Appends a vertical four-point line at the centre starting at numElem, which is 0 on a new
	 * view.
	 */
	void initApp() {
		for (int i = 0; i < 4; i++) {
			elem[numElem] = new Element(i == 0 ? -1 : numElem-1, scrWidth/2, scrHeight/2+i*80, i!=3, 0);
			numElem++;
		}
		dep_x = save_x;
		buildBitmap();
		invalidate();
	}

	/**
	 * Draws the segment from i to its parent on the line layer, with the pan added. In drawing
	 * mode the first copy also draws the node circle and, for the selection, a halo on the
	 * overlay. The recursion only visits children stored after i. Uses the shared line field for
	 * paint and curve mode.
	 */
	void makeRule(Canvas c, Canvas c2, int i, boolean isFirst) {
		if (elem[i].parentid>=0) {
			if (!curvedLine[line]) c2.drawLine(elem[i].x+shiftX, elem[i].y+shiftY, elem[elem[i].parentid].x+shiftX, elem[elem[i].parentid].y+shiftY, paintColor[line]);
			else if (!curved[i]) drawCurvedLine(c2, elem[i].x+shiftX, elem[i].y+shiftY, elem[elem[i].parentid].x+shiftX, elem[elem[i].parentid].y+shiftY, paintColor[line]); //for AddNode normal bezier
			else {
                drawCurvedLine(c2, elem[elem[i].parentid].x+shiftX, elem[elem[i].parentid].y+shiftY, elem[i].x+shiftX, elem[i].y+shiftY, paintColor[line]);
			}
		}
		if (!fillMode) {
			int count;
			float tSw = paintElemSelection.getStrokeWidth();
			// Circles and halo grow with the line width; a 4 px line adds 1.
			float f = paintColor[line].getStrokeWidth()-3;
			paintElemSelection.setStrokeWidth(tSw+f);
			if (isFirst) c.drawCircle(elem[i].x+shiftX,elem[i].y+shiftY,menu_e+f,paintEdit); //edit mode on canvas
			if (i == selIndex && isFirst) { //selection
				// A root has no segment of its own, so its halo follows the segment to its first
				// child on the same line, or to the next slot if none is found.
				if (elem[i].parentid < 0) {
					count = i+1; // first child on the same line, next element if none
					for (int k = 0; k< numElem; k++) {
						if (elem[k].parentid == i && elem[k].line == elem[i].line) { count = k; break; }
					}

					// find elem.parentid==i draw line to that ele.id
					if (!curvedLine[line]) c.drawLine(elem[i].x+shiftX, elem[i].y+shiftY, elem[count].x+shiftX, elem[count].y+shiftY, paintElemSelection);
					else if (!curved[count]) drawCurvedLine(c, elem[count].x+shiftX, elem[count].y+shiftY, elem[i].x+shiftX, elem[i].y+shiftY, paintElemSelection);
					else drawCurvedLine(c, elem[i].x+shiftX, elem[i].y+shiftY, elem[count].x+shiftX, elem[count].y+shiftY, paintElemSelection);
				} else {
					if (!curvedLine[line]) c.drawLine(elem[i].x+shiftX, elem[i].y+shiftY, elem[elem[i].parentid].x+shiftX, elem[elem[i].parentid].y+shiftY, paintElemSelection);
					else if (!curved[i]) drawCurvedLine(c, elem[i].x+shiftX, elem[i].y+shiftY, elem[elem[i].parentid].x+shiftX, elem[elem[i].parentid].y+shiftY, paintElemSelection); //for AddNode normal bezier
					else drawCurvedLine(c, elem[elem[i].parentid].x+shiftX, elem[elem[i].parentid].y+shiftY, elem[i].x+shiftX, elem[i].y+shiftY, paintElemSelection);
				}
				c.drawCircle(elem[i].x+shiftX,elem[i].y+shiftY,menu_e+5+f,paintElemSelection);
			}
			paintElemSelection.setStrokeWidth(tSw);
		}

		for (int j = i + 1; j < numElem; j++) {
			if (elem[j].parentid == i) {
				makeRule(c, c2, j, isFirst);
			}
		}
	}

	/**
	 * Draws segment radial guides from the panned centre, rotating before each one, only when
	 * segment is above 1.
	 */
	public void drawSegment(Canvas c) {
		c.save();
        for (int i=0;i<segment;i++) {
            if (segment>1) {
                c.rotate(360f/segment, scrWidth / 2+shiftX, scrHeight / 2+shiftY);
                c.drawLine(scrWidth / 2+shiftX, scrHeight / 2+shiftY, scrWidth / 2+shiftX, (scrHeight + shiftY)*z, paintEdit);
            }
        }
		c.restore();
	}

	/**
	 * Places the context buttons 3*menu_r around a centre 4 radii from the right edge and 8 from
	 * the bottom: add at -45°, delete at 45°, colour at 225° (up-left), curve at -225°
	 * (down-left), the curve-direction button to the left and the move/pattern button above. The
	 * positions are stored for the next hit test, and fill and pattern modes change the icons.
	 */
	void drawContextMenu(Canvas c) {
		float conRadius = menu_r * 1.5f;
		float hLineAdd = menu_r*2;

		double arc1 = 0.7853981633974483; //45deg in radian
		float c0 = (float) Math.cos(arc1);
		float s0 = (float) Math.sin(arc1);

		mc_x = scrWidth-menu_r*4;
		mc_y = scrHeight-menu_r*8;

		double arc2 = -0.7853981633974483; //-45deg
		float c1 = (float) Math.cos(arc2);
		float s1 = (float) Math.sin(arc2);
		float add_r = menu_r*c1*3;
		float add_s = menu_r*s1*3;
		add_x = mc_x+add_r; //add node
		add_y = mc_y+add_s;

		double arc3 = 0.7853981633974483;
		float c2 = (float) Math.cos(arc3);
		float s2 = (float) Math.sin(arc3);
		float del_r = menu_r*c2*3;
		float del_s = menu_r*s2*3;
		del_x = mc_x+del_r; //delete node
		del_y = mc_y+del_s;

		double arc4 = 3.9269908169872414;
		float c3 = (float) Math.cos(arc4);
		float s3 = (float) Math.sin(arc4);
		float end_r = menu_r * c3 * 3;
		float end_s = menu_r * s3 * 3;

		if (fillMode) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(fillColor);
		}
		if (isPattern) {paint.setColor(Color.TRANSPARENT);}

		// The centre disc shows the fill colour in fill mode and is hidden in pattern mode, where
		// only the pattern button stays visible.
		c.drawCircle(mc_x,mc_y,conRadius,paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.BLACK);
		if (isPattern) paint.setColor(Color.TRANSPARENT);
		c.drawCircle(mc_x, mc_y, conRadius, paint);
		c.drawLine(mc_x+conRadius*c3, mc_y+conRadius*s3, mc_x +hLineAdd*c3, mc_y +hLineAdd*s3, paint);
		double arc5 = -3.9269908169872414;
		float c4 = (float) Math.cos(arc5);
		float s4 = (float) Math.sin(arc5);

		if (!fillMode) {
			c.drawLine(mc_x + conRadius * c4, mc_y + conRadius * s4, mc_x + hLineAdd * c4, mc_y + hLineAdd * s4, paint);
		}

		curv_x = mc_x+menu_r*c4*3; //curved/bezier choice
		curv_y = mc_y+menu_r*s4*3;

		end_x = mc_x + end_r;
		end_y = mc_y + end_s;

		float rule_r = -menu_r*3;
		rule_x = mc_x+rule_r;
		rule_y = mc_y+0;
		c.drawLine(mc_x+conRadius*c1, mc_y+conRadius*s1, mc_x + hLineAdd * c1, mc_y + hLineAdd * s1, paint);
		c.drawLine(mc_x+conRadius*c2, mc_y+conRadius*s2, mc_x + hLineAdd * c2, mc_y + hLineAdd * s2, paint);

		paint.setColor(Color.BLACK);
		if (isPattern) {
			int tempC = this.background;
			if (this.background==Color.TRANSPARENT) // prevent pattern button invisible
				tempC = Color.WHITE;
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(tempC);
			c.drawCircle(mc_x,mc_y-menu_r*3,menu_r,paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.BLACK);
		}
		if (fillMode == false) {
			c.drawCircle(mc_x+add_r,mc_y+add_s,menu_r,paint); // draw plus
			c.drawLine(add_x-menu_r/2, add_y,add_x+menu_r/2, add_y,paint);
			c.drawLine(add_x, add_y-menu_r/2, add_x, add_y+menu_r/2, paint);
			c.drawCircle(mc_x+del_r,mc_y+del_s,menu_r,paint); // draw delete Node
			c.drawLine(del_x-menu_r/2*c0, del_y-menu_r/2*s0, del_x+menu_r/2*c0, del_y+menu_r/2*s0,paint);
			c.drawLine(del_x-menu_r/2*c0, del_y+menu_r/2*s0, del_x+menu_r/2*c0, del_y-menu_r/2*s0,paint);
			// The line's own paint draws its swatch, so its style is switched back to stroke right
			// away. The white dot's radius is half the displayed width, showing the thickness.
			paintColor[activeLine].setStyle(Paint.Style.FILL);
			c.drawCircle(mc_x+end_r,mc_y+end_s,menu_r,paintColor[activeLine]);
			paintColor[activeLine].setStyle(Paint.Style.STROKE);
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.FILL);
			c.drawCircle(mc_x+end_r,mc_y+end_s,(paintColor[activeLine].getStrokeWidth()-(2*z)*(z-1))/2,paint);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			c.drawCircle(mc_x+end_r,mc_y+end_s,menu_r,paint);//end draw markerColor

			c.drawCircle(curv_x, curv_y, menu_r, paint); //create bezier node
			float offsetBez = menu_r/2;
            drawCurvedLine(c,curv_x,curv_y,curv_x-offsetBez-5,curv_y,paint);
            drawCurvedLine(c,curv_x,curv_y,curv_x+offsetBez+5,curv_y,paint);
			if (curvedLine[activeLine]) c.drawCircle(curv_x, curv_y, menu_r+2,paintRedSelection);
			if (curvedLine[activeLine]) {
                c.drawCircle(mc_x+rule_r, mc_y+0, menu_r, paint); // choose flag curvedNode

                // Previews the curve direction by drawing the icon with the endpoints in the order
                // the flag chooses, reading the same index the button toggles.
                if (elem[selIndex].parentid<0) {
					if (curved[selIndex+1]) {
						drawCurvedLine(c, mc_x+rule_r-menu_r/2, mc_y+0-menu_r/2,mc_x+rule_r+menu_r/2, mc_y+0+menu_r/2, paint);
					} else {
						drawCurvedLine(c, mc_x+rule_r+menu_r/2, mc_y+0+menu_r/2,mc_x+rule_r-menu_r/2, mc_y+0-menu_r/2, paint);
					}
				}
				else {
					if (curved[selIndex]) {
						drawCurvedLine(c, mc_x + rule_r - menu_r / 2, mc_y + 0 - menu_r / 2, mc_x + rule_r + menu_r / 2, mc_y + 0 + menu_r / 2, paint);
					}
					else {
						drawCurvedLine(c, mc_x + rule_r + menu_r / 2, mc_y + 0 + menu_r / 2, mc_x + rule_r - menu_r / 2, mc_y + 0 - menu_r / 2, paint);
					}
				}
			}
			//move line btn
			c.drawCircle(mc_x,mc_y-menu_r*3,menu_r,paint);
			c.drawLine(mc_x-menu_r/2, mc_y-menu_r*3,mc_x+menu_r/2, mc_y-menu_r*3,paint);
			c.drawLine(mc_x, mc_y-menu_r*3-menu_r/2, mc_x, mc_y-menu_r*3+menu_r/2, paint);
			c.save();
			// Each 90° turn adds one arrowhead to the cross.
			for (int i=0;i<4;i++) {
				c.rotate(90,mc_x,mc_y-menu_r*3);
				c.drawLine(mc_x-menu_r/2, mc_y-menu_r*3,mc_x-menu_r/2+3, mc_y-menu_r*3-3,paint);
				c.drawLine(mc_x-menu_r/2, mc_y-menu_r*3,mc_x-menu_r/2+3, mc_y-menu_r*3+3,paint);
			}
			c.restore();
		}
		else {
			// Pattern icon of seven small hexagons with circumradius pos: high = sqrt(pos² -
			// pos²/4) = pos·√3/2, and the six neighbours are offset by (0, ±2·high) and
			// (±(high+unpos), ±high).
			float pos = menu_r/4;
			float unpos = pos/2;
			float high = (float) Math.sqrt(pos*pos-unpos*pos/2);
			for (int i=0;i<7;i++) {
				c.save();
				if (i==1) c.translate(0,-2*high);
				else if (i==2) c.translate(0,2*high);
				else if (i==3) c.translate(-high-unpos,-high);
				else if (i==4) c.translate(-high-unpos,high);
				else if (i==5) c.translate(high+unpos,-high);
				else if (i==6) c.translate(high+unpos,high);
				c.drawLine(mc_x-pos, mc_y-menu_r*3, mc_x-unpos, mc_y-menu_r*3-high,paint);
				c.drawLine(mc_x-unpos, mc_y-menu_r*3-high, mc_x+unpos,mc_y-menu_r*3-high,paint);
				c.drawLine(mc_x+unpos, mc_y-menu_r*3-high, mc_x+pos,mc_y-menu_r*3,paint);
				c.drawLine(mc_x+pos, mc_y-menu_r*3, mc_x+unpos,mc_y-menu_r*3+high,paint);
				c.drawLine(mc_x+unpos, mc_y-menu_r*3+high, mc_x-unpos,mc_y-menu_r*3+high,paint);
				c.drawLine(mc_x-unpos, mc_y-menu_r*3+high, mc_x-pos,mc_y-menu_r*3,paint);
				c.restore();
			}
			c.drawCircle(mc_x,mc_y-menu_r*3,menu_r,paint);
			if (isPattern) //draw selected
				c.drawCircle(mc_x,mc_y-menu_r*3,menu_r+2,paintRedSelection);
			if (!isPattern) {
				paint.setStyle(Paint.Style.FILL);
				// Eraser icon drawn at the add position in fill mode.
				c.drawRect(mc_x+add_r-menu_r/4,mc_y+add_s-menu_r/2,mc_x+add_r+menu_r/4+2,mc_y+add_s+menu_r/4, paint);
				paint.setStyle(Paint.Style.STROKE);

				//draw erase Image
				Path path = new Path();
				path.moveTo(mc_x+add_r-menu_r/4, mc_y+add_s-menu_r/2);
				path.lineTo(mc_x+add_r+menu_r/6, mc_y+add_s-menu_r/4);
				path.lineTo(mc_x+add_r+menu_r/6, mc_y+add_s+menu_r/2);
				path.lineTo(mc_x+add_r-menu_r/4, mc_y+add_s+menu_r/4);
				path.lineTo(mc_x+add_r-menu_r/4, mc_y+add_s-menu_r/2);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(background);
				c.drawPath(path,paint);
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.BLACK);
				c.drawPath(path, paint);

				//draw eraser btn
				c.drawCircle(mc_x+add_r,mc_y+add_s,menu_r,paint);

				//draw background color choice
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(background);
				c.drawCircle(mc_x+del_r,mc_y+del_s,menu_r,paint);

				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.BLACK);
				c.drawCircle(mc_x+del_r,mc_y+del_s,menu_r,paint); //draw circle edge

				// Mirror-fill icon: a 270° arc with an arrowhead, ringed in red while mirrorFill
				// is on.
				RectF rec = new RectF();
				rec.set(mc_x+rule_r-menu_r/2, mc_y-menu_r/2, mc_x+rule_r+menu_r/2,mc_y+menu_r/2);
				c.drawArc(rec,270,270,false,paint); //mirrorfill arc choice/toggle
				c.drawLine(mc_x+rule_r,mc_y-menu_r/2,mc_x+rule_r+menu_r/5,mc_y-menu_r/2-2,paint);
				c.drawLine(mc_x+rule_r,mc_y-menu_r/2,mc_x+rule_r+menu_r/8,mc_y-menu_r/2+menu_r/6,paint);
				c.drawCircle(mc_x+rule_r,mc_y,menu_r,paint);
				if (mirrorFill) {
					c.drawCircle(mc_x+rule_r,mc_y,menu_r+2,paintRedSelection);
				}
				//draw eye dropper
				Path pl = new Path();
				pl.moveTo(mc_x+end_r, mc_y+end_s + menu_r*2/3);
				pl.lineTo(mc_x+end_r - 2, mc_y+end_s + menu_r*2/3 - 5);
				pl.lineTo(mc_x+end_r + 2, mc_y+end_s + menu_r*2/3 - 9);
				pl.lineTo(mc_x+end_r + 2, mc_y+end_s + menu_r*2/3 - 5);
				pl.lineTo(mc_x+end_r, mc_y+end_s + menu_r*2/3);

				c.save();
				c.rotate(45.0f,mc_x+end_r,mc_y+end_s);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.RED);
				c.drawPath(pl,paint); //eye dropper choice/toggle
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.BLACK);
				c.drawLine(mc_x+end_r, mc_y+end_s + menu_r*2/3, mc_x+end_r - 2, mc_y+end_s + menu_r*2/3 - 5, paint);
				c.drawLine(mc_x+end_r - 2, mc_y+end_s - menu_r/3 - 5, mc_x+end_r - 2, mc_y+end_s + menu_r*2/3 - 5, paint);
				c.drawLine(mc_x+end_r, mc_y+end_s + menu_r*2/3, mc_x+end_r + 2, mc_y+end_s + menu_r*2/3 - 5, paint);
				c.drawLine(mc_x+end_r + 2, mc_y+end_s - menu_r/3 - 5, mc_x+end_r + 2, mc_y+end_s + menu_r*2/3 - 5, paint);
				paint.setStyle(Paint.Style.FILL);
				c.drawCircle(mc_x+end_r, mc_y+end_s - menu_r/3, menu_r/4, paint);
				paint.setStyle(Paint.Style.STROKE);
				c.restore();

				// While picking, previews the colour under the finger 70 px up and left of it,
				// using the same priority as the pick on ACTION_UP.
				if (sel=="pickColor" && !isPattern) {
					pickX=mc_x+end_r; pickY=mc_y+end_s; //pick save pos
					c.drawCircle(mc_x+end_r,mc_y+end_s,menu_r+2,paintRedSelection); //eye fill
					// draw picked color at touch position
					int tX = (int)(scrWidth/2+(touchX-scrWidth/2-shiftX)/(z*zoom));
					int tY = (int)(scrHeight/2+(touchY-scrHeight/2-shiftY)/(z*zoom));
					paint.setStyle(Paint.Style.FILL);
                    int tempCol = bitmap2.getPixel((int)touchX,(int)touchY)!=0 && Color.alpha(bitmap2.getPixel((int)touchX,(int)touchY))==0xff ? bitmap2.getPixel((int)touchX,(int)touchY):bitmap3.getPixel(tX,tY);
                    tempCol = tempCol!=0?tempCol:bitmapBg.getPixel((int)touchX,(int)touchY);

					if (touchX==pickX+70 && touchY==pickY+70) paint.setColor(Color.TRANSPARENT);
					else paint.setColor(tempCol);
					c.drawCircle(touchX-70,touchY-70,menu_r,paint);
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(Color.BLACK);
					c.drawCircle(touchX-70,touchY-70,menu_r,paint);
				}
				c.drawCircle(mc_x+end_r, mc_y+end_s, menu_r, paint);
			}
		}
	}

	/**
	 * Draws the bottom row and the segment buttons; disabled states use alpha 100. In pattern mode
	 * the button discs are first filled with the background colour so they stand out over the
	 * tiles. delta = menu_r/24 is the unit for icon sizes.
	 */
	void drawMenu(Canvas c) {
		if (isPattern) {
			//draw Menu BG
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(background);
			c.drawCircle(segmentplus_x,segmentplus_y,menu_r,paint);
			c.drawCircle(segmentminus_x,segmentminus_y,menu_r,paint);
			c.drawCircle(menu_x,menu_y,menu_r,paint); //settings
			c.drawCircle(save_x+1,save_y,menu_r,paint); //save btn

			c.drawCircle(menu_x+menu_r*6+4,menu_y,menu_r,paint);// Undo btn
			c.drawCircle(menu_x+menu_r*9+7,menu_y,menu_r,paint);// fill mode btn
			c.drawCircle(menu_x+menu_r*12+10,menu_y,menu_r,paint);// clearCanvas menu
			c.drawCircle(menu_x+menu_r*15+13,menu_y,menu_r,paint);// add line menu
			c.drawCircle(menu_x+menu_r*18+16,menu_y,menu_r,paint);// share menu

			c.drawCircle(menu_x+menu_r*9+7-zoomPatternX,menu_y-menu_r*4,menu_r,paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.BLACK);
		}
		paint.setAlpha(255);
        // Segment plus is dimmed at the cap of 36 and segment minus at 0, and both are dimmed in
        // fill mode.
        if (fillMode || segment>=36) paint.setAlpha(100);
		c.drawCircle(segmentplus_x,segmentplus_y,menu_r,paint);
		c.drawLine(segmentplus_x-menu_r/2, segmentplus_y,segmentplus_x+menu_r/2, segmentplus_y,paint);
		c.drawLine(segmentplus_x, segmentplus_y-menu_r/2, segmentplus_x, segmentplus_y+menu_r/2,paint);
		paint.setAlpha(255);
        if (segment == 0 || fillMode) paint.setAlpha(100);
		c.drawCircle(segmentminus_x,segmentminus_y,menu_r,paint);
		c.drawLine(segmentminus_x-menu_r/2, segmentminus_y,segmentminus_x+menu_r/2, segmentminus_y,paint);
		paint.setAlpha(255);
		float delta = menu_r/24;
		c.drawLine(menu_x-delta*10,menu_y-delta*10,menu_x+delta*10,menu_y-delta*10,paint);
		c.drawLine(menu_x-delta*6, menu_y-delta*13,menu_x-delta*6, menu_y-delta*7,paint);
		c.drawLine(menu_x-delta*10,menu_y,menu_x+delta*10,menu_y,paint);
		c.drawLine(menu_x+delta*6, menu_y+delta*3,menu_x+delta*6, menu_y-delta*3,paint);
		c.drawLine(menu_x-delta*10,menu_y+delta*10,menu_x+delta*10,menu_y+delta*10,paint);
		c.drawLine(menu_x-delta*2, menu_y+delta*13,menu_x-delta*2, menu_y+delta*7,paint);
		c.drawCircle(menu_x,menu_y,menu_r,paint); //settings

		if (!isSaveOk) paint.setAlpha(100);
		c.drawCircle(save_x+1,save_y,menu_r,paint); //save btn
		c.drawRect(save_x+1-delta*14,save_y-delta*10,save_x+1+delta*14,save_y+delta*10,paint); //save corner
		c.drawRect(save_x+1-delta*11,save_y-delta*10,save_x+1-delta*7,save_y-delta*12,paint);
		c.drawCircle(save_x+1,save_y,delta*7,paint); //mini circle

		paint.setAlpha(255);
		//Undo
		if (!fillMode) {
			if (undoStack.isEmpty() || sel=="moveLine") paint.setAlpha(100);
		}
		else if (undoFillStack.isEmpty()) paint.setAlpha(100);
		c.drawCircle(menu_x+menu_r*6+4,menu_y,menu_r,paint);// Undo
		float tempMx = menu_x+menu_r*6+4, tempMy = menu_y;
		c.save();
		// The arrow is drawn pointing right and rotated 180° about the button.
		c.rotate(180.0f,menu_x+menu_r*6+4,menu_y);
		c.drawLine(tempMx-delta*5,tempMy-delta*12,tempMx-delta*5, tempMy+delta*12,paint); //straight height
		c.drawLine(tempMx-delta*5,tempMy-delta*12,tempMx+delta*11, tempMy,paint); //edge
		c.drawLine(tempMx-delta*5,tempMy+delta*12,tempMx+delta*11, tempMy,paint); //edge
		c.restore();
		paint.setAlpha(255);

		//fill mode btn
		Path path = new Path();
		path.moveTo(menu_x+menu_r*9+7-menu_r, menu_y); //left anchor
		path.lineTo(menu_x+menu_r*9+7, menu_y-menu_r);
		path.lineTo(menu_x+menu_r+menu_r*9+7, menu_y); //right anchor
		path.lineTo(menu_x+menu_r*9+7, menu_y+menu_r);
		path.lineTo(menu_x+menu_r*9+7-menu_r, menu_y);
		if (fillMode) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.rgb(150,150,150));
		}
		c.drawPath(path,paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.BLACK);
		c.drawPath(path, paint);
		// Confirm mark for move mode, drawn where the ACTION_DOWN handler looks for it, with a
		// 1.5-radius ring.
		if (sel=="moveLine") {
			float r=menu_r*1.5f;
			c.drawCircle(menu_x+menu_r*9+7,menu_y-4*menu_r,r,paint);
			c.drawLine(menu_x+menu_r*9+7,menu_y-4*menu_r+r/2,menu_x+menu_r*9+7-r/2,menu_y-4*menu_r,paint);
			c.drawLine(menu_x+menu_r*9+7,menu_y-4*menu_r+r/2,menu_x+menu_r*9+7+r/2,menu_y-4*menu_r-r/2,paint);
			c.drawText("Move The Line!",menu_x+menu_r*7+7-menu_r/2,menu_y-6*menu_r-2,paint);
		}

		if (isPattern) {
			paint.setAlpha(100);
			// The track runs from menu_x+3*menu_r+1 to menu_x+9*menu_r+7, a length of 6*menu_r+6,
			// the same as the slider's clamp range.
			c.drawLine(menu_x+3*menu_r+1,menu_y-menu_r*4,menu_x+menu_r*9+7,menu_y-menu_r*4,paint); //bg line for patternZoom
			paint.setAlpha(255);
			paint.setColor(0xff6496ff);//blue
			paint.setStrokeWidth(3);
			c.drawLine(menu_x+3*menu_r+1,menu_y-menu_r*4,menu_x+menu_r*9+7-zoomPatternX,menu_y-menu_r*4,paint);
			c.drawCircle(menu_x+menu_r*9+7-zoomPatternX,menu_y-menu_r*4,menu_r,paint); //pattern zoom slider knob
			paint.setColor(Color.BLACK);
			paint.setStrokeWidth(0);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(background);
			c.drawCircle(menu_x+menu_r*12+10,menu_y-menu_r*4,menu_r,paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.BLACK);
			c.drawCircle(menu_x+menu_r*12+10,menu_y-menu_r*4,menu_r,paint);
			if (patternNum == 1) c.drawText("1.", menu_x+menu_r*12+10,menu_y-menu_r*4,paint);
			else if (patternNum == 2) c.drawText("2.", menu_x+menu_r*12+10,menu_y-menu_r*4,paint);
			else c.drawText("3.", menu_x+menu_r*12+10,menu_y-menu_r*4,paint);
		}
		if (mScaleDetector.isInProgress()) c.drawText(((int)(zoom*z*100)) + "%", menu_x+9*menu_r+7-menu_r/2-5, menu_y-menu_r*2-2, paint);
		if (!fillMode) {
			if (eraseSum<=0 || sel=="moveLine") paint.setAlpha(100);
		} else if (eraseFillSum<=0) paint.setAlpha(100);
		c.drawCircle(menu_x+menu_r*12+10,menu_y,menu_r,paint);// clearCanvas menu
		float deltaW = delta*10, deltaH=delta*10, mcx=menu_x+menu_r*12+10, mcy=menu_y;
		c.drawLine(mcx-deltaW,mcy-deltaH,mcx + deltaW,mcy + deltaH,paint); //x
		c.drawLine(mcx-deltaW,mcy+deltaH,mcx + deltaW,mcy-deltaH,paint);
		paint.setAlpha(255);
		if (sel=="moveLine" || fillMode) paint.setAlpha(100);
		c.drawCircle(menu_x+menu_r*15+13,menu_y,menu_r,paint);// add line menu
		paint.setStyle(Paint.Style.FILL);
		c.drawCircle(menu_x+menu_r*15+13-menu_r/2,menu_y,2,paint);
		c.drawCircle(menu_x+menu_r*15+13,menu_y-menu_r/2,2,paint);
		c.drawCircle(menu_x+menu_r*15+13,menu_y+menu_r/2,2,paint);
		c.drawCircle(menu_x+menu_r*15+13+menu_r/2,menu_y,2,paint);
		paint.setStyle(Paint.Style.STROKE);
		c.drawLine(menu_x+menu_r*15+13-menu_r/2,menu_y,menu_x+menu_r*15+13,menu_y-menu_r/2,paint);
		c.drawLine(menu_x+menu_r*15+13,menu_y-menu_r/2,menu_x+menu_r*15+13,menu_y+menu_r/2,paint);
		c.drawLine(menu_x+menu_r*15+13,menu_y+menu_r/2,menu_x+menu_r*15+13+menu_r/2,menu_y,paint);
		paint.setAlpha(255);
		c.drawCircle(menu_x+menu_r*18+16,menu_y,menu_r,paint);// share menu
		paint.setColor(Color.rgb(100,100,100));
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(3);

		c.drawCircle(menu_x+menu_r*18+16-menu_r/2,menu_y+2,menu_e*0.5f,paint);
		c.drawCircle(menu_x+menu_r*18+16+menu_r/2-5,menu_y-menu_r/2,menu_e*0.5f,paint);
		c.drawCircle(menu_x+menu_r*18+16+menu_r/2-5,menu_y+menu_r/2,menu_e*0.5f,paint);
		c.drawLine(menu_x+menu_r*18+16-menu_r/2,menu_y+2,menu_x+menu_r*18+16+menu_r/2-5,menu_y-menu_r/2,paint);
		c.drawLine(menu_x+menu_r*18+16-menu_r/2,menu_y+2,menu_x+menu_r*18+16+menu_r/2-5,menu_y+menu_r/2,paint);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		// Leaves paint black, stroke and hairline for the next frame.
		paint.setStrokeWidth(0);

	}

}
