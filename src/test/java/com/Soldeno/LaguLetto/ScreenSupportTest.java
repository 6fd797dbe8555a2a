package com.Soldeno.LaguLetto;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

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
	public static class Screen extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
		final List<String> calls = new ArrayList<>();
		ContextMenu contextMenu;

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
			this.contextMenu = contextMenu;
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
	public void playlistRowsShowTracksPlayOnClickAndOpenTheirContextMenu() {
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		Playlist playlist = new Playlist.PlaylistBuilder("list", "List").addTracks(new String[] {"a.wav", "b.wav"},
				new String[] {"Track A", "Track B"}, new String[] {"First", "Second"}, new String[] {"asset", "asset"}).build();
		playlist.setCurrentIndex(1);
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		recycler.setLayoutManager(new LinearLayoutManager(screen));
		recycler.setAdapter(new PlaylistAdapter(screen, screen, screen, playlist, R.layout.audio_list_row_audio534191));
		shadowOf(getMainLooper()).idle();
		View row = recycler.getChildAt(1);
		assertEquals("Track B", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("Second", ((TextView) row.findViewById(R.id.description)).getText().toString());
		assertEquals(0, ((ColorDrawable) recycler.getChildAt(0).getBackground()).getColor());
		assertNotEquals(0, ((ColorDrawable) row.getBackground()).getColor());
		screen.calls.clear();
		row.performClick();
		row.performLongClick();
		screen.contextMenu.performIdentifierAction(1, 0);
		assertEquals(Arrays.asList("play 1", "context 4 1"), screen.calls);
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
