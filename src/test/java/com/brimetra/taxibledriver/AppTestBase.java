/*
 * A base class for Robolectric tests. Before each test it registers the notification tone with the
 * media shadow, starts a new replacement server and points the static BASE_URL at it. After each
 * test it logs out and stops the server. openMap plays the login a phone would see and returns the
 * created map activity. fix feeds a GPS location in, and waitFor pumps the main looper until a
 * condition holds, because the server answers arrive on other threads.
 */
package com.brimetra.taxibledriver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.RuntimeEnvironment;

import com.brimetra.taxibledriver.api.TaxibleAPIClient;
import com.brimetra.taxibledriver.stubserver.TaxibleServer;

/** Each test gets a fresh replacement server, seeded from stubs/server/seed.json, and the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected TaxibleServer server;

	/**
	 * ShadowMediaPlayer needs media info for every data source it will be asked to prepare. This
	 * gives the default notification sound a 300 ms duration and no preparation delay.
	 */
	@Before
	public void startServer() throws Exception {
		// the host's media: the notification tone that news and pushes play
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(300, 0));
		// With APPLOG set in the environment, the app's Log output goes to standard out.
		if (System.getenv("APPLOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
		server = TaxibleServer.start(0);
		TaxibleAPIClient.BASE_URL = "http://localhost:" + server.getPort() + "/";
	}

	/** The API client's listeners are static: the app's own logout stops them, so none outlives its test. */
	@After
	public void stopServer() {
		// Logout runs before the server stops, while requests it may make still have a server to
		// reach.
		TaxibleAPIClient.logout(null);
		server.stop();
	}

	/** The seeded driver's account, as stubs/server/seed.json has it. */
	protected static final String USER = "taxista@taxible.test", PASS = "taxi1234";

	/**
	 * The app as a driver starts it: location on, credentials saved, LoginActivity (the launcher) logs in by itself and
	 * starts the map screen, which the host then creates with the intent asked for.
	 */
	protected MapaDriverActivity openMap() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// GPS is turned on in the shadow, so location checks find an enabled provider.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// commit writes synchronously, so LoginActivity finds the credentials when it is created
		// on the next line.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("user", USER).putString("pass", PASS).commit();
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// peekNextStartedActivity only looks at the queue. The intent is taken afterwards with
		// getNextStartedActivity.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(login).peekNextStartedActivity() != null;
			}
		});
		Intent intent = shadowOf(login).getNextStartedActivity();
		// Robolectric does not launch started activities itself, so the map screen is built here
		// from the intent the login produced.
		return Robolectric.buildActivity(MapaDriverActivity.class, intent).setup().get();
	}

	/** A location fix from the device's GPS. */
	protected void fix(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		// The fix carries the current time as its timestamp.
		location.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(location);
		// Idling the main looper delivers the simulated fix to listeners registered on it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, as the phone would, until the condition holds (answers come from other threads). */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		// A 30 s deadline. The condition is checked after every idle, so a condition already true
		// returns without sleeping.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The sleep gives the server and network threads time to post their answers before the
			// looper is idled again.
			Thread.sleep(20);
		}
	}
}
