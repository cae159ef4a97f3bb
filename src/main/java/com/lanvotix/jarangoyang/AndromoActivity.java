/*
 * Supplies the lifecycle every screen shares. onCreate has the subclass set its layout, then hides
 * the action bar when the toolbar is off and shows Up only when isParentReachable agrees. Up is
 * resolved by findParent, which ParentChecker and onOptionsItemSelected both call: it takes the
 * first entry of getParentClassNamesArray that loads as an Activity. onPostCreate then hands the
 * subclass the no-colour swatch.
 */
package com.lanvotix.jarangoyang;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: sets the screen's layout, shows its title in the action bar and
 * offers Up when a parent screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen's parent can be reached for Up navigation.
	 */
	public static class ParentChecker {

		/**
		 * True when one of the screen's parent class names is an activity of this app.
		 */
		public boolean isReachable(AndromoActivity activity, String style) {
			// With no name in the array that loads as an Activity, findParent returns null and
			// this gives false.
			return findParent(activity) != null;
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	/** Gets the parent class names that should be used for Up navigation. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Called with the toolbar's colours; -1 means no colour. */
	protected abstract void onToolbarSwatchReady(int color, int textColor);

	/** Sets the screen's layout; called from onCreate. */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set before anything else, so subclasses that call findViewById after
		// super.onCreate find their views.
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (!isToolbarEnabled())
				actionBar.hide();
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The swatch is always -1, -1 here, so subclasses only ever get the no-colour case from
		// the base.
		onToolbarSwatchReady(-1, -1);
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/** The screens reload their ad here; the base has none. */
	public void onDelayedAdLoad() {
	}

	/**
	 * Shows the screen's options menu. The boolean tells whether the base adds items of its
	 * own; it has none.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
		// The inflater and addOwnItems are ignored; the result is whatever the framework's
		// onCreateOptionsMenu gives for menu.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// CLEAR_TOP brings forward a parent instance already in the task instead of stacking a
			// new one. This screen finishes either way, so with no parent Up just closes it.
			Class<?> parent = findParent(this);
			if (parent != null)
				startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	static Class<?> findParent(AndromoActivity activity) {
		// Names are tried in array order. An unknown name is skipped, and so is a class that loads
		// but is not an Activity.
		for (String name : activity.getParentClassNamesArray()) {
			try {
				Class<?> c = Class.forName(name);
				if (Activity.class.isAssignableFrom(c))
					return c;
			} catch (ClassNotFoundException e) {
				// not a class of this app
			}
		}
		return null;
	}
}
