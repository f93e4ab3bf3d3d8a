package com.caldedex.lagukeroncong;

/**
 * Fills the info fields from the item and the tags that were read, then shows dialog 2 in place of
 * dialog 3.
 */
final class Audioplayer_1612316421_8d4a00ad11$17 implements TrackInfoListener {
    final Audioplayer_1612316421_18d7f8dfab this$0;
    final AudioItem val$item;

    Audioplayer_1612316421_8d4a00ad11$17(Audioplayer_1612316421_18d7f8dfab audioplayer_1612316421_8d4a00ad11, AudioItem audioitem) {
        this$0 = audioplayer_1612316421_8d4a00ad11;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo tags) {
        this$0.removeDialog(3);
        Audioplayer_1612316421_18d7f8dfab.access$5300(this$0);
        this$0.infoTitle = val$item.title;
        // Null tags leave artist, album and genre blank instead of null. The comment field is
        // always cleared.
        if (tags != null) {
            this$0.infoArtist = tags.artist;
            this$0.infoAlbum = tags.album;
            this$0.infoGenre = tags.genre;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        Audioplayer_1612316421_18d7f8dfab.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audioplayer_1612316421_18d7f8dfab.access$5500(this$0);
        this$0.showDialog(2);
    }
}
