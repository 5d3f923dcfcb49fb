/*
 * Track-info callback that closes dialog 3, cancels the pending request, fills the outer info
 * fields from the item and the result, updates and refreshes the view, then shows dialog 2.
 */
package com.soltazo.animals;

final class Audioplayer_1604083845_ff1be415a6$17
    implements InfoCallback
{

    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.cancelTrackInfoRequest();
        outer.infoTitle = item.title;
        // A null result blanks artist, album and year instead of keeping values from an earlier
        // track.
        if (trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoYear = trackinfo.year;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        // The comment field is cleared in both branches.
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.updateTrackInfo();
        outer.showingTrackInfo = true;
        outer.refreshControls();
        outer.showDialog(2);
    }

    final Audioplayer_1604083845_ff1be415a6 outer;
    final AudioItem item;

    Audioplayer_1604083845_ff1be415a6$17(Audioplayer_1604083845_ff1be415a6 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
