package com.caldedex.lagukeroncong;

final class Audioplayer_1612316421_31529fb097$17 implements TrackInfoListener {
    final /* synthetic */ Audioplayer_1612316421_18d7f8dfab this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1612316421_31529fb097$17(Audioplayer_1612316421_18d7f8dfab activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this.this$0.removeDialog(3);
        Audioplayer_1612316421_18d7f8dfab.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        } else {
            // With no track info, the fields are set to empty strings rather than left at their
            // previous values.
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$item.path;
        // The fields are assigned before access$5100 and showDialog, so both see this item's
        // values.
        Audioplayer_1612316421_18d7f8dfab.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audioplayer_1612316421_18d7f8dfab.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
