/*
 * Checks two small pieces of app setup under Robolectric: that Glide is configured from the
 * manifest, and that CustomCheckboxPreference lets its title wrap.
 */
package com.caldedex.lagukeroncong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlideAndPreferenceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void glideFindsTheManifestsModuleAndDecodesInArgb8888() throws Exception {
		// The manifest declares exactly one module, and it is GlideConfiguration.
		List<GlideModule> modules = new ManifestParser(app).parse();
		assertEquals(1, modules.size());
		assertTrue(modules.get(0) instanceof GlideConfiguration);

		// decodeFormat is a private field of Glide, so it is read by reflection from the instance
		// that Glide.get builds.
		Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
		decodeFormat.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(app)));
	}

	@Test
	public void customCheckboxPreferenceLetsItsTitleWrap() {
		// A minimal row holding only a single-line view with the id android.R.id.title, which
		// binding looks up.
		LinearLayout row = new LinearLayout(app);
		TextView title = new TextView(app);
		title.setId(android.R.id.title);
		title.setSingleLine(true);
		row.addView(title);

		new CustomCheckboxPreference(app).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
		assertFalse(title.isSingleLine());
	}
}
