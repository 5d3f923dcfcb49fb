/*
 * Fetch listener that passes each fetched result, along with its item, to the outer player, and
 * records a status message there only for codes -3 and -1.
 */
package com.soltazo.animals;

final class Audioplayer_1604083845_ff1be415a6$16
    implements AudioSource.FetchListener
{

    public final void onFetched(AudioResult audioresult)
    {
        outer.onAudioFetched(item, audioresult);
    }

    public final void onStatus(String message, int code)
    {
        // Any other code is ignored and leaves the stored errorMessage unchanged.
        if (code == -3 || code == -1)
        {
            outer.errorMessage = message;
            return;
        } else
        {
            return;
        }
    }

    final Audioplayer_1604083845_ff1be415a6 outer;
    final AudioItem item;

    Audioplayer_1604083845_ff1be415a6$16(Audioplayer_1604083845_ff1be415a6 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
