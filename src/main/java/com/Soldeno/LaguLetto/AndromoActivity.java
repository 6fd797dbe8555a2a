package com.Soldeno.LaguLetto;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens. onCreate lays the screen out through the setContentView() hook
 * and sets up the action bar; once the screen's own onCreate has run, the screen gets its toolbar
 * colours through onToolbarSwatchReady and, on the next pass of the main looper, onDelayedAdLoad.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether an activity's theme belongs to a named family, such as "material". A screen
	 * offers the way up to its parent only in that theme.
	 */
	public static class ParentChecker {

		public boolean isReachable(Activity activity, String themeName) {
			try {
				int theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
				return theme != 0 && activity.getResources().getResourceEntryName(theme).toLowerCase().contains(themeName);
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Sets the screen's layout. Called by onCreate, so the screen's views exist as soon as
	 * super.onCreate returns.
	 */
	protected abstract void setContentView();

	/**
	 * Gives the screen its colours: editorSwatch is the colour chosen for the screen, -1 for none;
	 * primaryColor is the theme's colorPrimary.
	 */
	protected abstract void onToolbarSwatchReady(int editorSwatch, int primaryColor);

	/**
	 * Runs once the screen is up, for work that need not slow its start. Screens call the super
	 * method first.
	 */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled())
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			else
				actionBar.hide();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(-1, ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
		getWindow().getDecorView().post(new Runnable() {
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	public void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * Ends a screen's onCreateOptionsMenu, after the screen has inflated its own items with
	 * inflater. withBaseItems asks for the items shared by all screens; this app has none.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withBaseItems) {
		return super.onCreateOptionsMenu(menu);
	}
}
