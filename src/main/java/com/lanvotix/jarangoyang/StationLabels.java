/*
 * Gives the app's label text, from a string resource when the id is positive and otherwise from
 * the package manager.
 */
package com.lanvotix.jarangoyang;

import android.content.Context;

/**
 * The station label, the app's name, shared when nothing else names what is playing.
 */
public class StationLabels {

	/** The string resource of the app's label, 0 when the label is not a resource. */
	public static int getDefaultId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getLabel(Context context, int labelId) {
		// A zero id, as getDefaultId gives for a label that is not a resource, falls through to
		// loadLabel.
		if (labelId > 0)
			return context.getString(labelId);
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
