package com.soltazo.animals;

final class Audioplayer_1604083842_ced91f5625$18 implements Runnable
{
	final Audioplayer_1604083842_ced91f5625 this$0;
	final AudioItem val$item;

	Audioplayer_1604083842_ced91f5625$18(Audioplayer_1604083842_ced91f5625 player, AudioItem item)
	{
		this$0 = player;
		val$item = item;
	}

	@Override
	public final void run()
	{
		// This is the same as $17 with no trackInfo, except that access$5500 is called before the
		// fields are set.
		this$0.removeDialog(3);
		Audioplayer_1604083842_ced91f5625.access$5300(this$0);
		Audioplayer_1604083842_ced91f5625.access$5500(this$0);
		this$0.infoTitle = val$item.title;
		this$0.infoName = "";
		this$0.infoSummary = "";
		this$0.infoSource = "";
		this$0.infoExtra = "";
		this$0.infoDetails = val$item.details;
		Audioplayer_1604083842_ced91f5625.access$5100(this$0);
		this$0.infoDialogShown = true;
		this$0.showDialog(2);
	}
}
