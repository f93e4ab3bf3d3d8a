package com.caldedex.lagukeroncong;

final class Audioplayer_1612316421_31529fb097$17 implements TrackInfoListener {
    final /* synthetic */ Audioplayer_1612316421_31529fb097 this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1612316421_31529fb097$17(Audioplayer_1612316421_31529fb097 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this.this$0.removeDialog(3);
        Audioplayer_1612316421_31529fb097.clearTrackInfo(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.artist = trackInfo.artist;
            this.this$0.album = trackInfo.album;
            this.this$0.genre = trackInfo.genre;
        } else {
            // With no track info, the fields are set to empty strings rather than left at their
            // previous values.
            this.this$0.artist = "";
            this.this$0.album = "";
            this.this$0.genre = "";
        }
        this.this$0.trackUrl = "";
        this.this$0.trackPath = this.val$item.path;
        // The fields are assigned before refreshTrackView and showDialog, so both see this item's
        // values.
        Audioplayer_1612316421_31529fb097.refreshTrackView(this.this$0);
        this.this$0.showInfo = true;
        Audioplayer_1612316421_31529fb097.resetPlayback(this.this$0);
        this.this$0.showDialog(2);
    }
}
