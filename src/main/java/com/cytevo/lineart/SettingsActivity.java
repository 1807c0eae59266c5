/*
 * Loads the preferences screen and greys out the mirror and double canvas size entries when the
 * starting intent carries fillMode true; a missing extra counts as false, so both stay enabled.
 */
package com.cytevo.lineart;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings that Lineart reads: mirror, segment guides and double canvas size. In fill mode the
 * border map was built from the lines as they were, so mirror and canvas size stay as they are.
 */
public class SettingsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		boolean fillMode = getIntent().getBooleanExtra("fillMode", false);
		findPreference("mirror").setEnabled(!fillMode);
		findPreference("double_canvas_size").setEnabled(!fillMode);
	}
}
