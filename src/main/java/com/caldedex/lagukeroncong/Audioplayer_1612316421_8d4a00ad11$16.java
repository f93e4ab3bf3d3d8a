package com.caldedex.lagukeroncong;

/**
 * Track-info callback bound to one AudioItem. It forwards results to the enclosing activity.
 */
final class Audioplayer_1612316421_8d4a00ad11$16 implements TrackLookup.DownloadListener {
    final Audioplayer_1612316421_18d7f8dfab page;
    final AudioItem item;

    Audioplayer_1612316421_8d4a00ad11$16(Audioplayer_1612316421_18d7f8dfab activity, AudioItem audioitem) {
        page = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackResult(LookupResult info) {
        Audioplayer_1612316421_18d7f8dfab.applyLookupResult(page, item, info);
    }

    @Override
    public final void onError(String message, int code) {
        // Only a failed download or no network records the message. All other error codes are
        // dropped silently.
        if (code == TrackLookup.ERROR_DOWNLOAD || code == TrackLookup.ERROR_NO_NETWORK)
            page.failedUrl = message;
    }
}
