package com.melvaro.burung.jalak.kebo.gacor;

final class Audio525649$17 implements TrackInfoCallback {

    Audio525649$17(Audio525649 audio, AudioItem item) {
        owner = audio;
        track = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog 3 is removed before the info dialog 2 is shown.
        owner.removeDialog(3);
        Audio525649.access$5300(owner);
        owner.trackInfoTitle = track.title;
        // With no track info, the artist, album and year are cleared to empty strings, so no
        // values from an earlier track remain.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always empty for this kind of track.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        Audio525649.access$5100(owner);
        // The flag is set before the dialog opens.
        owner.showingTrackInfo = true;
        Audio525649.access$5500(owner);
        owner.showDialog(2);
    }

    final Audio525649 owner;
    final AudioItem track;
}
