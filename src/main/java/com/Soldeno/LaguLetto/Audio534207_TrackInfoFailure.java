package com.Soldeno.LaguLetto;

import android.widget.Toast;

final class Audio534207_TrackInfoFailure implements Runnable {
    final Audio534207 outer;

    Audio534207_TrackInfoFailure(final Audio534207 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Closes the progress dialog and reports failure with a long toast. No trackInfo field
        // changes.
        outer.removeDialog(Audio534207.DIALOG_PROGRESS);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
