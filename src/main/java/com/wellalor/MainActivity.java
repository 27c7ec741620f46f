/*
 * Builds the launcher's tabs, each hosting another activity. The main page and the music list are
 * always added. A Listen Live tab, which opens the player with the accttype extra set to
 * listenlive, is added only when the listenlive string resource is not empty.
 */
package com.wellalor;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/** The launcher: the main page, the music list and, when the station has a stream, Listen Live. */
public class MainActivity extends TabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("main")
				.setIndicator(getResources().getString(R.string.tabMain))
				.setContent(new Intent(this, WellaLorAndroidMain.class)));
		tabHost.addTab(tabHost.newTabSpec("music")
				.setIndicator(getResources().getString(R.string.tabMusic))
				.setContent(new Intent(this, MusicListingActivity.class)));

		// An empty resource leaves the third tab out; MainActivityTest expects three tabs, so this
		// build's resource is set.
		if (!getResources().getString(R.string.listenlive).equals("")) {
			tabHost.addTab(tabHost.newTabSpec("listenlive")
					.setIndicator(getResources().getString(R.string.listenlivetitle))
					.setContent(new Intent(this, MusicPlayerActivity.class).putExtra("accttype", "listenlive")));
		}
	}
}
