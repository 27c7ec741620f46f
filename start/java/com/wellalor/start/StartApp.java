package com.wellalor.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.wellalor.MainActivity;
import com.wellalor.R;
import com.wellalor.server.BackendStandIn;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher does, under Robolectric as the Android host, with the backend
 * stand-in serving the sample owner: prints what the first screen holds and saves a PNG of its
 * window as target/start-screen.png. Run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		HttpServer backend = BackendStandIn.start(Paths.get("stubs/data/owner.properties"), BackendStandIn.PORT);
		try {
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).create();
			MainActivity main = controller.get();
			String loaded = ((WebView) main.getCurrentActivity().findViewById(R.id.webView)).getUrl();
			controller.start().postCreate(null).resume().visible();
			shadowOf(Looper.getMainLooper()).idle();

			StringBuilder out = new StringBuilder("First screen of " + main.getString(R.string.app_name) + "\n");
			TabWidget tabs = main.getTabWidget();
			for (int i = 0; i < tabs.getTabCount(); i++) {
				TextView label = (TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title);
				out.append("tab ").append(i).append(": ").append(label.getText())
						.append(i == main.getTabHost().getCurrentTab() ? " (shown)" : "").append('\n');
			}
			Activity page = main.getCurrentActivity();
			WebView web = (WebView) page.findViewById(R.id.webView);
			out.append("shown activity: ").append(page.getClass().getSimpleName()).append('\n');
			out.append("page loaded: ").append(loaded).append(", then ").append(web.getUrl()).append('\n');
			ViewGroup banner = (ViewGroup) page.findViewById(R.id.admob);
			out.append("banner: ").append(banner.getChildCount() == 0 ? "none"
					: banner.getChildAt(0).getClass().getName() + (banner.getVisibility() == View.VISIBLE ? " (shown)" : " (collapsed, no ad)"))
					.append('\n');

			View window = main.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(bitmap));
			try (FileOutputStream png = new FileOutputStream("target/start-screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
			}
			out.append("window saved: target/start-screen.png (").append(window.getWidth()).append('x').append(window.getHeight()).append(")\n");
			System.out.print(out);
		} finally {
			backend.stop(0);
		}
	}
}
