/*
 * Opens the registration form and follows its two pickers the way the host would. The form starts
 * each picker with an intent, and the test builds the picker from that intent. The driver taps a
 * row in the picker, and devolver hands the picker's result code and intent back to the form
 * through receiveResult. The test then reads what the form kept. The last test checks the whole
 * Iso2Phone table against the app's drawables and the "+digits" shape.
 */
package com.brimetra.taxibledriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brimetra.taxibledriver.model.Iso2Phone;

/** Phone prefix by flag and radio picker from the registration form, and Iso2Phone's rule. */
public class PickersTest extends AppTestBase {

	private RegistroActivity registro;

	@Before
	public void openRegistro() {
		registro = Robolectric.buildActivity(RegistroActivity.class).setup().get();
	}

	/** The picker's result handed back to the form, as the host does once the picker finishes. */
	private void devolver(Intent pedido, Activity picker) {
		// The picker must have called finish; its result code and intent are read from its shadow,
		// just as the host passes them on.
		assertTrue(picker.isFinishing());
		shadowOf(registro).receiveResult(pedido, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	@Test
	public void pickThePrefixByFlag() {
		registro.findViewById(R.id.bandera).performClick();
		Intent pedido = shadowOf(registro).getNextStartedActivity();
		PrefijosActivity prefijos = Robolectric.buildActivity(PrefijosActivity.class, pedido).setup().get();
		ListView lista = (ListView) prefijos.findViewById(R.id.listViewPrefijos);
		// Walks the adapter's items, which are ISO codes, until it reaches "MX"; a missing code
		// would run off the end of the list and throw.
		int mexico = 0;
		while (!lista.getAdapter().getItem(mexico).equals("MX")) mexico++;
		// getView builds the row as the list would show it, so the prefix text is checked on the
		// real row layout.
		View fila = lista.getAdapter().getView(mexico, null, lista);
		assertEquals("+52", ((TextView) fila.findViewById(R.id.textPrefijo)).getText().toString());
		// Position and id are both the row's index, the values the list's click listener receives.
		lista.performItemClick(fila, mexico, mexico);

		devolver(pedido, prefijos);
		assertEquals("+52", registro.prefijo);
		ImageView bandera = (ImageView) registro.findViewById(R.id.bandera);
		// The form's flag now comes from the drawable named after the picked code.
		assertEquals(R.drawable.mx, shadowOf(bandera.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void pickTheRadio() throws Exception {
		registro.findViewById(R.id.botonRadios).performClick();
		Intent pedido = shadowOf(registro).getNextStartedActivity();
		RadiosActivity radios = Robolectric.buildActivity(RadiosActivity.class, pedido).setup().get();
		final ExpandableListView vista = (ExpandableListView) radios.findViewById(R.id.listViewRadios);
		final RadiosExpandableListAdapter adapter = (RadiosExpandableListAdapter) vista.getExpandableListAdapter();
		// the driver opens the first delegation as soon as it shows, before its cities have come
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// A 30 s limit on the hand-run loop below, since it does not go through waitFor.
		long end = System.currentTimeMillis() + 30000;
		// Tasks run one at a time and the loop stops as soon as both delegations are listed, so
		// the group opens before its cities arrive; when the looper is idle, a 5 ms sleep lets a
		// background answer post.
		while (adapter.getGroupCount() < 2) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (looper.isIdle()) Thread.sleep(5);
			else looper.runOneTask();
		}
		// Five rows once loaded: the two delegations and the three cities of the first; the second
		// reports one child.
		vista.expandGroup(0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// the list shows the two delegations and the first one's three cities
				return vista.getAdapter().getCount() == 5 && adapter.getChildrenCount(1) == 1;
			}
		});
		// With no view to reuse and no parent, the adapter inflates a fresh row to read.
		View espana = adapter.getGroupView(0, false, null, null);
		assertEquals("España", ((TextView) espana.findViewById(R.id.textViewCountry)).getText().toString());
		View barcelona = adapter.getChildView(0, 1, false, null, null);
		assertEquals("Barcelona", ((TextView) barcelona.findViewById(R.id.textViewCiudadRadio)).getText().toString());
		// Tapping the city's row is what makes the picker set its result and finish.
		barcelona.performClick();

		devolver(pedido, radios);
		assertEquals("Barcelona", ((TextView) registro.findViewById(R.id.textViewCiudadRadio)).getText().toString());
		// The form keeps the picked radio's id as a string, here "2" for Barcelona.
		assertEquals("2", registro.radio);
	}

	@Test
	public void everyPrefixHasAFlagAndAPlus() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		for (Map.Entry<String, String> pais : Iso2Phone.getAll().entrySet()) {
			// getIdentifier returns 0 when no drawable has the lowercased code as its name, so
			// each country needs a flag.
			assertNotEquals(pais.getKey(), 0, res.getIdentifier(pais.getKey().toLowerCase(), "drawable", registro.getPackageName()));
			assertTrue(pais.getKey(), pais.getValue().matches("\\+\\d+"));
		}
		// An empty code has no prefix.
		assertNull(Iso2Phone.getPhone(""));
	}
}
