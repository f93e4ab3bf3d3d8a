package com.caldedex.lagukeroncong;

final class Audioplayer_1612316421_18d7f8dfab$17 implements TrackInfoListener
{
	final Audioplayer_1612316421_18d7f8dfab this$0;
	final AudioItem val$item;
	
	Audioplayer_1612316421_18d7f8dfab$17(Audioplayer_1612316421_18d7f8dfab playlistpage, AudioItem audioitem)
	{
		this.this$0 = playlistpage;
		val$item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		this$0.removeDialog(3);
		Audioplayer_1612316421_18d7f8dfab.access$5300(this$0);
		this$0.infoTitle = val$item.title;
		// Without track info, artist, album and genre become empty strings rather than null.
		if (null != trackinfo)
		{
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoGenre = trackinfo.genre;
		} else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoComment = "";
		this$0.infoPath = val$item.path;
		Audioplayer_1612316421_18d7f8dfab.access$5100(this$0);
		// The flag and the fields are set before showDialog(2) is called.
		this$0.showingTrackInfo = true;
		Audioplayer_1612316421_18d7f8dfab.access$5500(this$0);
		this$0.showDialog(2);
	}
}
