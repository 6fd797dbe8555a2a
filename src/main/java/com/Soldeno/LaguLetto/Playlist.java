package com.Soldeno.LaguLetto;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of <code>AudioItem</code>s with a current track, a play mode, a repeat mode and
 * the metadata of the feed or resources it was built from. Playlists are made with
 * {@link PlaylistBuilder} and written to and read from the app's private files with
 * {@link PlaylistLoader}.
 */
public class Playlist {

	/**
	 * The order in which {@link #advance(AdvanceReason)} and {@link #playPrevious()} move.
	 */
	public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

	/**
	 * What happens at the end of a track and at the ends of the list.
	 */
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/**
	 * Why the playlist moves on to another track.
	 */
	public enum AdvanceReason {
		/** The user asked for the next track. */
		MANUAL,
		/** The current track played to its end. */
		COMPLETED
	}

	/**
	 * Where a playlist comes from.
	 */
	public enum Source {
		/** Built by the app from a screen's resource arrays and the feeds they name. */
		AUTOMATIC
	}

	/**
	 * The assets folder that holds the files of the asset tracks.
	 */
	private static final String ASSET_FOLDER = "audio";

	public PlaylistMode mode = PlaylistMode.SEQUENTIAL;

	public RepeatMode repeatMode = RepeatMode.OFF;

	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	/**
	 * The assets folder of the asset tracks.
	 */
	public String folder;

	/**
	 * The identity of the playlist: the <code>playlistId</code> of its builder, the class name of
	 * the screen that owns it. It equals {@link #playlistId}, so the managers' broadcasts and the
	 * screens' intents carry the same value.
	 */
	public String id;

	public String playlistId;

	/**
	 * The name of the playlist: the <code>key</code> of its builder.
	 */
	public String name;

	public Source source;

	/**
	 * Metadata of the playlist; {@link PlaylistBuilder#addTracks} fills the feed's values in.
	 */
	public String description, language, category, version, artwork, year, author, url;

	public String[] trackTitles, trackFiles, trackDescriptions;

	private final List<AudioItem> items;

	private int currentIndex = -1;

	/**
	 * The shuffled play order (a permutation of the indexes), or null until {@link #shuffle()}.
	 */
	private int[] order;

	private Playlist(final List<AudioItem> items) {
		this.items = items;
	}

	/**
	 * Called before a playlist is compared with another. A playlist is held in memory in full as
	 * soon as it is built or loaded, so there is nothing left to load.
	 */
	public static void ensureLoaded() {
	}

	/**
	 * Whether a screen's tracks must be expanded in the background, that is, whether any of them
	 * is a podcast feed.
	 * @param context the context whose resources hold the arrays.
	 * @param typesRes the string-array of track types.
	 * @param filesRes the string-array of track files, one per track.
	 * @return <code>true</code> if a track's type is <code>podcast</code>.
	 */
	public static boolean isExpandable(final Context context, final int typesRes, final int filesRes) {
		final Resources resources = context.getResources();
		final String[] types = resources.getStringArray(typesRes);
		final int count = resources.getStringArray(filesRes).length;
		for (int i = 0; i < count; i++) {
			if (sourceOf(types[i]) == AudioItem.Source.PODCAST) {
				return true;
			}
		}
		return false;
	}

	private static AudioItem.Source sourceOf(final String type) {
		return AudioItem.Source.valueOf(type.toUpperCase(Locale.US));
	}

	/**
	 * Whether the other playlist is the same list, judged by its id and name; its tracks may
	 * differ, as after an expansion or a reload.
	 * @param other the playlist to compare with; may be null.
	 * @return <code>true</code> if it is the same list.
	 */
	public boolean isSameAs(final Playlist other) {
		return (other != null) && TextUtils.equals(this.id, other.id) && TextUtils.equals(this.name, other.name);
	}

	/**
	 * The stricter test: the same list holding the same tracks in the same order, at the same
	 * current track.
	 * @param other the object to compare with.
	 * @return <code>true</code> if it is such a playlist.
	 */
	public boolean matches(final Object other) {
		return (other instanceof Playlist) && this.isSameAs((Playlist) other) && this.hasSameContent((Playlist) other)
				&& this.getCurrentIndex() == ((Playlist) other).getCurrentIndex();
	}

	/**
	 * Whether the other playlist holds the same tracks in the same order, the shuffled order
	 * included.
	 * @param other the playlist to compare with; may be null.
	 * @return <code>true</code> if the content is the same.
	 */
	public boolean hasSameContent(final Playlist other) {
		if ((other == null) || (other.items.size() != this.items.size()) || !Arrays.equals(this.order, other.order)) {
			return false;
		}
		for (int i = 0; i < this.items.size(); i++) {
			if (!this.items.get(i).isSameItem(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	public int getCount() {
		return this.items.size();
	}

	/**
	 * @return the item at the index, or <code>null</code> if the index is not valid.
	 */
	public AudioItem getItem(final int index) {
		return this.isValidIndex(index) ? this.items.get(index) : null;
	}

	public boolean isValidIndex(final int index) {
		return (index >= 0) && (index < this.items.size());
	}

	/**
	 * @return the index of the current track, or -1 if there is none.
	 */
	public int getCurrentIndex() {
		return this.currentIndex;
	}

	public void setCurrentIndex(final int index) {
		this.currentIndex = index;
	}

	/**
	 * @return the current track, or <code>null</code> if there is none.
	 */
	public AudioItem getCurrentItem() {
		return this.getItem(this.currentIndex);
	}

	/**
	 * Whether the index is the current track of this list.
	 * @param index the index of a track.
	 * @return <code>true</code> if it is the current index.
	 */
	public boolean isPlayable(final int index) {
		return this.isValidIndex(index) && (index == this.currentIndex);
	}

	/**
	 * @return the index of the first item that is the same track as the given one, or -1.
	 */
	public int indexOf(final AudioItem item) {
		for (int i = 0; i < this.items.size(); i++) {
			if (this.items.get(i).isSameItem(item)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return the index of the first item with this URI, or -1.
	 */
	public int indexOfUri(final String uri) {
		for (int i = 0; i < this.items.size(); i++) {
			if (this.items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return the URI of the item at the index, or <code>null</code> if the index is not valid.
	 */
	public String getUri(final int index) {
		return this.isValidIndex(index) ? this.items.get(index).uri : null;
	}

	/**
	 * Make a new random play order for {@link PlaylistMode#SHUFFLE}. The items keep their indexes.
	 */
	public void shuffle() {
		final int[] order = new int[this.items.size()];
		final Random random = new Random();
		for (int i = 0; i < order.length; i++) {
			final int j = random.nextInt(i + 1);
			order[i] = order[j];
			order[j] = i;
		}
		this.order = order;
	}

	/**
	 * Move to the next track in the play order. A track that played to its end is repeated under
	 * {@link RepeatMode#ONE_TRACK}; past the last track the list starts again only under
	 * {@link RepeatMode#ALL_TRACKS}. With no current track the first one in the order is chosen.
	 * @param reason why the list moves on.
	 * @return <code>true</code> if there is a current track to play, <code>false</code> at the end.
	 */
	public boolean advance(final AdvanceReason reason) {
		if ((this.repeatMode == RepeatMode.ONE_TRACK) && (reason != AdvanceReason.MANUAL)) {
			return this.isValidIndex(this.currentIndex);
		}
		return this.step(1);
	}

	/**
	 * Move to the previous track in the play order; before the first track the list goes round to
	 * the last one only under {@link RepeatMode#ALL_TRACKS}.
	 * @return <code>true</code> if the current track changed, <code>false</code> at the start.
	 */
	public boolean playPrevious() {
		return this.step(-1);
	}

	private boolean step(final int delta) {
		final int count = this.items.size();
		if (count == 0) {
			return false;
		}
		final boolean shuffled = this.mode == PlaylistMode.SHUFFLE;
		if (shuffled && (this.order == null)) {
			this.shuffle();
		}
		int place = -1;
		for (int i = 0; (i < count) && (place < 0); i++) {
			if ((shuffled ? this.order[i] : i) == this.currentIndex) {
				place = i;
			}
		}
		int next = (place < 0) ? 0 : place + delta;
		if ((next < 0) || (next >= count)) {
			if (this.repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			next = (next + count) % count;
		}
		this.currentIndex = shuffled ? this.order[next] : next;
		return true;
	}


	/**
	 * Builds a playlist from a screen's track arrays. <code>withTracks</code> reads them from the
	 * resources as they are; <code>addTracks</code> also expands each podcast feed into its
	 * episodes over HTTP, which {@link #cancel()} may stop from another thread.
	 */
	public static class PlaylistBuilder {

		public String key;

		public Source source = Source.AUTOMATIC;

		public PlaylistMode mode = PlaylistMode.SEQUENTIAL;

		public RepeatMode repeatMode = RepeatMode.OFF;

		public String playlistId;

		public String description, language, category, version, artwork, year, author, url;

		public String[] trackTitles, trackFiles, trackDescriptions;

		private final List<AudioItem> items = new ArrayList<AudioItem>();

		private volatile boolean running, cancelled, built;

		private boolean failed;

		/**
		 * The feed connection open at the moment, which {@link #cancel()} closes.
		 */
		private volatile HttpURLConnection connection;

		/**
		 * Start a playlist for a screen; the caller sets <code>key</code> and
		 * <code>playlistId</code>.
		 * @param context the screen.
		 */
		public PlaylistBuilder(final Context context) {
		}

		/**
		 * Start a rebuild of a playlist that keeps its identity.
		 * @param id the playlist's <code>id</code>.
		 * @param name the playlist's <code>name</code>.
		 */
		public PlaylistBuilder(final String id, final String name) {
			this.playlistId = id;
			this.key = name;
		}

		/**
		 * Add the tracks of four parallel string-arrays; podcast feeds stay as single
		 * {@link AudioItem.Source#PODCAST} items.
		 * @return this builder.
		 */
		public PlaylistBuilder withTracks(final Context context, final int filesRes, final int titlesRes, final int descriptionsRes, final int typesRes) {
			final Resources resources = context.getResources();
			this.add(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
				resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes), false);
			return this;
		}

		/**
		 * Add the tracks of four parallel arrays, each podcast feed replaced by its episodes. A
		 * feed that cannot be read makes {@link #build()} return <code>null</code>.
		 * @return this builder.
		 */
		public PlaylistBuilder addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
			this.running = true;
			try {
				this.add(files, titles, descriptions, types, true);
			} finally {
				this.running = false;
			}
			return this;
		}

		private void add(final String[] files, final String[] titles, final String[] descriptions, final String[] types, final boolean expand) {
			for (int i = 0; (i < files.length) && !this.cancelled && !this.failed; i++) {
				final AudioItem.Source source = sourceOf(types[i]);
				if (expand && (source == AudioItem.Source.PODCAST)) {
					this.addEpisodes(files[i]);
				} else {
					this.items.add(new AudioItem(files[i], titles[i], descriptions[i], source));
				}
			}
		}

		private void addEpisodes(final String feedUrl) {
			try {
				this.connection = (HttpURLConnection) new URL(feedUrl).openConnection();
				// Checked after the field is set, so a cancel either sees the connection or is
				// seen here.
				if (this.cancelled) {
					return;
				}
				final InputStream in = this.connection.getInputStream();
				try {
					final XmlPullParser parser = Xml.newPullParser();
					parser.setInput(in, null);
					this.readFeed(parser);
				} finally {
					in.close();
				}
			} catch (final IOException | XmlPullParserException e) {
				this.failed = true;
			} finally {
				this.connection = null;
			}
		}

		/**
		 * Read an RSS document: each <code>item</code> with an enclosure becomes a remote track,
		 * and the channel's elements fill the metadata.
		 */
		private void readFeed(final XmlPullParser parser) throws XmlPullParserException, IOException {
			AudioItem episode = null;
			String text = null;
			for (int event = parser.getEventType(); (event != XmlPullParser.END_DOCUMENT) && !this.cancelled; event = parser.next()) {
				final String tag = parser.getName();
				if (event == XmlPullParser.START_TAG) {
					text = null;
					if ("item".equals(tag)) {
						episode = new AudioItem(null, null, null, AudioItem.Source.REMOTE);
					} else if ((episode != null) && "enclosure".equals(tag)) {
						episode.uri = parser.getAttributeValue(null, "url");
					} else if ((episode == null) && "image".equals(tag) && (parser.getAttributeValue(null, "href") != null)) {
						this.artwork = parser.getAttributeValue(null, "href");
					}
				} else if (event == XmlPullParser.TEXT) {
					text = parser.getText().trim();
				} else if (event == XmlPullParser.END_TAG) {
					if ("item".equals(tag)) {
						if (episode.uri != null) {
							this.items.add(episode);
						}
						episode = null;
					} else if ((text == null) || text.isEmpty()) {
						// an element without text of its own
					} else if (episode != null) {
						if ("title".equals(tag)) {
							episode.title = text;
						} else if ("description".equals(tag)) {
							episode.description = text;
						}
					} else if (parser.getDepth() == 4) {
						// The only channel grandchild read is the url of the channel's image.
						if ("url".equals(tag)) {
							this.artwork = text;
						}
					} else if (parser.getDepth() == 3) {
						switch (tag) {
							case "description": this.description = text; break;
							case "language": this.language = text; break;
							case "category": this.category = text; break;
							case "author": this.author = text; break;
							case "link": this.url = text; break;
						}
					}
					text = null;
				}
			}
		}

		/**
		 * Stop an expansion running on another thread. The builder then reports
		 * {@link #isCancelled()} and {@link #build()} returns <code>null</code>.
		 */
		public void cancel() {
			this.cancelled = true;
			final HttpURLConnection connection = this.connection;
			if (connection != null) {
				connection.disconnect();
			}
		}

		public boolean isCancelled() {
			return this.cancelled;
		}

		/**
		 * @return <code>true</code> while <code>addTracks</code> runs.
		 */
		public boolean isRunning() {
			return this.running;
		}

		/**
		 * @return <code>true</code> until the playlist is built, except while tracks are added.
		 */
		public boolean isPending() {
			return !this.built && !this.running;
		}

		/**
		 * Make the playlist. Its <code>id</code> and <code>playlistId</code> are the builder's
		 * <code>playlistId</code>, its <code>name</code> the builder's <code>key</code>, and its
		 * folder the assets folder "audio".
		 * @return the playlist, or <code>null</code> if the build was cancelled or a feed failed.
		 */
		public Playlist build() {
			this.built = true;
			if (this.cancelled || this.failed) {
				return null;
			}
			final Playlist playlist = new Playlist(new ArrayList<AudioItem>(this.items));
			playlist.id = this.playlistId;
			playlist.playlistId = this.playlistId;
			playlist.name = this.key;
			playlist.folder = ASSET_FOLDER;
			playlist.source = this.source;
			playlist.mode = this.mode;
			playlist.repeatMode = this.repeatMode;
			playlist.description = this.description;
			playlist.language = this.language;
			playlist.category = this.category;
			playlist.version = this.version;
			playlist.artwork = this.artwork;
			playlist.year = this.year;
			playlist.author = this.author;
			playlist.url = this.url;
			playlist.trackTitles = this.trackTitles;
			playlist.trackFiles = this.trackFiles;
			playlist.trackDescriptions = this.trackDescriptions;
			return playlist;
		}
	}


	/**
	 * Saves a playlist as JSON in the app's private files, or loads one. The file records when it
	 * was saved, which {@link #load(Context, String)} puts in {@link #loadedTimeMillis}.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Set to {@link LoaderState#CANCELLED} from another thread to drop a running load.
		 */
		public volatile LoaderState state = LoaderState.PENDING;

		/**
		 * The time the file was saved, in milliseconds since the epoch.
		 */
		public long loadedTimeMillis;

		private Playlist playlist;

		public PlaylistLoader() {
		}

		/**
		 * @param playlist the playlist to save.
		 */
		public PlaylistLoader(final Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isRunning() {
			return this.state == LoaderState.RUNNING;
		}

		public boolean isPending() {
			return this.state == LoaderState.PENDING;
		}

		public boolean isCancelled() {
			return this.state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return this.state == LoaderState.FAILED;
		}

		/**
		 * Read a saved playlist; {@link #getPlaylist(Context)} then returns it.
		 * @param context the context whose private files hold it.
		 * @param filename the file name.
		 * @throws java.io.FileNotFoundException if there is no such file.
		 * @throws IOException if it cannot be read or is not a saved playlist.
		 */
		public void load(final Context context, final String filename) throws IOException {
			this.state = LoaderState.RUNNING;
			try {
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				final InputStream in = context.openFileInput(filename);
				try {
					final byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0; ) {
						bytes.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				if (this.state == LoaderState.CANCELLED) {
					return;
				}
				final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				this.playlist = fromJson(json);
				this.loadedTimeMillis = json.getLong("saved");
				this.finish();
			} catch (final IOException | JSONException e) {
				this.state = LoaderState.FAILED;
				throw (e instanceof IOException) ? (IOException) e : new IOException(e);
			}
		}

		/**
		 * @return the playlist last loaded, or the one given to the constructor.
		 */
		public Playlist getPlaylist(final Context context) {
			return this.playlist;
		}

		/**
		 * Write the playlist to a private file, replacing any earlier one.
		 * @param context the context whose private files hold it.
		 * @param filename the file name.
		 * @throws IOException if it cannot be written.
		 */
		public void save(final Context context, final String filename) throws IOException {
			this.state = LoaderState.RUNNING;
			try {
				this.loadedTimeMillis = System.currentTimeMillis();
				final byte[] data = toJson(this.playlist).put("saved", this.loadedTimeMillis).toString().getBytes("UTF-8");
				final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(data);
				} finally {
					out.close();
				}
				this.finish();
			} catch (final IOException | JSONException e) {
				this.state = LoaderState.FAILED;
				throw (e instanceof IOException) ? (IOException) e : new IOException(e);
			}
		}

		private void finish() {
			if (this.state == LoaderState.RUNNING) {
				this.state = LoaderState.DONE;
			}
		}

		private static JSONObject toJson(final Playlist playlist) throws JSONException {
			final JSONArray items = new JSONArray();
			for (final AudioItem item : playlist.items) {
				items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
					.put("description", item.description).put("album", item.album)
					.put("artist", item.artist).put("year", item.year).put("source", item.source.name()));
			}
			JSONArray order = null;
			if (playlist.order != null) {
				order = new JSONArray();
				for (final int index : playlist.order) {
					order.put(index);
				}
			}
			return new JSONObject().put("items", items).put("order", order)
				.put("currentIndex", playlist.currentIndex).put("mode", playlist.mode.name())
				.put("repeatMode", playlist.repeatMode.name()).put("playbackState", playlist.playbackState.name())
				.put("id", playlist.id).put("playlistId", playlist.playlistId).put("name", playlist.name)
				.put("folder", playlist.folder).put("source", playlist.source.name())
				.put("description", playlist.description).put("language", playlist.language)
				.put("category", playlist.category).put("version", playlist.version)
				.put("artwork", playlist.artwork).put("year", playlist.year)
				.put("author", playlist.author).put("url", playlist.url)
				.put("trackTitles", strings(playlist.trackTitles)).put("trackFiles", strings(playlist.trackFiles))
				.put("trackDescriptions", strings(playlist.trackDescriptions));
		}

		private static JSONArray strings(final String[] values) {
			return (values == null) ? null : new JSONArray(Arrays.asList(values));
		}

		private static Playlist fromJson(final JSONObject json) throws JSONException {
			final JSONArray array = json.getJSONArray("items");
			final List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < array.length(); i++) {
				final JSONObject o = array.getJSONObject(i);
				final AudioItem item = new AudioItem(text(o, "uri"), text(o, "title"), text(o, "description"),
					AudioItem.Source.valueOf(o.getString("source")));
				item.album = text(o, "album");
				item.artist = text(o, "artist");
				item.year = text(o, "year");
				items.add(item);
			}
			final Playlist playlist = new Playlist(items);
			final JSONArray order = json.optJSONArray("order");
			if (order != null) {
				playlist.order = new int[order.length()];
				for (int i = 0; i < playlist.order.length; i++) {
					playlist.order[i] = order.getInt(i);
				}
			}
			playlist.currentIndex = json.getInt("currentIndex");
			playlist.mode = PlaylistMode.valueOf(json.getString("mode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
			playlist.id = text(json, "id");
			playlist.playlistId = text(json, "playlistId");
			playlist.name = text(json, "name");
			playlist.folder = text(json, "folder");
			playlist.source = Source.valueOf(json.getString("source"));
			playlist.description = text(json, "description");
			playlist.language = text(json, "language");
			playlist.category = text(json, "category");
			playlist.version = text(json, "version");
			playlist.artwork = text(json, "artwork");
			playlist.year = text(json, "year");
			playlist.author = text(json, "author");
			playlist.url = text(json, "url");
			playlist.trackTitles = strings(json, "trackTitles");
			playlist.trackFiles = strings(json, "trackFiles");
			playlist.trackDescriptions = strings(json, "trackDescriptions");
			return playlist;
		}

		/**
		 * @return the string under the key, or <code>null</code> where it was null when saved.
		 */
		private static String text(final JSONObject json, final String key) throws JSONException {
			return json.isNull(key) ? null : json.getString(key);
		}

		private static String[] strings(final JSONObject json, final String key) throws JSONException {
			final JSONArray array = json.optJSONArray(key);
			if (array == null) {
				return null;
			}
			final String[] values = new String[array.length()];
			for (int i = 0; i < values.length; i++) {
				values[i] = array.getString(i);
			}
			return values;
		}
	}
}
