package com.Soldeno.LaguLetto;

/**
 * Listener for a stream-info lookup on Audio534207; results go to showTrackInfo.
 */
final class Audio534207_StreamInfoListener implements StreamInfoTask.PlaylistListener {
    final Audio534207 outer;
    final AudioItem item;

    Audio534207_StreamInfoListener(final Audio534207 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(final PlaylistResult result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onStatusChanged(final String badHtml, final int reason) {
        // Only reasons BAD_STATUS and NO_STATUS keep the HTML. Any other reason is dropped, and
        // lastBadHtml keeps its earlier value.
        if (reason == StreamInfoTask.BAD_STATUS || reason == StreamInfoTask.NO_STATUS) {
            outer.lastBadHtml = badHtml;
        }
    }
}
