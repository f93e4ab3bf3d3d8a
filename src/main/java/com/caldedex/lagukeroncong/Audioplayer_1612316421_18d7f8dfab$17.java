package com.caldedex.lagukeroncong;

final class Audioplayer_1612316421_18d7f8dfab$17 implements TrackInfoListener
{
	final Audioplayer_1612316421_18d7f8dfab page;
	final AudioItem item;
	
	Audioplayer_1612316421_18d7f8dfab$17(Audioplayer_1612316421_18d7f8dfab playlistpage, AudioItem audioitem)
	{
		this.page = playlistpage;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		page.removeDialog(3);
		Audioplayer_1612316421_18d7f8dfab.clearTrackInfo(page);
		page.infoTitle = item.title;
		// Without track info, artist, album and genre become empty strings rather than null.
		if (null != trackinfo)
		{
			page.infoArtist = trackinfo.artist;
			page.infoAlbum = trackinfo.album;
			page.infoGenre = trackinfo.genre;
		} else
		{
			page.infoArtist = "";
			page.infoAlbum = "";
			page.infoGenre = "";
		}
		page.infoComment = "";
		page.infoPath = item.path;
		Audioplayer_1612316421_18d7f8dfab.buildInfoText(page);
		// The flag and the fields are set before showDialog(2) is called.
		page.showingTrackInfo = true;
		Audioplayer_1612316421_18d7f8dfab.removeInfoDialog(page);
		page.showDialog(2);
	}
}
