/*
 * Runnable that shows dialog 2 with only the item's title and description and blank artist, album,
 * year and comment, setting showingTrackInfo and refreshing the controls before it fills the
 * fields.
 */
package com.soltazo.animals;

final class Audioplayer_1604083845_ff1be415a6$18
    implements Runnable
{

    public final void run()
    {
        outer.removeDialog(3);
        outer.cancelTrackInfoRequest();
        outer.showingTrackInfo = true;
        outer.refreshControls();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.updateTrackInfo();
        outer.showDialog(2);
    }

    final Audioplayer_1604083845_ff1be415a6 outer;
    final AudioItem item;

    Audioplayer_1604083845_ff1be415a6$18(Audioplayer_1604083845_ff1be415a6 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
