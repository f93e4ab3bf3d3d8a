package com.caldedex.lagukeroncong;

/**
 * Fills the same fields as the track info listener, for the case with no track info.
 */
final class Audioplayer_1612316421_18d7f8dfab$18 implements Runnable
{
	final Audioplayer_1612316421_18d7f8dfab page;
	final AudioItem item;
	
	Audioplayer_1612316421_18d7f8dfab$18(Audioplayer_1612316421_18d7f8dfab playlistpage, AudioItem audioitem)
	{
		this.page = playlistpage;
		item = audioitem;
	}
	
	@Override
	public final void run()
	{
		page.removeDialog(3);
		Audioplayer_1612316421_18d7f8dfab.clearTrackInfo(page);
		Audioplayer_1612316421_18d7f8dfab.removeInfoDialog(page);
		page.infoTitle = item.title;
		// Artist, album, genre and comment are all blank here; only the title and path come from
		// the item.
		page.infoArtist = "";
		page.infoAlbum = "";
		page.infoGenre = "";
		page.infoComment = "";
		page.infoPath = item.path;
		Audioplayer_1612316421_18d7f8dfab.buildInfoText(page);
		page.showingTrackInfo = true;
		page.showDialog(2);
	}
}
