/*
 * Three scenarios on the map screen, each starting from openMap. The first opens help from the
 * menu, checks the FAQ groups and the unread-tickets badge, then opens the tickets list. The
 * second seeds a news mark and expects a count badge, the notification tone and the news list. The
 * third walks the menu, its sub-screens and the back paths. Started activities are built by hand
 * from the intents the map screen queues, because Robolectric only records them.
 */
package com.brimetra.taxibledriver;

import static com.brimetra.taxibledriver.ReservationsTest.texto;
import static com.brimetra.taxibledriver.ReservationsTest.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

/** Help and support, news, and menu and back navigation. */
public class HelpNewsMenuTest extends AppTestBase {

	@Test
	public void ayudaPreguntasYTickets() throws Exception {
		final MapaDriverActivity m = openMap();
		m.findViewById(R.id.botonMenuDriver).performClick();
		m.findViewById(R.id.botonMenu4).performClick();
		assertTrue(visible(m, R.id.includeAyuda));
		final ExpandableListView faqs = (ExpandableListView) m.findViewById(R.id.includeAyuda).findViewById(R.id.listView);
		// The FAQs and the ticket badge load separately from the server, so the test waits for
		// both.
		waitFor(() -> faqs.getExpandableListAdapter() != null && visible(m, R.id.notificacionTickets));
		ExpandableListAdapter ayuda = faqs.getExpandableListAdapter();
		// The seeded FAQ has two groups. Child 0 of group 1 is the only answer checked.
		assertEquals(2, ayuda.getGroupCount());
		assertEquals("CARRERAS", texto(ayuda.getGroupView(0, false, null, faqs), R.id.tituloAyuda));
		assertEquals("CUENTA", texto(ayuda.getGroupView(1, false, null, faqs), R.id.tituloAyuda));
		View respuesta = ayuda.getChildView(1, 0, false, null, faqs);
		assertEquals("¿Cómo cambio mis datos?", texto(respuesta, R.id.tituloAyuda));
		assertEquals("Abre el menú, entra en tu perfil, cambia los datos y guarda.", texto(respuesta, R.id.cuerpoAyuda));
		// one ticket answered and not read yet
		assertEquals("1", texto(m, R.id.textoNotificationTickets));

		m.findViewById(R.id.botonIncidencias).performClick();
		Intent intent = shadowOf(m).getNextStartedActivity();
		assertEquals(TicketsActivity.class.getName(), intent.getComponent().getClassName());
		TicketsActivity tickets = Robolectric.buildActivity(TicketsActivity.class, intent).setup().get();
		final ListView lista = (ListView) tickets.findViewById(R.id.listView);
		waitFor(() -> lista.getAdapter() != null);
		// The row count comes from the server's own tickets, so it follows the seed.
		assertEquals(server.tickets().length(), lista.getAdapter().getCount());
		// Row 0 is an open ticket and row 1 a resolved one. Only the resolved row shows the
		// release text.
		View abierta = lista.getAdapter().getView(0, null, lista), resuelta = lista.getAdapter().getView(1, null, lista);
		assertEquals("No recibo carreras", texto(abierta, R.id.tituloTicket));
		assertFalse(visible(abierta, R.id.TextViewRelease));
		assertEquals("Cambio de matrícula", texto(resuelta, R.id.tituloTicket));
		assertTrue(visible(resuelta, R.id.TextViewRelease));
	}

	@Test
	public void noticiasNuevasEnElIndicador() throws Exception {
		final List<ShadowMediaPlayer> sonidos = new ArrayList<ShadowMediaPlayer>();
		// Every MediaPlayer the app creates is recorded, so the test can later find the one that
		// played the tone.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sonidos.add(shadow));
		// the phone's ringer volume is up
		((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
				.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		// the last check saw the news up to April 1st: two are new since
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("news_mark", "2024-04-01 00:00:00").commit();
		final MapaDriverActivity m = openMap();
		waitFor(() -> visible(m, R.id.indicadorNoticias));
		assertEquals("2", texto(m, R.id.textoIndicadorNoticias));
		DataSource tono = DataSource.toDataSource(m, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		boolean sonado = false;
		// The sound counts if any recorded player had the notification tone as its source and was
		// left started.
		for (ShadowMediaPlayer s : sonidos) sonado |= tono.equals(s.getDataSource()) && s.getState() == ShadowMediaPlayer.State.STARTED;
		assertTrue(sonado);

		m.findViewById(R.id.botonInfo).performClick();
		Intent intent = shadowOf(m).getNextStartedActivity();
		assertEquals(NoticiasActivity.class.getName(), intent.getComponent().getClassName());
		NoticiasActivity noticias = Robolectric.buildActivity(NoticiasActivity.class, intent).setup().get();
		final ListView lista = (ListView) noticias.findViewById(R.id.contenidoAyudaDriver);
		waitFor(() -> lista.getAdapter() != null);
		ListAdapter adaptador = lista.getAdapter();
		// Three news in all: the two after the mark plus an older one. Row 0 is the newest, dated
		// 2024-05-20.
		assertEquals(3, adaptador.getCount());
		View ultima = adaptador.getView(0, null, lista);
		assertEquals("Mejoras en las reservas", texto(ultima, R.id.tituloNoticia));
		assertEquals("2024-05-20 18:00:00", texto(ultima, R.id.fechaNoticia));
		assertEquals("Te avisamos antes de que empiece cada reserva.", texto(ultima, R.id.cuerpoNoticia));
	}

	@Test
	public void menuSubpantallasVueltaAtrasYToqueEnElMapa() throws Exception {
		final MapaDriverActivity m = openMap();
		ImageView boton = (ImageView) m.findViewById(R.id.botonMenuDriver);
		boton.performClick();
		assertTrue(visible(m, R.id.linearMenuDriver));
		// The mini reservations counter is hidden while the menu is open and shows again once it
		// closes.
		assertFalse(visible(m, R.id.NumReservasMini));
		// The menu button's icon is checked through the resource it was created from. It has three
		// states: open, close and back.
		assertEquals(R.drawable.boton_cerrar_menu_driver, shadowOf(boton.getDrawable()).getCreatedFromResId());

		// a sub-screen takes the menu's place; back (key or button) returns to the menu
		m.findViewById(R.id.botonMenu3).performClick();
		assertTrue(visible(m, R.id.includeReservas));
		assertFalse(visible(m, R.id.linearMenuDriver));
		assertEquals(R.drawable.boton_volver_menu_driver, shadowOf(boton.getDrawable()).getCreatedFromResId());
		m.onBackPressed();
		assertFalse(visible(m, R.id.includeReservas));
		assertTrue(visible(m, R.id.linearMenuDriver));
		// Help opened, then the menu button, which at that point acts as back and returns to the
		// menu.
		m.findViewById(R.id.botonMenu4).performClick();
		boton.performClick();
		assertFalse(visible(m, R.id.includeAyuda));
		assertTrue(visible(m, R.id.linearMenuDriver));

		// the menu button closes the menu; a tap on the map does too
		boton.performClick();
		assertFalse(visible(m, R.id.linearMenuDriver));
		assertTrue(visible(m, R.id.NumReservasMini));
		assertEquals(R.drawable.boton_abrir_menu_driver, shadowOf(boton.getDrawable()).getCreatedFromResId());
		boton.performClick();
		((SupportMapFragment) m.getSupportFragmentManager().findFragmentById(R.id.map)).getMap().performClick(new LatLng(40.4, -3.7));
		assertFalse(visible(m, R.id.linearMenuDriver));
		assertTrue(visible(m, R.id.NumReservasMini));

		// back on the bare map sends the app home, leaving it running
		m.onBackPressed();
		Intent casa = shadowOf(m).getNextStartedActivity();
		// Back on the bare map starts the home screen rather than finishing, which the isFinishing
		// check confirms.
		assertEquals(Intent.ACTION_MAIN, casa.getAction());
		assertTrue(casa.hasCategory(Intent.CATEGORY_HOME));
		assertFalse(m.isFinishing());
	}
}
