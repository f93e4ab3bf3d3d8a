/*
 * Starts the player activity through AppHost and waits until the playlist artwork has a drawable.
 * It then walks the decor view tree to print the text of every visible TextView. Finally it
 * renders that same view into a PNG at target/screen.png.
 */
package com.caldedex.lagukeroncong;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: starts the launcher activity, runs until its playlist is shown,
 * prints the texts on the screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		Audioplayer_1612316421_18d7f8dfab player = host.startPlayer().get();
		ImageView artwork = player.findViewById(R.id.playlist_artwork);
		// The artwork having a drawable is the sign that the playlist is on screen; capturing
		// earlier could draw an empty image.
		host.runUntil(() -> artwork.getDrawable() != null);

		View screen = player.getWindow().getDecorView();
		print(screen);
		// The bitmap takes the decor view's laid-out size, and native graphics mode makes draw
		// produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void print(View view) {
		// Hidden TextViews are skipped, and only ViewGroups are descended into.
		if (view instanceof TextView && view.isShown()) {
			System.out.println(((TextView)view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				print(((ViewGroup)view).getChildAt(i));
			}
		}
	}
}
