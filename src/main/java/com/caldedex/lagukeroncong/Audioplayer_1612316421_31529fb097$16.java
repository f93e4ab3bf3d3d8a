package com.caldedex.lagukeroncong;

final class Audioplayer_1612316421_31529fb097$16 implements TrackLookup.DownloadListener {
    final Audioplayer_1612316421_18d7f8dfab page;
    final AudioItem item;

    Audioplayer_1612316421_31529fb097$16(Audioplayer_1612316421_18d7f8dfab activity, AudioItem audioItem) {
        this.page = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackResult(LookupResult result) {
        // The lookup result is handed back to the activity for the item captured at creation.
        Audioplayer_1612316421_18d7f8dfab.applyLookupResult(this.page, this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only a failed download or no network stores the message; any other error code is
        // ignored.
        if (code == TrackLookup.ERROR_DOWNLOAD || code == TrackLookup.ERROR_NO_NETWORK) {
            this.page.failedUrl = message;
        }
    }
}
