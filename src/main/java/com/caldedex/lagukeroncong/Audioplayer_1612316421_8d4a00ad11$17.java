/*
 * Tag lookup callback for one item: closes dialog 3, fills the page's info fields from the tags
 * plus the item's title and path, builds the info text and shows dialog 2.
 */
package com.caldedex.lagukeroncong;

final class Audioplayer_1612316421_8d4a00ad11$17 implements TrackInfoListener {
    final Audioplayer_1612316421_18d7f8dfab page;
    final AudioItem item;

    Audioplayer_1612316421_8d4a00ad11$17(Audioplayer_1612316421_18d7f8dfab activity, AudioItem audioitem) {
        page = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo tags) {
        page.removeDialog(3);
        Audioplayer_1612316421_18d7f8dfab.clearTrackInfo(page);
        page.infoTitle = item.title;
        // A null result still opens the dialog, with artist, album and genre blank.
        if (tags != null) {
            page.infoArtist = tags.artist;
            page.infoAlbum = tags.album;
            page.infoGenre = tags.genre;
        } else {
            page.infoArtist = "";
            page.infoAlbum = "";
            page.infoGenre = "";
        }
        page.infoComment = "";
        page.infoPath = item.path;
        Audioplayer_1612316421_18d7f8dfab.buildInfoText(page);
        page.showingTrackInfo = true;
        Audioplayer_1612316421_18d7f8dfab.removeInfoDialog(page);
        page.showDialog(2);
    }
}
