package com.caldedex.lagukeroncong;

/**
 * Forwards the lookup result for the captured item to the page and records failed URLs.
 */
final class Audioplayer_1612316421_18d7f8dfab$16 implements TrackLookup.DownloadListener
{
	final Audioplayer_1612316421_18d7f8dfab page;
	final AudioItem item;
	
	Audioplayer_1612316421_18d7f8dfab$16(Audioplayer_1612316421_18d7f8dfab playlistpage, AudioItem audioitem)
	{
		this.page = playlistpage;
		item = audioitem;
	}
	
	@Override
	public final void onTrackResult(LookupResult result)
	{
		Audioplayer_1612316421_18d7f8dfab.applyLookupResult(page, item, result);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only a failed download or no network records the URL. Other error codes are ignored.
		if (code == TrackLookup.ERROR_DOWNLOAD || code == TrackLookup.ERROR_NO_NETWORK)
			page.failedUrl = url;
	}
}
