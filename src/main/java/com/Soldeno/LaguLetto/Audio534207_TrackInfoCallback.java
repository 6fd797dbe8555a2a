/*
 * Takes the tags read for one item and copies them, with the item's title and description, into
 * the track info fields of Audio534207. It then updates the views, refreshes the playlist and
 * opens the track info dialog.
 */
package com.Soldeno.LaguLetto;

final class Audio534207_TrackInfoCallback implements InfoCallback {
    final Audio534207 outer;
    final AudioItem item;

    Audio534207_TrackInfoCallback(final Audio534207 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(final PlaylistInfo info) {
        // The progress dialog is removed first. Every trackInfo field is set before
        // updateTrackInfoViews reads them and the track info dialog opens.
        outer.removeDialog(Audio534207.DIALOG_PROGRESS);
        outer.stopBlinking();
        outer.trackInfoTitle = item.title;
        // Without info, artist, album and year become empty strings rather than keeping an earlier
        // item's values.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Cleared on both paths.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.refreshPlaylistView();
        outer.showDialog(Audio534207.DIALOG_TRACK_INFO);
    }
}
