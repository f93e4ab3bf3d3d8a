package com.caldedex.lagukeroncong;

final class Audioplayer_1612316421_31529fb097$18 implements Runnable {
    final /* synthetic */ Audioplayer_1612316421_18d7f8dfab this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1612316421_31529fb097$18(Audioplayer_1612316421_18d7f8dfab activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Same outcome as the track-info callback with no info, except that access$5500 runs
        // before the fields are set.
        this.this$0.removeDialog(3);
        Audioplayer_1612316421_18d7f8dfab.access$5300(this.this$0);
        Audioplayer_1612316421_18d7f8dfab.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$item.path;
        // The title and path come from the captured item; the other fields are left empty.
        Audioplayer_1612316421_18d7f8dfab.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
