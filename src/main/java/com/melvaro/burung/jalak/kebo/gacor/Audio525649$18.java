package com.melvaro.burung.jalak.kebo.gacor;

final class Audio525649$18 implements Runnable {

    Audio525649$18(Audio525649 audio, AudioItem item) {
        owner = audio;
        track = item;
    }

    @Override
    public final void run() {
        // This is the fallback when no info is fetched: only the title and description are filled
        // in, and the other fields are cleared.
        owner.removeDialog(3);
        Audio525649.access$5300(owner);
        Audio525649.access$5500(owner);
        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        Audio525649.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio525649 owner;
    final AudioItem track;
}
