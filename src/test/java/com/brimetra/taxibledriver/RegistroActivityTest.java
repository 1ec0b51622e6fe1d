/*
 * Drives the registration screen under Robolectric, reaching it the way a user does: the login
 * screen's register button is clicked and the intent it starts is used to build RegistroActivity.
 * The tests fill the fourteen text fields from three parallel arrays and answer the radio picker
 * by handing a result back for the picker's intent. One test submits a full form and then checks
 * the stored driver, a login with the new account, and that accepting the success alert closes the
 * screen. The other submits again and again to show the order of the checks: empty fields first,
 * then the missing radio, then the bad email.
 */
package com.brimetra.taxibledriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brimetra.taxibledriver.model.Iso2Phone;

/** Register a driver, reached from the login screen, and the registration checks. */
public class RegistroActivityTest extends AppTestBase {

	/**
	 * Field ids in form order. The entry at index i matches ERRORES[i] and DATOS[i], so a new
	 * field must go into all three arrays at the same position.
	 */
	private static final int[] CAMPOS = { R.id.editTextNif, R.id.editTextLicencia, R.id.editTextNombre, R.id.editTextApellidos,
			R.id.editTextMovil, R.id.editTextEmail, R.id.editTextPassword, R.id.editTextDireccion, R.id.editTextCodigoPostal,
			R.id.editTextLocalidad, R.id.editTextProvincia, R.id.editTextMatricula, R.id.editTextMarca, R.id.editTextModelo };
	/**
	 * Error icons in the same order as CAMPOS. registrationChecks expects every one of them to be
	 * visible after an empty submit.
	 */
	private static final int[] ERRORES = { R.id.imageNifError, R.id.imageLicenciaError, R.id.imageNombreError,
			R.id.imageApellidosError, R.id.imageMovilError, R.id.imageEmailError, R.id.imagePasswordError,
			R.id.imageDireccionError, R.id.imageCodigoPostalError, R.id.imageLocalidadError, R.id.imageProvinciaError,
			R.id.imageMatriculaError, R.id.imageMarcaError, R.id.imageModeloError };
	private static final String[] DATOS = { "87654321X", "B-777", "Ana", "Ruiz Gil", "611222333", "ana@taxible.test", "ana12345",
			"Calle Mayor 1", "08001", "Barcelona", "Barcelona", "9876XYZ", "Seat", "León" };

	private RegistroActivity registro;

	@Before
	public void openRegistro() {
		// The device id is set before any activity is built, so it can be part of the
		// registration; registerADriver expects it back as the stored "device".
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.botonRegistrate).performClick();
		// RegistroActivity is built from the very intent the login screen started, so whatever
		// extras that intent carries reach it as they would in the app.
		registro = Robolectric.buildActivity(RegistroActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
	}

	/**
	 * The email field takes the argument instead of DATOS, so a test can submit an otherwise
	 * complete form with a bad address.
	 */
	private void rellenar(String email) {
		for (int i = 0; i < CAMPOS.length; i++) {
			((EditText) registro.findViewById(CAMPOS[i])).setText(CAMPOS[i] == R.id.editTextEmail ? email : DATOS[i]);
		}
	}

	/** The radio picker's answer, as the host hands it back (request 600). */
	private void elegirRadio(String id, String ciudad) {
		// The picker activity is never run: its start is captured here, and a result is then
		// delivered against that same intent.
		registro.findViewById(R.id.botonRadios).performClick();
		Intent pedido = shadowOf(registro).getNextStartedActivity();
		// The result carries the picked radio id as "elegido" and its city as "ciudad", with
		// RESULT_OK.
		shadowOf(registro).receiveResult(pedido, Activity.RESULT_OK, new Intent().putExtra("elegido", id).putExtra("ciudad", ciudad));
	}

	private String alerta() {
		return ((TextView) registro.findViewById(R.id.include_alerta).findViewById(R.id.textoAlerta)).getText().toString();
	}

	@Test
	public void registerADriver() throws Exception {
		rellenar("ana@taxible.test");
		elegirRadio("2", "Barcelona");
		registro.findViewById(R.id.botonRegistrar).performClick();
		// The register button's label is visible again once the request has been answered, so the
		// alert below is the server's outcome and not a leftover.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return registro.findViewById(R.id.textoBotonRegistrar).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(registro.getString(R.string.registration_ok), alerta());
		JSONObject ana = server.driver("ana@taxible.test");
		assertEquals("87654321X", ana.getString("nif"));
		assertEquals("León", ana.getString("model"));
		assertEquals("2", ana.getString("radio_id"));
		// The server stores the prefix without the plus sign, while Iso2Phone gives it with one,
		// for the country of the default locale.
		assertEquals(Iso2Phone.getPhone(Locale.getDefault().getCountry()), "+" + ana.getString("prefix"));
		assertEquals("a1b2c3d4", ana.getString("device"));
		// A login with the same email and password shows that the account works, not only that its
		// record exists.
		Map<String, String> login = new HashMap<String, String>();
		login.put("email", "ana@taxible.test");
		login.put("password", "ana12345");
		assertEquals("ok", server.request("login", login).getString("status"));

		registro.findViewById(R.id.botonAceptarAlerta).performClick();
		// Accepting the success alert closes the registration screen.
		assertTrue(registro.isFinishing());
	}

	@Test
	public void registrationChecks() throws Exception {
		registro.findViewById(R.id.botonRegistrar).performClick();
		for (int error : ERRORES) {
			assertEquals(View.VISIBLE, registro.findViewById(error).getVisibility());
		}
		// All fourteen icons are checked above, yet the alert gives a single generic message for
		// them.
		assertEquals(registro.getString(R.string.empty_fields), alerta());

		// "ana@taxible" has no domain ending. The submit below still reports the missing radio
		// first, with the model's ok icon visible, so the radio check comes before the email
		// check.
		rellenar("ana@taxible");
		registro.findViewById(R.id.botonRegistrar).performClick();
		assertEquals(View.VISIBLE, registro.findViewById(R.id.imageModeloOk).getVisibility());
		assertEquals(registro.getString(R.string.select_a_radio), alerta());

		// With the radio chosen, the only error left is the email, and it is now the one reported.
		elegirRadio("2", "Barcelona");
		registro.findViewById(R.id.botonRegistrar).performClick();
		assertEquals(View.VISIBLE, registro.findViewById(R.id.imageEmailError).getVisibility());
		assertEquals(registro.getString(R.string.not_valid_email), alerta());
		assertTrue(RegistroActivity.isEmailValid("ana@taxible.travel")); // a domain ending of more than four letters
	}
}
