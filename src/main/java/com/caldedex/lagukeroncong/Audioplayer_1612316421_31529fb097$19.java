/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * leaving the page's info fields untouched.
 */
package com.caldedex.lagukeroncong;

import android.widget.Toast;

final class Audioplayer_1612316421_31529fb097$19 implements Runnable {
    final Audioplayer_1612316421_18d7f8dfab page;

    Audioplayer_1612316421_31529fb097$19(Audioplayer_1612316421_18d7f8dfab activity) {
        this.page = activity;
    }

    @Override
    public final void run() {
        this.page.removeDialog(3);
        Toast.makeText(this.page, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
