package com.torralin.example;

import android.app.Activity;
import android.os.Bundle;

import com.torralin.EngineThread;

/** The example game: what a game does with the library, and no more. */
public class ExampleGame extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the setting: the ad server's address, here the stand-in's that stubs/adserver hands on
		String server = System.getenv("ADSERVER");
		EngineThread.strMainCfgUrl = server;
		EngineThread.strSecondCfgUrl = server;
		EngineThread.strPHPCfgUrl = server + "ads.php";
		EngineThread.Start(this, true, 3);
	}

	/** A break in play. */
	public boolean onBreak() {
		return EngineThread.ShowSelfAd(this);
	}

	@Override
	public void onBackPressed() {
		EngineThread.ShowQuitAd(this);
	}
}
