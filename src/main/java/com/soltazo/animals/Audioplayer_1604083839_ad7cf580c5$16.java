/*
 * Listens for the outcome of fetching one audio item, holding the player and that item so each
 * result reaches the player paired with the item it was fetched for.
 */
package com.soltazo.animals;

final class Audioplayer_1604083839_ad7cf580c5$16 implements AudioSource.FetchListener
{
    final Audioplayer_1604083839_ad7cf580c5 player;
    final AudioItem item;

    Audioplayer_1604083839_ad7cf580c5$16(Audioplayer_1604083839_ad7cf580c5 audioplayer , AudioItem item)
    {
        player = audioplayer;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult audioresult)
    {
        // Hands the fetched result for this item to the outer player.
        player.validateAndStart(item, audioresult);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 record their message on the player; any other error code is
        // ignored.
        if (code == -3 || code == -1)
        {
            player.lastErrorMessage = message;
        }
    }
}
