/*
 * Drives the example game through one session under Robolectric and prints each screen the library
 * shows, so the output reads as a walkthrough rather than a pass or fail check. It starts the
 * game, prints and accepts the consent dialog, and waits for the engine's threads. It then
 * triggers a break in play and the back key, printing the ad activity that was started and the
 * quit dialog. Each dialog is read as the latest one Robolectric recorded, so the steps have to
 * run in this order.
 */
package com.torralin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torralin.EngineThread;
import com.torralin.notification.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Plays the example game once under Robolectric and prints what the library puts on screen. */
@RunWith(RobolectricTestRunner.class)
public class PlayExample {
	@Test
	public void play() throws Exception {
		// setup() runs onCreate through onResume, so ExampleGame has already called
		// EngineThread.Start, and the next line expects the consent dialog to be recorded.
		ExampleGame game = Robolectric.buildActivity(ExampleGame.class).setup().get();
		AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
		print("Consent dialog:", consent.getWindow().getDecorView(), "  ");
		System.out.println("Accepting.");
		consent.getWindow().findViewById(R.id.enable_accept_btn).performClick();
		// The click's work is posted to the main looper, and idling runs it before the engine
		// threads are looked up.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Waiting for the in-game ad to be synced...");
		// Every running thread of type EngineThread is joined for at most a minute; if none is
		// running, the wait is skipped.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof EngineThread)
				t.join(60000);
		System.out.println("Break in play, ShowSelfAd: " + game.onBreak());
		// Null when ShowSelfAd started no activity, in which case nothing is printed.
		Intent ad = shadowOf(game).getNextStartedActivity();
		if (ad != null)
			System.out.println("  started " + ad.getComponent().getClassName() + "\n  adPath=" + ad.getStringExtra("adPath")
					+ "\n  packetName=" + ad.getStringExtra("packetName"));

		System.out.println("Back pressed, ShowQuitAd:");
		game.onBackPressed();
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		print("Quit dialog:", quit.getWindow().getDecorView(), "  ");
		// The click records an intent on the game's shadow, and the next line reads its data URI.
		quit.getWindow().findViewById(R.id.quit_download_btn).performClick();
		System.out.println("  the download control opens " + shadowOf(game).getNextStartedActivity().getDataString());
	}

	/**
	 * Walks the view tree depth first and prints text views with text, which includes buttons
	 * because they subclass TextView, and visible image views, each with its id's resource entry
	 * name.
	 */
	private static void print(String title, View view, String indent) {
		if (title != null)
			System.out.println(title);
		// Views without an id (View.NO_ID is -1) get an empty name instead of a resource lookup
		// that would fail.
		String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + view.getClass().getSimpleName() + " " + name + ": " + ((TextView) view).getText());
		else if (view instanceof ImageView && view.getVisibility() == View.VISIBLE)
			System.out.println(indent + "ImageView " + name + (((ImageView) view).getDrawable() != null ? ": an image" : ": empty"));
		// Children print at the same indent, so the output is a flat list and does not show
		// nesting.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(null, ((ViewGroup) view).getChildAt(i), indent);
	}
}
