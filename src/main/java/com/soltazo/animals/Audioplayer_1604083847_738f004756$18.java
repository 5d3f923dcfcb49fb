/*
 * Closes dialog 3, clears artist, title, album and comment, keeps the item's id and filename, and
 * opens dialog 2 in editing mode; answers are prepared before the fields are set.
 */
package com.soltazo.animals;

final class Audioplayer_1604083847_738f004756$18
        implements Runnable {
    final Audioplayer_1604083847_738f004756 owner;
    final AudioItem item;
    Audioplayer_1604083847_738f004756$18(
            Audioplayer_1604083847_738f004756 owner,
            AudioItem nowplaying) {
        this.owner = owner;
        this.item = nowplaying;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.setupRecordingAnswers();
        owner._setupFileAnswers();
        owner.trackId = item.id;
        owner.trackArtist = "";//person
        owner.trackTitle = "";//track
        owner.trackAlbum = "";//album
        owner.trackComment = "";
        owner.trackFilename = item.filename;
        owner.edit_track_answer();
        owner.editingTrack = true;
        owner.showDialog(2);
    }
}
