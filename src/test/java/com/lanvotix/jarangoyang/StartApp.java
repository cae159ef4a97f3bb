/*
 * Prints each launcher screen of the app under Robolectric, one block per screen. start finds the
 * activities, builds each with a Host given both services, then lays out its list so rows exist.
 * rowText walks a view tree and gathers visible text, which start prints for the title view and
 * for every list row.
 */
package com.lanvotix.jarangoyang;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The start: launches each of the manifest's launcher activities as the host's launcher does
 * and prints what the screen shows, its title and its rows; the soundboards bind SoundboardService,
 * the player AudioService. Run it with
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		// Limiting the query to the app's package keeps other packages' launcher activities out.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
		for (ResolveInfo entry : entries) {
			// Copies the launcher intent and makes it explicit for this one activity.
			Intent intent = new Intent(launcher).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
			// A fresh Host per screen; it is run only after setup() has finished.
			Host host = new Host(SoundboardService.class, AudioService.class);
			Activity activity = Robolectric.buildActivity(activityClass(entry.activityInfo.name), intent).setup().get();
			host.run();
			System.out.println("== " + activity.getTitle() + " (" + entry.activityInfo.name + ")");
			System.out.println("  " + rowText(activity.findViewById(R.id.track_title)));
			RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
			// RecyclerView creates its rows only during layout, so without this measure and layout
			// at 1080 by 1920 getChildCount would be 0.
			list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 1080, 1920);
			for (int i = 0; i < list.getChildCount(); i++)
				System.out.println("  " + rowText(list.getChildAt(i)));
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(String name) {
		try {
			// A missing class becomes an IllegalStateException that fails the test; the cast
			// itself is unchecked.
			return (Class<? extends Activity>) Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Depth-first; each visible, non-empty TextView adds its text plus " | ", so title "Radio" and
	 * text "A stream." give "Radio | A stream. | ". Other leaf views add nothing, and only the
	 * TextView's own visibility is checked.
	 */
	private static String rowText(View row) {
		StringBuilder text = new StringBuilder();
		if (row instanceof TextView) {
			if (row.getVisibility() == View.VISIBLE && ((TextView) row).length() > 0)
				text.append(((TextView) row).getText()).append(" | ");
		} else if (row instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++)
				text.append(rowText(((ViewGroup) row).getChildAt(i)));
		}
		return text.toString();
	}
}
