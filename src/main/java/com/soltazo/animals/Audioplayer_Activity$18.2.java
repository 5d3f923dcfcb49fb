package com.soltazo.animals;

/**
 * Used instead of the info callback when no metadata is fetched: uses title and description only
 * and leaves the other fields empty.
 */
final class Audioplayer_Activity$18
 implements Runnable
{
 final Audioplayer_Activity outer;

 final AudioItem item;

 Audioplayer_Activity$18(Audioplayer_Activity ap, AudioItem item)
 {
  this.outer = ap; this.item = item;
 }

 @Override
 public final void run()
 {
  outer.removeDialog(3);
  outer.showPlaybackMessage();
  outer.updatePlaylistActions();
  outer.trackTitle = item.title;
  outer.trackArtist = "";
  outer.trackAlbum = "";
  outer.trackGenre = "";
  outer.trackComment = "";
  outer.trackDescription = item.description;
  outer.updateFavoriteItemHighlight();
  // Here updatePlaylistActions runs before the fields are filled, unlike the info callback, where
  // it runs after.
  outer.trackInfoReady = true;
  outer.showDialog(2);
 }
}
