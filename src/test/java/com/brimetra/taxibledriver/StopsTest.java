/*
 * Tests the map screen's stop button against the stub server. The phone is moved around the seeded
 * Gran Vía stop and the app's alerts are answered. Each step checks the button image and the stop
 * in the driver's server record, polling the record with waitFor until the app's call lands.
 */
package com.brimetra.taxibledriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.widget.ImageView;

/** The taxi stops (seeded: 1 Puerta del Sol, then 2 Gran Vía at 40.4203, -3.7058, about 400 m away). */
public class StopsTest extends MapScreenTest {

	/**
	 * METRE is the degrees of latitude in one metre, so VIA + 30 * METRE puts the phone about 30 m
	 * north of Gran Vía, at the same longitude.
	 */
	static final double VIA = 40.4203, VIA_LON = -3.7058, METRE = 1 / 111035.0;

	int button() {
		// Robolectric's shadow gives the resource id the button's drawable was made from, so it
		// can be compared with R.drawable ids.
		return shadowOf(((ImageView) m.findViewById(R.id.imagenBotonStop)).getDrawable()).getCreatedFromResId();
	}

	/** Taps the stop button and answers "yes" to the question it asks; returns the question. */
	String stopButton() {
		m.findViewById(R.id.imagenBotonStop).performClick();
		String question = text(R.id.includeAlertaConfirmacion, R.id.textoAlerta);
		click(R.id.includeAlertaConfirmacion, R.id.botonAceptarConfirmacion);
		return question;
	}

	@Test
	public void stops() throws Exception {
		move(VIA + 30 * METRE, VIA_LON);
		assertEquals("¿Quieres entrar en la parada Gran Vía?", stopButton());
		waitFor(() -> server.driver(USER).optString("stop").equals("2"));
		assertEquals(R.drawable.stop_button, button());
		assertEquals("¿Quieres salir de la parada?", stopButton());
		waitFor(() -> !server.driver(USER).has("stop"));
		assertEquals(R.drawable.stop_button_alpha, button());
	}

	/** A stop is offered only under 100 m from the nearest one; being at it ends past 100 m from it. */
	@Test
	public void nearestStopUnder100Metres() throws Exception {
		// 110 m is past the 100 m limit, so no question is asked and only the failure alert shows.
		move(VIA + 110 * METRE, VIA_LON);
		m.findViewById(R.id.imagenBotonStop).performClick();
		assertFalse(visible(R.id.includeAlertaConfirmacion));
		assertEquals("No se ha podido actualizar la parada.", text(R.id.includeAlerta, R.id.textoAlerta));
		click(R.id.includeAlerta, R.id.botonAceptarAlerta);
		move(VIA + 90 * METRE, VIA_LON);
		assertEquals("¿Quieres entrar en la parada Gran Vía?", stopButton());
		waitFor(() -> server.driver(USER).optString("stop").equals("2"));
		// Still within 100 m of the stop, so there is no alert and the button keeps its in-stop
		// image.
		move(VIA + 95 * METRE, VIA_LON);
		assertFalse(visible(R.id.includeAlerta));
		assertEquals(R.drawable.stop_button, button());
		// Past 100 m the app leaves the stop by itself, so the server record loses its stop.
		move(VIA + 105 * METRE, VIA_LON);
		assertEquals("Te has alejado de la parada y has salido de ella.", text(R.id.includeAlerta, R.id.textoAlerta));
		assertEquals(R.drawable.stop_button_alpha, button());
		waitFor(() -> !server.driver(USER).has("stop"));
	}
}
