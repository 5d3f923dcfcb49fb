/*
 * Runnable that opens the track-info dialog for one item using only its title and description,
 * with artist, album, year and comment left blank.
 */
package com.soltazo.animals;

final class AudioplayerActivity$18 implements Runnable {
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity$18(AudioplayerActivity audioplayer, AudioItem audioItem) {
        this.activity = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.onProgressDialogRemoved();
        // Unlike the callback that carries lookup data, this prepares the dialog before the fields
        // are filled in.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoComment = "";
        activity.trackInfoDescription = item.description;
        activity.onTrackInfoChanged();
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
