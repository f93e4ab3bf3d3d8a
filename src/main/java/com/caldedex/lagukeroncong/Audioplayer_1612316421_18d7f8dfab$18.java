package com.caldedex.lagukeroncong;

/**
 * Fills the same fields as the track info listener, for the case with no track info.
 */
final class Audioplayer_1612316421_18d7f8dfab$18 implements Runnable
{
	final Audioplayer_1612316421_18d7f8dfab this$0;
	final AudioItem val$item;
	
	Audioplayer_1612316421_18d7f8dfab$18(Audioplayer_1612316421_18d7f8dfab playlistpage, AudioItem audioitem)
	{
		this.this$0 = playlistpage;
		val$item = audioitem;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audioplayer_1612316421_18d7f8dfab.access$5300(this$0);
		Audioplayer_1612316421_18d7f8dfab.access$5500(this$0);
		this$0.infoTitle = val$item.title;
		// Artist, album, genre and comment are all blank here; only the title and path come from
		// the item.
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoPath = val$item.path;
		Audioplayer_1612316421_18d7f8dfab.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
