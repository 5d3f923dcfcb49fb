package com.soltazo.animals;

/**
 * Fallback that shows the dialog with only the item's title and description and blanks out the
 * other fields.
 */
final class Audioplayer_1604083843_6a9d315102$18 implements Runnable
{
	final AudioItem val$item;
	final Audioplayer_1604083843_6a9d315102 val$service;
	
	Audioplayer_1604083843_6a9d315102$18(Audioplayer_1604083843_6a9d315102 audioservice1, AudioItem audioitem1)
	{
		val$service = audioservice1;
		val$item = audioitem1;
	}

	@Override
	public final void run()
	{
		val$service.removeDialog(3);
		Audioplayer_1604083843_6a9d315102.access$5300(val$service);
		// This runs access$5500 before the fields are set, whereas the callback in $17 runs it
		// afterwards.
		Audioplayer_1604083843_6a9d315102.access$5500(val$service);
		val$service.infoTitle = val$item.title;
		val$service.infoArtist = "";
		val$service.infoAlbum = "";
		val$service.infoGenre = "";
		val$service.infoComment = "";
		val$service.infoDescription = val$item.description;
		Audioplayer_1604083843_6a9d315102.access$5100(val$service);
		val$service.showingTrackInfo = true;
		val$service.showDialog(2);
	}
}
