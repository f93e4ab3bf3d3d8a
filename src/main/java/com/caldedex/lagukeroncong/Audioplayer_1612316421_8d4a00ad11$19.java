/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.caldedex.lagukeroncong;

import android.widget.Toast;

final class Audioplayer_1612316421_8d4a00ad11$19 implements Runnable {
    final Audioplayer_1612316421_18d7f8dfab page;

    Audioplayer_1612316421_8d4a00ad11$19(Audioplayer_1612316421_18d7f8dfab activity) {
        page = activity;
    }

    @Override
    public final void run() {
        page.removeDialog(3);
        Toast.makeText(page, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
