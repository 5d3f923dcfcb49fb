/*
 * Closes dialog 3 and fills the owner's track fields from the info, or with empty strings when it
 * is null, then opens dialog 2 in editing mode.
 */
package com.soltazo.animals;

final class Audioplayer_1604083847_738f004756$17
        implements InfoCallback {
    final Audioplayer_1604083847_738f004756 owner;
    final AudioItem item;
    Audioplayer_1604083847_738f004756$17(
            Audioplayer_1604083847_738f004756 owner,
            AudioItem nowplaying) {
        this.owner = owner;
        this.item = nowplaying;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.setupRecordingAnswers();
        owner.trackId = item.id;
        if (info != null) {
            owner.trackArtist = info.artist;
            owner.trackTitle = info.title;
            owner.trackAlbum = info.album;
        } else {
            owner.trackArtist = "";
            owner.trackTitle = "";
            owner.trackAlbum = "";
        }
        // The comment is cleared whether or not info arrived.
        owner.trackComment = "";
        owner.trackFilename = item.filename;
        owner.edit_track_answer();
        // Set after edit_track_answer and before showDialog(2).
        owner.editingTrack = true;
        owner._setupFileAnswers();
        owner.showDialog(2);
    }
}
