package com.Soldeno.LaguLetto;

final class Audio534203$17 implements InfoCallback {
    final Audio534203 outer;
    final AudioItem item;

    Audio534203$17(final Audio534203 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onInfo(final PlaylistInfo info) {
        // Dialog 3 is removed first. Every trackInfo field is set before updateTrackInfoViews
        // reads them and dialog 2 opens.
        outer.removeDialog(3);
        Audio534203.hideTrackStatus(outer);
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
        Audio534203.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        Audio534203.refreshPlaylistView(outer);
        outer.showDialog(2);
    }
}
