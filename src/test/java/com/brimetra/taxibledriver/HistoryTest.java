/*
 * Tests of the ride history built from the seeded completed rides. cargado defines the fully
 * loaded list shape, and every test waits on it. The first test checks the month headers, the row
 * texts and the summary sums. The other two reopen the rides screen while the first load's answers
 * are still pending, by holding the main looper, and expect the history to appear exactly once.
 */
package com.brimetra.taxibledriver;

import static com.brimetra.taxibledriver.ReservationsTest.texto;
import static com.brimetra.taxibledriver.ReservationsTest.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/** The ride history from the server's completed rides: its months, rows, sums and formats. */
public class HistoryTest extends AppTestBase {

	/** The seeded history shown whole: May with one ride and April with two, each with its summary row. */
	static Callable<Boolean> cargado(final ExpandableListView vista) {
		// Two months. May has one ride plus its summary, so 2 children. April has two rides plus
		// its summary, so 3. Duplicated months or rows fail this check.
		return () -> {
			ExpandableListAdapter a = vista.getExpandableListAdapter();
			return a != null && a.getGroupCount() == 2 && a.getChildrenCount(0) == 2 && a.getChildrenCount(1) == 3;
		};
	}

	/** The rides opened from the menu, which loads them again. */
	private static void abrirCarreras(MapaDriverActivity m) {
		m.findViewById(R.id.botonMenuDriver).performClick();
		m.findViewById(R.id.botonMenu2).performClick();
	}

	@Test
	public void historialPorMesesConResumen() throws Exception {
		final MapaDriverActivity m = openMap();
		final ExpandableListView vista = (ExpandableListView) m.findViewById(R.id.expandable);
		Callable<Boolean> cargado = cargado(vista);
		waitFor(cargado); // the history loaded with the driver's data
		abrirCarreras(m);
		assertTrue(visible(m, R.id.includeCarreras));
		ExpandableListAdapter lista = vista.getExpandableListAdapter();
		// Right after opening, the list is empty. This shows the screen reloaded rather than
		// reusing the startup data.
		assertEquals(0, lista.getGroupCount()); // opening the screen loads it again
		waitFor(cargado);
		// newest month first; seed: two rides in April 2024, one in May
		assertEquals("MAY 2024", lista.getGroup(0));
		assertEquals("APRIL 2024", lista.getGroup(1));

		// Group 1 is April. Child 0 is its first ride, numbered "#01".
		View primera = lista.getChildView(1, 0, false, null, null);
		assertEquals("#01", texto(primera, R.id.textViewNumero));
		assertEquals("Día 3 a las 08:20   5.30 km.  ⌚ 14:00", texto(primera, R.id.textViewCarrera1));
		assertEquals("Calle Mayor 1", texto(primera, R.id.textViewCarrera2));
		// a ride at 21:05 shows 21:05 (24-hour clock)
		View segunda = lista.getChildView(1, 1, false, null, null);
		assertEquals("Día 18 a las 21:05  12.80 km.  ⌚ 25:00", texto(segunda, R.id.textViewCarrera1));
		assertEquals("Pasajero: Luis Martín", texto(segunda, R.id.textViewDetalle1));
		assertEquals("Teléfono: 622333444 Importe:  24.80 €", texto(segunda, R.id.textViewDetalle2));
		// tapping a ride opens its detail
		segunda.findViewById(R.id.linearItemCarrera).performClick();
		assertTrue(visible(segunda, R.id.linearItemDetalle));

		// the month's summary row: sums of distance, amount and time
		View resumen = lista.getChildView(1, 2, true, null, null);
		// The sums come from the two April rows: 5.30 + 12.80 = 18.10 km and 14:00 + 25:00 =
		// 39:00. The amounts are 24.80 for the second ride and 36.30 in total.
		assertEquals("Distancia total  18.10 km", texto(resumen, R.id.textViewResumen1));
		assertEquals("Importe total  36.30 €", texto(resumen, R.id.textViewResumen2));
		assertEquals("\u231A  Tiempo total 39:00", texto(resumen, R.id.textViewResumen3));
	}

	/** Rides reopened on a slow network: the month answers of the first opening meet the new, empty lists. */
	@Test
	public void reabrirCarrerasMientrasCarganLosMeses() throws Exception {
		final MapaDriverActivity m = openMap();
		final ExpandableListView vista = (ExpandableListView) m.findViewById(R.id.expandable);
		waitFor(cargado(vista));
		abrirCarreras(m);
		// the months come in and each month's rides are asked for; the main looper is held from there on
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 30000;
		// Tasks run one at a time until both months show, then the looper stops running. The
		// answers to the per-month requests then stay queued.
		while (vista.getExpandableListAdapter().getGroupCount() < 2) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// While the looper is idle, the network thread is given time to post.
			if (looper.isIdle()) Thread.sleep(5);
			else looper.runOneTask();
		}
		Thread.sleep(500); // the month answers arrive while the looper is held
		abrirCarreras(m); // back to the menu, and the rides again
		// Draining the queue now delivers the stale month answers to the reopened screen. The
		// shape check fails if they add rides twice.
		waitFor(cargado(vista)); // the stale answers are dropped and the history loads once
	}

	/** Rides reopened before the months came: the first opening's late answer adds no months to the new lists. */
	@Test
	public void reabrirCarrerasAntesDeLosMeses() throws Exception {
		final MapaDriverActivity m = openMap();
		final ExpandableListView vista = (ExpandableListView) m.findViewById(R.id.expandable);
		waitFor(cargado(vista));
		abrirCarreras(m);
		// Nothing runs the main looper during the sleep, so the months answer from the first
		// opening waits in the queue until after the reopen.
		Thread.sleep(500); // the months arrive while the main looper is held
		abrirCarreras(m);
		waitFor(cargado(vista));
	}
}
