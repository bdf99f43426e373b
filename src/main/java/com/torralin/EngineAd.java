/*
 * An activity that builds a single image view in onCreate and refills it from each intent, both
 * the first and any later one delivered through onNewIntent, so a reused instance shows the newest
 * ad. The tap handler reads the package name saved by the last showAd call.
 */
package com.torralin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

// The ad screen: shows the image at the extra "adPath"; a tap opens the store page of "packetName".
public class EngineAd extends Activity {
	private ImageView image;
	private String packetName;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		image = new ImageView(this);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					// The market scheme opens the store app; if no activity takes it,
					// startActivity throws and the web page for the same id is opened instead.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packetName)));
				}catch(Exception e){
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packetName)));
				}
				finish();
			}
		});
		setContentView(image);
		showAd(getIntent());
	}
	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		// Keeps getIntent returning the newest intent.
		setIntent(intent);
		showAd(intent);
	}
	private void showAd(Intent intent){
		packetName = intent.getStringExtra("packetName");
		// createFromPath returns null for a missing or unreadable file, which leaves the view
		// empty.
		image.setImageDrawable(Drawable.createFromPath(intent.getStringExtra("adPath")));
	}
}
