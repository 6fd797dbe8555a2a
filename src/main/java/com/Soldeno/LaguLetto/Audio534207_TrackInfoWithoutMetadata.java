package com.Soldeno.LaguLetto;

final class Audio534207_TrackInfoWithoutMetadata implements Runnable {
    final Audio534207 outer;
    final AudioItem item;

    Audio534207_TrackInfoWithoutMetadata(final Audio534207 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Has the same outcome as a null info in the InfoCallback. Only the title and description
        // come from the item, and every other field is blanked before the track info dialog.
        outer.removeDialog(Audio534207.DIALOG_PROGRESS);
        outer.stopBlinking();
        outer.refreshPlaylistView();
        outer.trackInfoTitle       = item.title;
        outer.trackInfoArtist      = "";
        outer.trackInfoAlbum       = "";
        outer.trackInfoYear        = "";
        outer.trackInfoShoutcast   = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio534207.DIALOG_TRACK_INFO);
    }
}
