/*
 * Fills the activity's track fields once track info arrives for an item, then swaps dialog 3 for
 * dialog 2. The title and description come from the item, and artist, album and genre come from
 * the info.
 */
package com.soltazo.animals;

final class Audioplayer_Activity$17
 implements InfoCallback
{
 final Audioplayer_Activity outer;

 final AudioItem item;

 Audioplayer_Activity$17(Audioplayer_Activity ap, AudioItem item)
 {
  this.outer = ap; this.item = item;
 }

 @Override
 public final void onInfo(TrackInfo trackInfo)
 {
  TrackInfo info = trackInfo;
  outer.removeDialog(3);
  outer.showPlaybackMessage();
  outer.trackTitle = item.title;
  // A null info still counts as ready; artist, album and genre are then blanked, and the comment
  // is cleared in both cases.
  if (info != null)
  {
   outer.trackArtist = info.artist;
   outer.trackAlbum = info.album;
   outer.trackGenre = info.genre;
  }
  else
  {
   outer.trackArtist = "";
   outer.trackAlbum = "";
   outer.trackGenre = "";
  }
  outer.trackComment = "";
  outer.trackDescription = item.description;
  outer.updateFavoriteItemHighlight();
  // The flag is set before updatePlaylistActions, so that call already sees the track as ready.
  outer.trackInfoReady = true;
  outer.updatePlaylistActions();
  outer.showDialog(2);
 }
}
