package com.caldedex.lagukeroncong;

final class Audioplayer_1612316421_31529fb097$18 implements Runnable {
    final /* synthetic */ Audioplayer_1612316421_31529fb097 this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1612316421_31529fb097$18(Audioplayer_1612316421_31529fb097 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Same outcome as the track-info callback with no info, except that resetPlayback runs
        // before the fields are set.
        this.this$0.removeDialog(3);
        Audioplayer_1612316421_31529fb097.clearTrackInfo(this.this$0);
        Audioplayer_1612316421_31529fb097.resetPlayback(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.artist = "";
        this.this$0.album = "";
        this.this$0.genre = "";
        this.this$0.trackUrl = "";
        this.this$0.trackPath = this.val$item.path;
        // The title and path come from the captured item; the other fields are left empty.
        Audioplayer_1612316421_31529fb097.refreshTrackView(this.this$0);
        this.this$0.showInfo = true;
        this.this$0.showDialog(2);
    }
}
