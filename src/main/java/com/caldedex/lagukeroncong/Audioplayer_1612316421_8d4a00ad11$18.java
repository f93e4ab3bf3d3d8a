/*
 * Fills the page's info fields with only the item's title and path, blanking artist, album, genre
 * and comment, after closing dialog 3 and clearing earlier info, then builds the text and shows
 * dialog 2.
 */
package com.caldedex.lagukeroncong;

final class Audioplayer_1612316421_8d4a00ad11$18 implements Runnable {
    final Audioplayer_1612316421_18d7f8dfab page;
    final AudioItem item;

    Audioplayer_1612316421_8d4a00ad11$18(Audioplayer_1612316421_18d7f8dfab activity, AudioItem audioitem) {
        page = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        page.removeDialog(3);
        Audioplayer_1612316421_18d7f8dfab.clearTrackInfo(page);
        Audioplayer_1612316421_18d7f8dfab.removeInfoDialog(page);
        page.infoTitle = item.title;
        page.infoArtist = "";
        page.infoAlbum = "";
        page.infoGenre = "";
        page.infoComment = "";
        page.infoPath = item.path;
        Audioplayer_1612316421_18d7f8dfab.buildInfoText(page);
        page.showingTrackInfo = true;
        page.showDialog(2);
    }
}
