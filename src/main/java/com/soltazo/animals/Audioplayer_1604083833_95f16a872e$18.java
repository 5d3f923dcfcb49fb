package com.soltazo.animals;

/**
 * Fallback that shows dialog 2 with only the item's own title and description.
 */
final class Audioplayer_1604083833_95f16a872e$18 implements Runnable {
    Audioplayer_1604083833_95f16a872e$18(Audioplayer_1604083833_95f16a872e audioplayer_1604083833_95f16a872e, AudioItem audioitem) {
        owner = audioplayer_1604083833_95f16a872e;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1604083833_95f16a872e.access$5300(owner);
        // Unlike the InfoCallback path, access$5500 runs here before the fields are set and the
        // loaded flag is raised.
        Audioplayer_1604083833_95f16a872e.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audioplayer_1604083833_95f16a872e.access$5100(owner);
        owner.trackInfoLoaded = true;
        owner.showDialog(2);
    }
    
    final Audioplayer_1604083833_95f16a872e owner;
    final AudioItem item;
}
