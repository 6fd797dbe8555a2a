package com.Soldeno.LaguLetto;

final class Audio534207$17 implements InfoCallback {
    final Audio534207 outer;
    final AudioItem item;

    Audio534207$17(final Audio534207 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onInfo(final PlaylistInfo info) {
        // Dialog 3 is removed first. Every trackInfo field is set before updateTrackInfoViews
        // reads them and dialog 2 opens.
        outer.removeDialog(3);
        Audio534207.hideTrackStatus(outer);
        outer.trackInfoTitle = item.title;
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio534207.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        Audio534207.refreshPlaylistView(outer);
        outer.showDialog(2);
    }
}
