/*
 * Callback counterpart of ShowTrackInfoRunnable: it fills the owner's track-info fields and shows
 * the info dialog, but takes artist, album and year from the TrackInfo it receives, and refreshes
 * the controls only after infoReady is set.
 */
package com.soltazo.animals;

final class TrackInfoCallback implements InfoCallback {

    final Audioplayer_1604083833_4bfdbbf37b owner;
    final AudioItem item;

    TrackInfoCallback(Audioplayer_1604083833_4bfdbbf37b audioPlayerActivity, AudioItem track) {
        owner = audioPlayerActivity;
        item = track;
    }

    @Override
    public void onInfo(TrackInfo status) {
        owner.removeDialog(3);
        owner.hideProgress();
        owner.infoTitle = item.title;
        // A null TrackInfo still shows the dialog, with the title and path filled and the other
        // fields blank.
        if (status != null) {
            owner.infoArtist = status.artist;
            owner.infoAlbum = status.album;
            owner.infoYear = status.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }

        owner.infoComment = "";
        owner.infoPath = item.path;
        
        owner.updateTrackInfo();

        owner.infoReady = true;
        owner.refreshControls();
        owner.showDialog(2);
    }
    
}
