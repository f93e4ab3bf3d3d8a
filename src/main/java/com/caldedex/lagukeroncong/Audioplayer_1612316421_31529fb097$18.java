/*
 * Runnable that shows dialog 2 for one item without any track tags. It removes dialog 3, clears
 * and resets the page's info fields, keeps only the item's title and path, builds the info text
 * and marks the info as showing.
 */
package com.caldedex.lagukeroncong;

final class Audioplayer_1612316421_31529fb097$18 implements Runnable {
    final Audioplayer_1612316421_18d7f8dfab page;
    final AudioItem item;

    Audioplayer_1612316421_31529fb097$18(Audioplayer_1612316421_18d7f8dfab activity, AudioItem audioItem) {
        this.page = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same outcome as the track-info callback with no info, except that removeInfoDialog
        // runs before the fields are set.
        this.page.removeDialog(3);
        Audioplayer_1612316421_18d7f8dfab.clearTrackInfo(this.page);
        Audioplayer_1612316421_18d7f8dfab.removeInfoDialog(this.page);
        this.page.infoTitle = this.item.title;
        // Empty strings overwrite any tags left from an earlier item.
        this.page.infoArtist = "";
        this.page.infoAlbum = "";
        this.page.infoGenre = "";
        this.page.infoComment = "";
        this.page.infoPath = this.item.path;
        Audioplayer_1612316421_18d7f8dfab.buildInfoText(this.page);
        this.page.showingTrackInfo = true;
        this.page.showDialog(2);
    }
}
