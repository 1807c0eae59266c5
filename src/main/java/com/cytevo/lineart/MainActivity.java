/*
 * Shows one Lineart view as the whole screen and opens the gallery from the menu. The view gets
 * its size from its first layout: scrWidth and scrHeight are set there and then init() runs.
 * Returning from another screen either builds a new view, when the double canvas size setting no
 * longer matches z, or redraws the current one. A drawing picked in the gallery comes back as the
 * JSON string under "data".
 */
package com.cytevo.lineart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

/** The app's start: shows the Lineart canvas and opens the gallery from its menu. */
public class MainActivity extends Activity {
	Lineart lineart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		newCanvas();
	}

	/** Lineart reads "double_canvas_size" in its constructor and needs its size before init(). */
	void newCanvas() {
		lineart = new Lineart(this);
		lineart.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
			// Layout changes fire again on later layouts, but scrWidth stays non-zero after the
			// first, so each Lineart instance runs init() only once.
			if (lineart.scrWidth == 0) {
				lineart.scrWidth = right - left;
				lineart.scrHeight = bottom - top;
				lineart.init();
			}
		});
		setContentView(lineart);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Back from the settings: the canvas follows them.
		if ((lineart.z == 2) != PreferenceManager.getDefaultSharedPreferences(this).getBoolean("double_canvas_size", false)) {
			// A new view starts with scrWidth 0, so the listener above sizes and inits it again.
			newCanvas();
		} else if (lineart.scrWidth > 0) {
			lineart.buildBitmap();
			lineart.invalidate();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(R.string.gallery);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The menu holds only the gallery item, so any selected item opens it.
		startActivityForResult(new Intent(this, GalleryActivity.class), 1);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or unanswered gallery leaves the drawing as it is.
		if (resultCode == RESULT_OK) lineart.fromJSon(data.getStringExtra("data"));
	}
}
