package com.soltazo.animals;

/**
 * Fills in the track info fields once lookup finishes, then swaps dialog 3 for dialog 2.
 */
final class Audioplayer_1604083843_6a9d315102$17 implements TrackInfoCallback 
{
	final AudioItem val$item;
	final Audioplayer_1604083843_6a9d315102 val$service;
	
	Audioplayer_1604083843_6a9d315102$17(Audioplayer_1604083843_6a9d315102 audioservice1, AudioItem audioitem1)
	{
		val$service = audioservice1;
		val$item = audioitem1;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown so both are never on screen at once.
		val$service.removeDialog(3);
		Audioplayer_1604083843_6a9d315102.access$5300(val$service);
		val$service.infoTitle = val$item.title;
		// A null result still opens the dialog, with empty artist, album and genre.
		if (trackinfo != null)
		{
			val$service.infoArtist = trackinfo.artist;
			val$service.infoAlbum = trackinfo.album;
			val$service.infoGenre = trackinfo.genre;
		} else
		{
			val$service.infoArtist = "";
			val$service.infoAlbum = "";
			val$service.infoGenre = "";
		}
		val$service.infoComment = "";
		val$service.infoDescription = val$item.description;
		Audioplayer_1604083843_6a9d315102.access$5100(val$service);
		val$service.showingTrackInfo = true;
		Audioplayer_1604083843_6a9d315102.access$5500(val$service);
		val$service.showDialog(2);
	}
}
