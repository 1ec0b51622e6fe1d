/*
 * Checks RecuperaActivity, which the test reaches through the login screen's "olvidaste" button.
 * It covers password reset and the support ticket form, both sent to the test server, and the
 * checks the ticket form makes before it sends anything. restablecer types the e-mail, taps the
 * button and waits until the reset label shows again; alerta reads the included alert's title and
 * text. Results are read from the screen's icons and alert and from the server's driver record and
 * ticket list.
 */
package com.brimetra.taxibledriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/** Password reset and support ticket, reached from the login screen, and the ticket checks. */
public class RecuperaActivityTest extends AppTestBase {

	private RecuperaActivity recupera;

	@Before
	public void openRecupera() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.botonOlvidaste).performClick();
		// Built from the intent that login started, so the screen gets the same extras as in the
		// app.
		recupera = Robolectric.buildActivity(RecuperaActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
	}

	private void escribir(int id, String texto) {
		((EditText) recupera.findViewById(id)).setText(texto);
	}

	private int visible(int id) {
		return recupera.findViewById(id).getVisibility();
	}

	private String alerta(int id) {
		return ((TextView) recupera.findViewById(R.id.include_alerta).findViewById(id)).getText().toString();
	}

	/** Taps "restablecer" and runs the looper until the server's answer has put the label back. */
	private void restablecer(String email) throws Exception {
		escribir(R.id.editTextEmail, email);
		recupera.findViewById(R.id.botonRestablecer).performClick();
		// The label is back only once the request has ended or the local check has stopped it, so
		// the alert can then be read.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return visible(R.id.textViewRestablecer) == View.VISIBLE;
			}
		});
	}

	@Test
	public void passwordReset() throws Exception {
		// With an empty address the local check fails and no request goes out, so the label is
		// already visible and the wait ends at once.
		restablecer("");
		assertEquals(View.VISIBLE, visible(R.id.imageEmailError));
		assertEquals(recupera.getString(R.string.email_missed), alerta(R.id.textoAlerta));
		// Accepting the alert clears it before the next try.
		recupera.findViewById(R.id.botonAceptarAlerta).performClick();

		restablecer("nadie@taxible.test");
		assertEquals(View.VISIBLE, visible(R.id.include_alerta));
		assertEquals(recupera.getString(R.string.error), alerta(R.id.tituloAlerta));
		// An unknown address gets the error title and leaves the stored password as it was.
		assertEquals(PASS, server.driver(USER).getString("password"));

		restablecer(USER);
		assertEquals(recupera.getString(R.string.info), alerta(R.id.tituloAlerta));
		assertEquals(recupera.getString(R.string.new_password_sended), alerta(R.id.textoAlerta));
		// A known address makes the server change the stored password.
		assertNotEquals(PASS, server.driver(USER).getString("password"));
		// The screen stays open until the driver accepts the confirmation.
		assertFalse(recupera.isFinishing());
		recupera.findViewById(R.id.botonAceptarAlerta).performClick();
		assertTrue(recupera.isFinishing());
	}

	private void enviarIncidencia(String email, String asunto, String descripcion) {
		escribir(R.id.EditTextEmailIncidencia, email);
		escribir(R.id.EditTextAsunto, asunto);
		escribir(R.id.EditTextDescripcion, descripcion);
		recupera.findViewById(R.id.botonEnviarIncidencia).performClick();
	}

	@Test
	public void supportTicket() throws Exception {
		enviarIncidencia(USER, "Sin GPS", "No me localiza.");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return alerta(R.id.textoAlerta).equals(recupera.getString(R.string.support_ticket_sended));
			}
		});
		// The ticket just sent is read at index 2 of the server's ticket list.
		JSONObject ticket = server.tickets().getJSONObject(2);
		assertEquals(USER, ticket.getString("email"));
		assertEquals("Sin GPS", ticket.getString("title"));
		assertEquals("No me localiza.", ticket.getString("description"));
		recupera.findViewById(R.id.botonAceptarAlerta).performClick();
		// Accepting the confirmation closes the screen.
		assertTrue(recupera.isFinishing());
	}

	@Test
	public void ticketChecks() throws Exception {
		// All three fields empty: each gets its error icon and one joint message, with no wait.
		enviarIncidencia("", "", "");
		assertEquals(View.VISIBLE, visible(R.id.imageEmailIncidenciaError));
		assertEquals(View.VISIBLE, visible(R.id.imageAsuntoError));
		assertEquals(View.VISIBLE, visible(R.id.imageDescripcionError));
		assertEquals(recupera.getString(R.string.empty_fields), alerta(R.id.textoAlerta));

		// An address without "@" fails the e-mail check, while the filled subject gets its ok
		// icon.
		enviarIncidencia("taxista.taxible.test", "Sin GPS", "No me localiza.");
		assertEquals(View.VISIBLE, visible(R.id.imageEmailIncidenciaError));
		assertEquals(View.VISIBLE, visible(R.id.imageAsuntoOk));
		assertEquals(recupera.getString(R.string.not_valid_email), alerta(R.id.textoAlerta));
		assertTrue(RecuperaActivity.isEmailValid("ana@taxible.travel")); // a domain ending of more than four letters
	}
}
