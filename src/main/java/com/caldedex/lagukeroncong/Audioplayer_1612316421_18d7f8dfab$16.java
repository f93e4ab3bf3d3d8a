package com.caldedex.lagukeroncong;

/**
 * Forwards the lookup result for the captured item to the page and records failed URLs.
 */
final class Audioplayer_1612316421_18d7f8dfab$16 implements TrackLookup.DownloadListener
{
	final Audioplayer_1612316421_18d7f8dfab this$0;
	final AudioItem val$item;
	
	Audioplayer_1612316421_18d7f8dfab$16(Audioplayer_1612316421_18d7f8dfab playlistpage, AudioItem audioitem)
	{
		this.this$0 = playlistpage;
		val$item = audioitem;
	}
	
	@Override
	public final void onTrackResult(LookupResult result)
	{
		Audioplayer_1612316421_18d7f8dfab.access$3300(this$0, val$item, result);
	}

	@Override
	public final void onError(String url, int i)
	{
		// Only a failed download or no network records the URL. Other error codes are ignored.
		if (i == TrackLookup.ERROR_DOWNLOAD || i == TrackLookup.ERROR_NO_NETWORK)
			this$0.failedUrl = url;
	}
}
