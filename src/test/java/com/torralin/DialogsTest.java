/*
 * Checks the dialogs EngineThread shows: the consent question on a first start, what each answer
 * saves, and the rating dialog on quit when no ad is cached. It also checks that a background
 * start before any answer does nothing. Every test begins and ends with AdServer.reset, so static
 * state from another test cannot leak in. The config URLs point at a closed port, so the sync
 * fails quickly instead of going out to the network.
 */
package com.torralin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Process;

import com.torralin.notification.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		AdServer.reset();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// a closed loopback port: the sync ends at once
		EngineThread.strMainCfgUrl = EngineThread.strSecondCfgUrl = EngineThread.strPHPCfgUrl = "http://127.0.0.1:1/";
	}

	@After
	public void tearDown() throws Exception {
		AdServer.reset();
	}

	/** Answers the consent dialog of a first start with the button, and gives the saved state. */
	private String answerConsent(int button) throws Exception {
		// With the state cleared there is no saved answer, so this start is expected to show the
		// consent dialog read on the next line.
		EngineThread.Start(activity, true, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getWindow().findViewById(button).performClick();
		// Idling runs the click's posted work before the dialog and the saved file are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// Waits for the sync started by the answer before the file is read and the state is reset.
		AdServer.awaitSync();
		String state = AdServer.read(new File(activity.getFilesDir(), EngineThread.lastAdFile));
		// the next start reads the answer back and asks no more
		AdServer.reset();
		// Comparing the count of shown dialogs before and after the second start proves it opened
		// none.
		int shown = ShadowDialog.getShownDialogs().size();
		EngineThread.Start(activity, true, 1);
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		return state;
	}

	@Test
	public void acceptSavesConsent() throws Exception {
		// The saved state ends in the consent code, 1 after accepting, and the same code is held
		// in isUserAuthorize.
		assertTrue(answerConsent(R.id.enable_accept_btn).endsWith(",1"));
		assertEquals(1, EngineThread.isUserAuthorize);
	}

	@Test
	public void noSavesRefusal() throws Exception {
		assertTrue(answerConsent(R.id.enable_no_btn).endsWith(",2"));
		assertEquals(2, EngineThread.isUserAuthorize);
	}

	@Test
	public void consentIsSavedForAGameTargetingACurrentSdk() throws Exception {
		// Checks that the answer is still saved for a game built against a recent SDK.
		activity.getApplicationInfo().targetSdkVersion = 34;
		assertTrue(answerConsent(R.id.enable_accept_btn).endsWith(",1"));
	}

	@Test
	public void backgroundStartBeforeConsentDoesNothing() {
		// With no saved consent, a start with false is expected to create neither thread nor timer
		// and to show no dialog.
		EngineThread.Start(RuntimeEnvironment.getApplication(), false, 0);
		assertNull(EngineThread.thread);
		assertNull(EngineThread.timer);
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void quitWithoutAdAsksForRating() {
		// Nothing was synced, so ShowQuitAd shows the rating dialog and still returns true.
		assertTrue(EngineThread.ShowQuitAd(activity));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button opens the store page of the game itself, AdServer.GAME being its
		// package name.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=" + AdServer.GAME,
				shadowOf(activity).getNextStartedActivity().getDataString());
		// Shown again because the positive click closed it; the negative button is expected to
		// kill the process, which Robolectric records instead of ending.
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
