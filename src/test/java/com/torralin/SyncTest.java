/*
 * Runs EngineThread's sync against AdServer and checks what ends up cached, shown and notified.
 * In-game tests seed an accepted consent, start with the activity, and then read the list file the
 * sync wrote. Background tests seed a round that is due, start with the application context, and
 * then read the posted notifications. Each test clears EngineThread's state and makes a new
 * server. The default locale is restored afterwards, because the background tests switch it to
 * French.
 */
package com.torralin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.ImageView;

import com.torralin.notification.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	/**
	 * A head the tests treat as usable: valid=1, an interval of 200000 and enforce=0; the fallback
	 * test serves valid=0 on the second URL instead.
	 */
	private static final String VALID = "valid=1\ninterval=200000\nenforce=0";
	private AdServer server;
	private Activity activity;
	private final Context app = RuntimeEnvironment.getApplication();
	private final Locale locale = Locale.getDefault();

	@Before
	public void setUp() throws Exception {
		AdServer.reset();
		server = new AdServer();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		AdServer.reset();
		server.close();
		Locale.setDefault(locale);
	}

	/** A game's start after consent, with an allowance of one in-game ad. */
	private String syncInGame() throws Exception {
		// A last time of 0 with an interval of 0 makes a round due at once; consent 1 is the
		// accepted answer.
		AdServer.state(activity, 0, 0, 1);
		EngineThread.Start(activity, true, 1);
		AdServer.awaitSync();
		return AdServer.read(AdServer.cache("list"));
	}

	@Test
	public void inGameAdIsSyncedAndShownOnce() throws Exception {
		server.zip("/main/ads-en.zip", AdServer.config(VALID, server.ad(1, "com.example.a", "1", "en:Play A")));
		String list = syncInGame();
		assertTrue(list.startsWith(EngineCfg.strColumnName));
		// Reading the list back through EngineCfg checks that it is in the row form EngineCfg
		// parses.
		assertEquals("com.example.a", new EngineCfg(list, 1).packetName);
		// The icon is cached in the package's directory under the name icon.png?v=, which keeps
		// the query from the row's URL.
		assertTrue(AdServer.cache("com.example.a/icon.png?v=").exists());
		assertTrue(EngineThread.ShowSelfAd(activity));
		Intent shown = shadowOf(activity).getNextStartedActivity();
		assertEquals(EngineAd.class.getName(), shown.getComponent().getClassName());
		// The ad image is expected at its cache path, which is handed to EngineAd as adPath.
		assertEquals(AdServer.cache("com.example.a/ad.png?v=").getPath(), shown.getStringExtra("adPath"));
		assertTrue(AdServer.cache("com.example.a/ad.png?v=").exists());
		assertEquals("com.example.a", shown.getStringExtra("packetName"));
		// The allowance of one is used up, so a second call returns false.
		assertFalse(EngineThread.ShowSelfAd(activity));
	}

	@Test
	public void quitAdOpensTheAdvertisedStorePage() throws Exception {
		server.zip("/main/ads-en.zip", AdServer.config(VALID, server.ad(1, "com.example.a", "1", "en:Play A")));
		syncInGame();
		assertTrue(EngineThread.ShowQuitAd(activity));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// When an ad was synced, the quit dialog shows its cached image rather than the rating
		// dialog.
		assertNotNull(((ImageView) dialog.getWindow().findViewById(R.id.quit_image)).getDrawable());
		dialog.getWindow().findViewById(R.id.quit_download_btn).performClick();
		assertEquals("market://details?id=com.example.a", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void fallsBackToSecondUrlThenToPhp() throws Exception {
		// The main archive is absent and gets a 404; the second one parses but says valid=0, so
		// the sync is expected to go on to the PHP URL.
		server.zip("/second/ads-en.zip", AdServer.config("valid=0", server.ad(1, "com.example.a", "1", "en:A")));
		// The query carries the game's package with dots turned into underscores:
		// com.torralin.notification becomes com_torralin_notification.
		server.files.put("/ads.php?apk=com_torralin_notification",
				AdServer.config(VALID, server.ad(1, "com.example.b", "1", "en:B")).getBytes());
		String list = syncInGame();
		assertTrue(server.requests.contains("/main/ads-en.zip"));
		assertTrue(server.requests.contains("/second/ads-en.zip"));
		assertEquals("com.example.b", new EngineCfg(list, 1).packetName);
	}

	@Test
	public void archiveWithoutTheConfigFallsBackToPhp() throws Exception {
		// A 200 reply that is not a zip holds no config entry, and the test expects it to be
		// handled like a failed download.
		server.files.put("/main/ads-en.zip", "<html>busy</html>".getBytes());
		server.files.put("/ads.php?apk=com_torralin_notification",
				AdServer.config(VALID, server.ad(1, "com.example.b", "1", "en:B")).getBytes());
		assertEquals("com.example.b", new EngineCfg(syncInGame(), 1).packetName);
	}

	@Test
	public void leavesOutInstalledAndRedownloadsChangedAds() throws Exception {
		// com.example.a is installed and must not be listed, while com.example.b is cached at
		// version 1 and the server now offers version 2.
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.a";
		shadowOf(app.getPackageManager()).installPackage(installed);
		AdServer.cache("com.example.b").mkdirs();
		AdServer.cache("com.example.b/ad.png?v=").createNewFile();
		java.nio.file.Files.write(AdServer.cache("list").toPath(),
				(EngineCfg.strColumnName + server.ad(1, "com.example.b", "1", "en:B") + "\n").getBytes());
		server.zip("/main/ads-en.zip", AdServer.config(VALID, server.ad(1, "com.example.a", "1", "en:A"),
				server.ad(2, "com.example.b", "2", "en:B")));
		String list = syncInGame();
		assertFalse(list.contains("com.example.a"));
		// The version change has to fetch the image again under the new query v=2.
		assertTrue(server.requests.contains("/com.example.b/ad.png?v=2"));
	}

	/**
	 * Runs one background round in French with two ads, only one of which has French text, and
	 * returns the ticker texts of all posted notifications; each notification must open EngineAd.
	 */
	private Set<String> backgroundRound(int consent, String head) throws Exception {
		Locale.setDefault(Locale.FRENCH);
		server.zip("/main/ads-en.zip", AdServer.config(head, server.ad(1, "com.example.a", "1", "fr:Jouez A;en:Play A"),
				server.ad(2, "com.example.b", "1", "en:Play B")));
		// A last round 1000000 ms ago against an interval of 200000 ms makes the next round due.
		AdServer.state(app, System.currentTimeMillis() - 1000000, 200000, consent);
		EngineThread.Start(app, false, 0);
		AdServer.awaitSync();
		assertNotNull(EngineThread.timer);
		Set<String> texts = new HashSet<String>();
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			texts.add(n.tickerText.toString());
			assertEquals(EngineAd.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		}
		return texts;
	}

	@Test
	public void backgroundRoundNotifiesEachAdInTheUsersLanguage() throws Exception {
		// Ad A has French text and shows it, while ad B has only English and falls back to that.
		assertEquals(Set.of("Jouez A", "Play B"), backgroundRound(1, VALID));
	}

	@Test
	public void refusedConsentWithoutEnforceNotifiesNothing() throws Exception {
		// Consent 2 is a refusal: the config is still fetched, but with enforce=0 nothing is
		// posted.
		assertTrue(backgroundRound(2, VALID).isEmpty());
		assertTrue(server.requests.contains("/main/ads-en.zip"));
	}

	@Test
	public void beforeTheIntervalDownloadsNothingAndSchedulesTheTimer() throws Exception {
		// The last round is now, so the 200000 ms interval has not passed; nothing is fetched, but
		// the timer is still set.
		AdServer.state(app, System.currentTimeMillis(), 200000, 1);
		EngineThread.Start(app, false, 0);
		AdServer.awaitSync();
		assertTrue(server.requests.isEmpty());
		assertNotNull(EngineThread.timer);
	}
}
