/*
 * Fills the owner's track-info fields from the AudioItem alone, with blank artist, album, year and
 * comment, then marks the info ready and swaps the progress dialog for the info dialog.
 */
package com.soltazo.animals;

final class ShowTrackInfoRunnable implements Runnable {

    final Audioplayer_1604083833_4bfdbbf37b owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audioplayer_1604083833_4bfdbbf37b audioPlayerActivity, AudioItem track) {
        owner = audioPlayerActivity;
        item = track;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        owner.hideProgress();
        owner.refreshControls();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        
        owner.infoComment = "";
        owner.infoPath = item.path;
        
        owner.updateTrackInfo();
        
        owner.infoReady = true;
        owner.showDialog(2);
    }
    
}
