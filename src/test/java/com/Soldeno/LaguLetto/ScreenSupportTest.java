package com.Soldeno.LaguLetto;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ContextMenu;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenSupportTest {

	/** A screen that records the hooks and callbacks it gets. */
	public static class Screen extends AndromoActivity {
		final List<String> calls = new ArrayList<>();

		protected String getActivityTitleForAnalytics() { return null; }
		protected String getActivityTypeForAnalytics() { return null; }
		protected boolean getHandleCustomWindowColor() { return false; }
		public String[] getParentClassNamesArray() { return null; }
		protected boolean isDetailActivity() { return false; }
		protected boolean isParentReachable() { return false; }
		protected boolean isToolbarEnabled() { return true; }

		protected void setContentView() {
			calls.add("setContentView");
			setContentView(R.layout.audio_main);
		}

		protected void onToolbarSwatchReady(int editorSwatch, int primaryColor) {
			calls.add("swatch " + editorSwatch + " " + Integer.toHexString(primaryColor));
		}

		public void onDelayedAdLoad() {
			super.onDelayedAdLoad();
			calls.add("ad");
		}

		public void playItemAt(int index) {
			calls.add("play " + index);
		}

		public void createItemContextMenu(ContextMenu contextMenu, int position) {
			contextMenu.add(4, position, 0, "share");
		}

		public boolean onContextItemSelected(MenuItem item) {
			calls.add("context " + item.getGroupId() + " " + item.getItemId());
			return true;
		}
	}

	@Test
	public void baseActivityLaysOutTheScreenAndCallsItsHooks() {
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		shadowOf(getMainLooper()).idle();
		assertEquals(Arrays.asList("setContentView", "swatch -1 ff3f51b5", "ad"), screen.calls);
		screen.setToolbarTitle(R.string.app_name);
		assertEquals(screen.getString(R.string.app_name), screen.getSupportActionBar().getTitle());
	}

	@Test
	public void blinkRunsEveryHalfSecondUntilStopped() {
		int[] runs = {0};
		BlinkController blink = new BlinkController(() -> runs[0]++);
		blink.start();
		blink.start();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(3, runs[0]);
		blink.stop();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(3, runs[0]);
	}

	@Test
	public void timesShowAsMinutesAndSeconds() {
		assertEquals("0:00", TimeFormatter.format(0));
		assertEquals("0:05", TimeFormatter.format(5999));
		assertEquals("1:15", TimeFormatter.format(75000));
		assertEquals("60:00", TimeFormatter.format(3600000));
	}
}
