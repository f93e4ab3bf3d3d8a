package com.caldedex.lagukeroncong;

/**
 * Fallback that shows the info dialog with only the item's title and file. Every tag field is set
 * blank.
 */
final class Audioplayer_1612316421_8d4a00ad11$18 implements Runnable {
    final Audioplayer_1612316421_18d7f8dfab this$0;
    final AudioItem val$item;

    Audioplayer_1612316421_8d4a00ad11$18(Audioplayer_1612316421_18d7f8dfab audioplayer_1612316421_8d4a00ad11, AudioItem audioitem) {
        this$0 = audioplayer_1612316421_8d4a00ad11;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1612316421_18d7f8dfab.access$5300(this$0);
        Audioplayer_1612316421_18d7f8dfab.access$5500(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        Audioplayer_1612316421_18d7f8dfab.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
