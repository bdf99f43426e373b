/*
 * Starts EngineAd with an image file and a package name, then checks that it shows the image,
 * opens the market page for that package on a tap, and finishes.
 */
package com.torralin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class EngineAdTest {
	@Test
	public void showsTheAdAndOpensItsStorePage() throws Exception {
		File image = new File(Environment.getExternalStorageDirectory(), "ad.png");
		// The file has to exist, because the test expects a non-null drawable to be created from
		// its path.
		Files.write(image.toPath(), new byte[] {1});
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EngineAd.class)
				.putExtra("adPath", image.getPath()).putExtra("packetName", "com.example.a");
		EngineAd ad = Robolectric.buildActivity(EngineAd.class, intent).setup().get();
		// The content frame's first child is the ImageView that EngineAd set as its content view.
		ImageView view = (ImageView) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
		assertNotNull(view.getDrawable());
		view.performClick();
		// Robolectric accepts the market intent without throwing, so the web fallback is not
		// taken.
		assertEquals("market://details?id=com.example.a", shadowOf(ad).getNextStartedActivity().getDataString());
		assertTrue(ad.isFinishing());
	}
}
