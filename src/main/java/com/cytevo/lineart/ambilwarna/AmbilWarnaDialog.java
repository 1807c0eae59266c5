/*
 * Builds a colour picker dialog from three HSV sliders and an optional stroke-width slider. The
 * given colour is split into hue degrees and saturation and brightness percentages to set the
 * sliders. Moving any colour slider rebuilds the colour from all three and repaints the preview.
 * OK passes the last chosen colour and the width slider's value to the listener. Cancel and a
 * dismissing back press both call onCancel.
 */
package com.cytevo.lineart.ambilwarna;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.cytevo.lineart.R;

/**
 * Colour dialog: hue, saturation and brightness sliders over a preview of the chosen colour, and
 * for a line a stroke-width slider. OK hands the colour and width to the listener.
 */
public class AmbilWarnaDialog {
	public interface OnAmbilWarnaListener {
		void onOk(AmbilWarnaDialog dialog, int color, int strokeWidth);

		void onCancel(AmbilWarnaDialog dialog);
	}

	private final AlertDialog dialog;
	/**
	 * The colour OK reports; it changes only in the slider listener.
	 */
	private int chosen;

	public AmbilWarnaDialog(Context context, int color, boolean isLine, boolean supportsAlpha, int strokeWidth, final OnAmbilWarnaListener listener) {
		View view = LayoutInflater.from(context).inflate(R.layout.ambilwarna_dialog, null);
		final View preview = view.findViewById(R.id.ambilwarna_preview);
		final SeekBar hue = view.findViewById(R.id.ambilwarna_hue);
		final SeekBar sat = view.findViewById(R.id.ambilwarna_sat);
		final SeekBar val = view.findViewById(R.id.ambilwarna_val);
		final SeekBar width = view.findViewById(R.id.ambilwarna_width);
		chosen = color;
		preview.setBackgroundColor(color);
		final float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		// Example: a colour with saturation 0.5 and value 0.8 sets the sliders to 50 and 80; hue
		// is rounded to whole degrees.
		hue.setProgress(Math.round(hsv[0]));
		sat.setProgress(Math.round(hsv[1] * 100));
		val.setProgress(Math.round(hsv[2] * 100));
		// The width slider is only hidden for fills, and OK still reports its value, which is then
		// the strokeWidth passed in.
		width.setProgress(strokeWidth);
		width.setVisibility(isLine ? View.VISIBLE : View.GONE);
		// The given colour stands until a colour slider moves.
		SeekBar.OnSeekBarChangeListener update = new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// All three parts are read again on each change, so the colour comes from the
				// rounded slider values and not from the exact starting colour.
				hsv[0] = hue.getProgress();
				hsv[1] = sat.getProgress() / 100f;
				hsv[2] = val.getProgress() / 100f;
				chosen = Color.HSVToColor(hsv);
				preview.setBackgroundColor(chosen);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {}

			public void onStopTrackingTouch(SeekBar seekBar) {}
		};
		// The listeners are attached after the starting setProgress calls, so those calls don't
		// replace the exact starting colour with a rounded one.
		hue.setOnSeekBarChangeListener(update);
		sat.setOnSeekBarChangeListener(update);
		val.setOnSeekBarChangeListener(update);
		dialog = new AlertDialog.Builder(context)
				.setView(view)
				.setPositiveButton(android.R.string.ok, (d, which) -> listener.onOk(this, chosen, width.getProgress()))
				.setNegativeButton(android.R.string.cancel, (d, which) -> listener.onCancel(this))
				.setOnCancelListener(d -> listener.onCancel(this))
				.create();
	}

	public void show() {
		dialog.show();
	}
}
