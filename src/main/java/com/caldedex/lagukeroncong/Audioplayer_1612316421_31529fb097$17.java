/*
 * Callback that fills the page's track-info fields for one item and then shows dialog 2. The title
 * and path always come from the item, and the comment is always blanked. Artist, album and genre
 * come from trackInfo, or are blanked when it is null.
 */
package com.caldedex.lagukeroncong;

final class Audioplayer_1612316421_31529fb097$17 implements TrackInfoListener {
    final Audioplayer_1612316421_18d7f8dfab page;
    final AudioItem item;

    Audioplayer_1612316421_31529fb097$17(Audioplayer_1612316421_18d7f8dfab activity, AudioItem audioItem) {
        this.page = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.page.removeDialog(3);
        Audioplayer_1612316421_18d7f8dfab.clearTrackInfo(this.page);
        this.page.infoTitle = this.item.title;
        // A null result still shows the dialog, with empty tag fields instead of the previous
        // item's values.
        if (trackInfo != null) {
            this.page.infoArtist = trackInfo.artist;
            this.page.infoAlbum = trackInfo.album;
            this.page.infoGenre = trackInfo.genre;
        } else {
            this.page.infoArtist = "";
            this.page.infoAlbum = "";
            this.page.infoGenre = "";
        }
        this.page.infoComment = "";
        this.page.infoPath = this.item.path;
        // The fields are assigned before buildInfoText and showDialog, so both see this item's
        // values.
        Audioplayer_1612316421_18d7f8dfab.buildInfoText(this.page);
        this.page.showingTrackInfo = true;
        Audioplayer_1612316421_18d7f8dfab.removeInfoDialog(this.page);
        this.page.showDialog(2);
    }
}
