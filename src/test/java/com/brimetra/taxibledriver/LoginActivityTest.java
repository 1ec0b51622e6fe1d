/*
 * Drives LoginActivity under Robolectric, one freshly set-up screen per test. Each test types into
 * the e-mail and password fields through entrar, taps the button, and then reads back views, saved
 * preferences or the next started intent. Answers from the server arrive later, so siguiente and
 * the alert checks wait through waitFor before asserting, while the form checks assert straight
 * after the click. The automatic-login test writes the default preferences before it builds its
 * own screen, because the saved "user" and "pass" must already be there when the screen starts.
 */
package com.brimetra.taxibledriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/** Log in, automatic login and links out, and the login checks. */
public class LoginActivityTest extends AppTestBase {

	private LoginActivity login;

	@Before
	public void openLogin() {
		// A new activity for every test, so no alert, icon or field text carries over from one
		// test to the next.
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/**
	 * Sets both fields before the click, because the tap alone starts the screen's checks and,
	 * when they pass, its login request.
	 */
	private void entrar(String email, String pass) {
		((EditText) login.findViewById(R.id.editTextEmail)).setText(email);
		((EditText) login.findViewById(R.id.editTextPassword)).setText(pass);
		login.findViewById(R.id.botonEntrar).performClick();
	}

	private static int visible(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	private static String texto(Activity a, int alerta, int id) {
		return ((TextView) a.findViewById(alerta).findViewById(id)).getText().toString();
	}

	/**
	 * peekNextStartedActivity leaves the intent queued while the wait polls;
	 * getNextStartedActivity then takes it, so a later call sees the intent after this one.
	 */
	private Intent siguiente(final Activity a) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(a).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void logIn() throws Exception {
		entrar(USER, PASS);
		assertEquals(MapaDriverActivity.class.getName(), siguiente(login).getComponent().getClassName());
		// A successful login remembers the credentials under "user" and "pass", the keys that
		// automaticLogin seeds and that a later start reads.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		assertEquals(USER, prefs.getString("user", null));
		assertEquals(PASS, prefs.getString("pass", null));
	}

	@Test
	public void wrongPasswordShowsTheKeyInWordsAndItsButtonsWork() throws Exception {
		entrar(USER, "otra");
		// The alert shows only once the server's answer has been handled, hence the wait rather
		// than a direct check.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return visible(login, R.id.include_alerta_inicio_sesion) == View.VISIBLE;
			}
		});
		assertEquals(login.getString(R.string.login_failed_title), texto(login, R.id.include_alerta_inicio_sesion, R.id.tituloAlerta));
		assertEquals("La contraseña no es correcta.", texto(login, R.id.include_alerta_inicio_sesion, R.id.textoAlerta));
		// A failed login stores nothing, so a restart would not try to log in by itself.
		assertNull(PreferenceManager.getDefaultSharedPreferences(login).getString("user", null));

		login.findViewById(R.id.botonVolverIntentar).performClick();
		assertEquals(View.GONE, visible(login, R.id.include_alerta_inicio_sesion));
		// Dismissing the alert starts no screen, so the queue of started intents is still empty.
		assertNull(shadowOf(login).getNextStartedActivity());

		// A second failure is needed because the first alert is gone; the reset button lives
		// inside it.
		entrar(USER, "otra");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return visible(login, R.id.include_alerta_inicio_sesion) == View.VISIBLE;
			}
		});
		login.findViewById(R.id.botonRestablecer).performClick();
		assertEquals(RecuperaActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void automaticLogin() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("user", USER).putString("pass", PASS).commit();
		// Built only after the commit, so the new screen finds the saved credentials, shows its
		// spinner and opens the map without any typing.
		LoginActivity auto = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(View.VISIBLE, visible(auto, R.id.spinnerAutoLogin));
		assertEquals(MapaDriverActivity.class.getName(), siguiente(auto).getComponent().getClassName());
	}

	@Test
	public void loginChecks() throws Exception {
		// With both fields empty, both error icons show and one joint message appears, without any
		// wait.
		entrar("", "");
		assertEquals(View.VISIBLE, visible(login, R.id.imageEmailError));
		assertEquals(View.VISIBLE, visible(login, R.id.imagePasswordError));
		assertEquals(login.getString(R.string.user_and_password), texto(login, R.id.include_alerta, R.id.textoAlerta));

		// "taxista@taxible" has no domain ending, so the e-mail fails while the password passes;
		// the hidden spinner shows that no request went out.
		entrar("taxista@taxible", PASS);
		assertEquals(View.VISIBLE, visible(login, R.id.imageEmailError));
		assertEquals(View.VISIBLE, visible(login, R.id.imagePasswordOk));
		assertEquals(login.getString(R.string.email_wrong), texto(login, R.id.include_alerta, R.id.textoAlerta));
		assertEquals(View.GONE, visible(login, R.id.spinner));
		assertTrue(LoginActivity.isEmailValid("ana@taxible.travel")); // a domain ending of more than four letters
	}

	@Test
	public void linksOut() throws Exception {
		String tienda = "https://play.google.com/store/apps/details?id=com.brimetra.taxible";
		login.findViewById(R.id.botonPasajero).performClick();
		Intent pasajero = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, pasajero.getAction());
		assertEquals(tienda, pasajero.getDataString());

		login.findViewById(R.id.botonRegistrate).performClick();
		// The registration screen is built from the intent that login started, as the host would
		// do.
		Activity registro = Robolectric.buildActivity(RegistroActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		registro.findViewById(R.id.botonPasajero).performClick();
		assertEquals(tienda, shadowOf(registro).getNextStartedActivity().getDataString());
		registro.findViewById(R.id.botonCondiciones).performClick();
		Intent condiciones = shadowOf(registro).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, condiciones.getAction());
		// Both screens open the same store page for passengers, and the conditions button opens
		// its own page with ACTION_VIEW.
		assertEquals("http://www.condiciones-app.example", condiciones.getDataString());
	}
}
