/*
 * Receives track info for one item, copies it into the activity's track-info fields, and then
 * replaces dialog 3 with dialog 2.
 */
package com.soltazo.animals;

final class AudioplayerActivity$17 implements InfoCallback {
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity$17(AudioplayerActivity audioplayer, AudioItem audioItem) {
        this.activity = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.onProgressDialogRemoved();
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank; title and
        // description come from the item, never from the lookup.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoComment = "";
        activity.trackInfoDescription = item.description;
        activity.onTrackInfoChanged();
        // The flag is raised after all fields are set and before the dialog is prepared and shown.
        activity.trackInfoReady = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
