package com.melvaro.burung.jalak.kebo.gacor;

import android.widget.Toast;

final class Audio525649$19 implements Runnable {

    Audio525649$19(Audio525649 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. The progress dialog is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio525649 owner;
}
