/*
 * Opens one screen for viewing rather than testing. It starts StreamServer and AppHost before
 * building the activity, so any bind or service start made during setup finds its service. It then
 * waits for the recycler list to fill and prints the title, the attached rows, the now-playing
 * texts and each control's state. Last, it draws the window into a PNG. The screen class comes
 * from the "screen" system property and defaults to Audio534191.
 */
package com.Soldeno.LaguLetto;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.Soldeno.LaguLetto.stubs.StreamServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app: opens one screen under Robolectric with its host and the stand-in server, prints
 * what it shows and saves a screenshot. Not a test; run it with
 * <code>mvn -B -q test -Dtest=AppRunner [-Dscreen=Audio534203]</code>.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class AppRunner {

	@Test
	public void run() throws Exception {
		StreamServer.start();
		AppHost.start();
		String screen = System.getProperty("screen", "Audio534191");
		// An unknown name throws ClassNotFoundException, and a class that is not an Activity
		// throws ClassCastException; either one ends the run.
		Class<? extends Activity> screenClass = Class.forName("com.Soldeno.LaguLetto." + screen).asSubclass(Activity.class);
		// visible() attaches the window, which gives the decor view the nonzero size that
		// createBitmap needs below.
		Activity activity = Robolectric.buildActivity(screenClass).setup().visible().get();
		RecyclerView list = activity.findViewById(R.id.recycler);
		// The result is ignored, so if the list is still empty after 10 s the run goes on and
		// prints no rows.
		AppHost.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 10000);
		// A screen whose list is expanded from a feed gets its episodes a moment later.
		AppHost.idleUntil(() -> false, 2000);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.AT_MOST));
		AppHost.idle();
		System.out.println("Screen: " + screen + " \"" + activity.getTitle() + "\"");
		// Only the rows the list has attached as children are counted, not the adapter's whole
		// item count.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.println("  track " + i + ": " + ((TextView) row.findViewById(R.id.title)).getText()
				+ " | " + ((TextView) row.findViewById(R.id.description)).getText());
		}
		System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
			+ "  " + ((TextView) activity.findViewById(R.id.time_current)).getText()
			+ " / " + ((TextView) activity.findViewById(R.id.time_total)).getText());
		for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
			View control = activity.findViewById(id);
			System.out.println("  " + activity.getResources().getResourceEntryName(id) + ": "
				+ (control.getVisibility() == View.VISIBLE ? "shown" : "hidden") + (control.isEnabled() ? "" : ", disabled"));
		}
		View window = activity.getWindow().getDecorView();
		// createBitmap throws IllegalArgumentException for a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream throws
		// FileNotFoundException if target/ does not exist.
		String file = "target/" + screen + ".png";
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file);
	}
}
