/*
 * Fetch listener for one audio item: a result is handed to the player's validateAndStart together
 * with the item captured at construction, and some status callbacks record the reported mime type
 * on the player.
 */
package com.soltazo.animals;

final class Audioplayer_1604083838_e8569bd3d3$16 implements TrackFetcher.FetchListener
{
    final Audioplayer_1604083838_e8569bd3d3 player;
    final AudioItem audioItem;

    Audioplayer_1604083838_e8569bd3d3$16(Audioplayer_1604083838_e8569bd3d3 audplayer, AudioItem audioItem)
    {
        player = audplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(AudioResult audioResult)
    {
        player.validateAndStart(audioItem, audioResult);
    }

    @Override
    public final void onStatus(String mimeType, int code)
    {
        // Only codes -1 and -3 store the mime type; any other code is ignored.
        switch(code)
        {
            case -1: 
            case -3: 
                player.mimeType = mimeType;
                break;
        }
    }
}
