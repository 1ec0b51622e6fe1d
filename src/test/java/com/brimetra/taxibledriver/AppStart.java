/*
 * A Robolectric test method used as a startup script. It starts the replacement server, points the
 * static BASE_URL at it, resolves the launcher activity from the package manager and takes it
 * through create, start and resume. It then draws the decor view into a bitmap and writes a PNG.
 */
package com.brimetra.taxibledriver;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.brimetra.taxibledriver.api.TaxibleAPIClient;
import com.brimetra.taxibledriver.stubserver.TaxibleServer;

/**
 * The start (README), not a test: runs the replacement server, points the app at it and launches the manifest's
 * launcher activity as a phone would, then saves a PNG of the screen shown to target/start-login.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// The server is asked for port 0, and the port it ends up on is read back with getPort.
		TaxibleServer server = TaxibleServer.start(0);
		// BASE_URL is static and is set before the activity is built, so requests made while it
		// starts reach the stub.
		TaxibleAPIClient.BASE_URL = "http://localhost:" + server.getPort() + "/";
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.brimetra.taxibledriver");
		// The class is resolved from the manifest's launch intent, so this follows whichever
		// activity the manifest declares as the launcher.
		Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
		View screen = activity.getWindow().getDecorView();
		// The bitmap uses the decor view's size after setup has laid it out.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The target directory must already exist for this stream to open.
		FileOutputStream out = new FileOutputStream("target/start-login.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Started " + main.getSimpleName() + " against " + TaxibleAPIClient.BASE_URL
				+ "; screen saved to target/start-login.png");
		server.stop();
	}
}
