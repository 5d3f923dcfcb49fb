package com.soltazo.animals;

final class Audioplayer_1604083842_ced91f5625$17 implements InfoCallback
{
	final Audioplayer_1604083842_ced91f5625 this$0;
	final AudioItem val$item;


	Audioplayer_1604083842_ced91f5625$17(Audioplayer_1604083842_ced91f5625 player, AudioItem item)
	{
		this$0 = player;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// The same dialog ids 3 and 2 are used by $18; keep the two classes matching.
		this$0.removeDialog(3);
		Audioplayer_1604083842_ced91f5625.access$5300(this$0);
		this$0.infoTitle = val$item.title;
		// A null trackInfo leaves empty strings, not null, so the dialog fields are always set.
		if (trackInfo != null)
		{
			this$0.infoName = trackInfo.name;
			this$0.infoSummary = trackInfo.summary;
			this$0.infoSource = trackInfo.source;
		} else
		{
			this$0.infoName = "";
			this$0.infoSummary = "";
			this$0.infoSource = "";
		}
		// infoExtra is always cleared; only title and details come from the item.
		this$0.infoExtra = "";
		this$0.infoDetails = val$item.details;
		Audioplayer_1604083842_ced91f5625.access$5100(this$0);
		this$0.infoDialogShown = true;
		Audioplayer_1604083842_ced91f5625.access$5500(this$0);
		this$0.showDialog(2);
	}
}
