package com.melvaro.burung.jalak.kebo.gacor;

final class Audio525649$16 implements TrackMetadataTask.MediaCallback {

    Audio525649$16(Audio525649 audio, AudioItem item) {
        owner = audio;
        track = item;
    }

    @Override
    public final void onLoaded(ListenerStats info) {
        // Passes the loaded stats on to the owner for this track.
        Audio525649.access$3300(owner, track, info);
    }

    @Override
    public final void onStatus(String html, int mediaType) {
        // only the statuses -3 and -1 keep the text
        if (mediaType != -3 && mediaType != -1) {
            return;
        }
        owner.lastHtml = html;
    }

    final Audio525649 owner;
    final AudioItem track;
}
