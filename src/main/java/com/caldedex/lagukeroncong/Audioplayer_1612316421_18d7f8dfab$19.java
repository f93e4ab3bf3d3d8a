package com.caldedex.lagukeroncong;

import android.widget.Toast;

final class Audioplayer_1612316421_18d7f8dfab$19 implements Runnable
{
	final Audioplayer_1612316421_18d7f8dfab page;
	
	Audioplayer_1612316421_18d7f8dfab$19(Audioplayer_1612316421_18d7f8dfab playlistpage)
	{
		this.page = playlistpage;
	}

	@Override
	public final void run()
	{
		page.removeDialog(3);
		// The page serves as the Context.
		Toast.makeText(page, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
