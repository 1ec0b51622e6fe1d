/*
 * Covers the profile panel, opened from the map screen's menu: edits to the data and the features,
 * the form's checks, a profile photo from the camera and from the gallery, and logging out. Before
 * any screen opens, @Before uses reflection to give the app's static HTTP client a one-thread pool
 * that counts its requests. settle then waits until no request is in flight and the main looper is
 * idle, so each assertion sees every answer. @After puts the client's own pool back, because the
 * client is static and other tests share it.
 */
package com.brimetra.taxibledriver;

import static com.brimetra.taxibledriver.ReservationsTest.texto;
import static com.brimetra.taxibledriver.ReservationsTest.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.brimetra.taxibledriver.api.TaxibleAPIClient;
import com.loopj.android.http.AsyncHttpClient;

/** Edit profile, profile photo and log out from the profile screen (menu → profile), and the profile's checks. */
public class ProfileTest extends AppTestBase {

	private MapaDriverActivity m;
	/** The app's requests in flight, counted through the HTTP client's thread pool. */
	private final AtomicInteger enCurso = new AtomicInteger();
	private AsyncHttpClient cliente;
	private ThreadPoolExecutor hilos;

	/**
	 * The app's HTTP client gets a pool that counts its requests and sends them one after another, in the order the
	 * app makes them (the host's network stack is not under test; answers still come back on the main looper).
	 */
	@Before
	public void abrirPerfil() throws Exception {
		// "_cliente" is a private static field, so get(null) reads it without an instance.
		Field campo = TaxibleAPIClient.class.getDeclaredField("_cliente");
		campo.setAccessible(true);
		cliente = (AsyncHttpClient) campo.get(null);
		campo = AsyncHttpClient.class.getDeclaredField("threadPool");
		campo.setAccessible(true);
		hilos = (ThreadPoolExecutor) campo.get(cliente);
		// One core thread, at most one thread and an unbounded queue, so requests run strictly one
		// after another in the order they are sent; idle threads live 1 s.
		cliente.setThreadPool(new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()) {
			@Override
			public void execute(Runnable tarea) {
				// Counted before queueing, so a request counts as in flight from the moment the
				// app hands it over and settle never sees zero in between.
				enCurso.incrementAndGet();
				super.execute(tarea);
			}

			@Override
			protected void afterExecute(Runnable tarea, Throwable error) {
				// ThreadPoolExecutor calls afterExecute even when the task threw, so a failed
				// request still brings the count back down.
				enCurso.decrementAndGet();
			}
		});
		// Opened only after the pool is swapped, so the map's first requests are counted too.
		m = openMap();
		settle();
		m.findViewById(R.id.botonAceptarAlerta).performClick(); // the no-position alert of the first activation
		m.findViewById(R.id.botonMenuDriver).performClick();
		// The first menu entry opens the profile panel, which a second settle loads before the
		// visibility check.
		m.findViewById(R.id.botonMenu1).performClick();
		settle();
		assertTrue(visible(m, R.id.includeEditarPerfil));
	}

	@After
	public void devolverHilos() {
		cliente.setThreadPool(hilos);
	}

	@Test
	public void editarPerfilYCaracteristicas() throws Exception {
		assertEquals("Juan", texto(m, R.id.editTextNombre));
		// The header shows the stored name in capitals.
		assertEquals("JUAN", texto(m, R.id.nombreTaxista));
		assertEquals("600111222", texto(m, R.id.editTextMovil));
		assertEquals(USER, texto(m, R.id.editTextEmail));
		assertEquals(R.drawable.es, shadowOf(((ImageView) m.findViewById(R.id.bandera)).getDrawable()).getCreatedFromResId());
		ListView caracteristicas = (ListView) m.findViewById(R.id.featuresListView);
		assertEquals(7, caracteristicas.getCount());
		// a known feature shows its name from the strings, not the server's description
		assertEquals(m.getString(R.string.aeropuerto), texto(caracteristicas.getAdapter().getView(0, null, caracteristicas), R.id.textFeature));

		// Arguments are view, position and id: position 0 with id 1 (airport) goes off, position 1
		// with id 2 goes on, and the saved features become {"2":true,"7":true}, with 7 left on as
		// it was.
		caracteristicas.performItemClick(null, 0, 1); // airport off
		caracteristicas.performItemClick(null, 1, 2); // subscribed customers on
		((EditText) m.findViewById(R.id.editTextNombre)).setText("Pedro");
		((EditText) m.findViewById(R.id.editTextMovil)).setText("611000000");
		m.findViewById(R.id.botonPerfilGuardar).performClick();
		settle();
		JSONObject taxista = server.driver(USER);
		assertEquals("Pedro", taxista.getString("name"));
		assertEquals("611000000", taxista.getString("phone"));
		assertEquals("{\"2\":true,\"7\":true}", taxista.getJSONObject("features").toString());
		assertTrue(visible(m, R.id.includeAlerta));
		assertEquals(m.getString(R.string.user_data_saved), texto(m.findViewById(R.id.includeAlerta), R.id.textoAlerta));
		// The header follows the saved name straight away.
		assertEquals("PEDRO", texto(m, R.id.nombreTaxista));
	}

	/** Every field must be filled (each empty one gets its error icon), then the e-mail must look like one; nothing is sent till then. */
	@Test
	public void comprobacionesDelPerfil() throws Exception {
		((EditText) m.findViewById(R.id.editTextApellidos)).setText("");
		((EditText) m.findViewById(R.id.editTextModelo)).setText("");
		((EditText) m.findViewById(R.id.editTextEmail)).setText("juan@");
		// No settle after this click: the checks run at once, and they stop the request before it
		// is sent.
		m.findViewById(R.id.botonPerfilGuardar).performClick();
		assertEquals(m.getString(R.string.empty_fields), texto(m.findViewById(R.id.includeAlerta), R.id.textoAlerta));
		assertTrue(visible(m, R.id.imageApellidosError));
		assertTrue(visible(m, R.id.imageModeloError));
		// Filled fields get their ok icon even while another field fails.
		assertTrue(visible(m, R.id.imageNombreOk));
		assertTrue(visible(m, R.id.imageEmailOk));

		((EditText) m.findViewById(R.id.editTextApellidos)).setText("García");
		((EditText) m.findViewById(R.id.editTextModelo)).setText("Prius");
		m.findViewById(R.id.botonPerfilGuardar).performClick();
		assertEquals(m.getString(R.string.not_valid_email), texto(m.findViewById(R.id.includeAlerta), R.id.textoAlerta));
		assertTrue(visible(m, R.id.imageEmailError));
		assertFalse(visible(m, R.id.imageEmailOk));
		// Zero right after both clicks shows that neither one queued a request.
		assertEquals(0, enCurso.get());
		// The surname on the server still has its seeded value.
		assertEquals("García López", server.driver(USER).getString("surname"));
		assertTrue(MapaDriverActivity.isEmailValid("juan@taxible.travel")); // a domain ending of more than four letters
	}

	/** The server's nothing_to_change, for the data and for the features, is no error to show. */
	@Test
	public void guardarSinCambiosNoMuestraError() throws Exception {
		m.findViewById(R.id.botonPerfilGuardar).performClick();
		settle();
		assertFalse(visible(m, R.id.includeAlerta));
	}

	@Test
	public void fotoDeCamaraYDeGaleria() throws Exception {
		ShadowActivity sombra = shadowOf(m);
		m.findViewById(R.id.fotoTaxista).performClick();
		assertTrue(visible(m, R.id.includeSeleccionarImagen));
		m.findViewById(R.id.botonHacerFoto).performClick();
		assertFalse(visible(m, R.id.includeSeleccionarImagen));
		ShadowActivity.IntentForResult camara = sombra.getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.intent.getAction());
		assertEquals(1888, camara.requestCode);
		// The camera hands back a Bitmap in the "data" extra, here 120x160.
		sombra.receiveResult(camara.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888)));
		settle();
		String primera = server.driver(USER).getString("photo");
		// The 120x160 camera picture is stored and shown as 120x120, while the 500x300 gallery
		// picture below ends up 200x200.
		assertCuadrada(120, guardada(primera));
		assertCuadrada(120, mostrada());

		m.findViewById(R.id.fotoTaxista).performClick();
		m.findViewById(R.id.botonSeleccionarFoto).performClick();
		ShadowActivity.IntentForResult galeria = sombra.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, galeria.intent.getAction());
		assertEquals(1999, galeria.requestCode);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(500, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri imagen = Uri.parse("content://media/external/images/media/7");
		// The resolver now serves the PNG bytes for this content Uri, as a gallery would.
		shadowOf(m.getContentResolver()).registerInputStream(imagen, new ByteArrayInputStream(png.toByteArray()));
		sombra.receiveResult(galeria.intent, Activity.RESULT_OK, new Intent().setData(imagen));
		settle();
		String segunda = server.driver(USER).getString("photo");
		// Each upload gets a new path on the server, and the earlier path no longer serves an
		// image.
		assertFalse(segunda.equals(primera));
		assertCuadrada(200, guardada(segunda));
		assertCuadrada(200, mostrada());
		assertNull(guardada(primera));

		// a file that is no image (the host's decoder gives none): the driver is told, and the photo stays
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		Uri noImagen = Uri.parse("content://media/external/file/8");
		shadowOf(m.getContentResolver()).registerInputStream(noImagen, new ByteArrayInputStream("hola".getBytes()));
		sombra.receiveResult(galeria.intent, Activity.RESULT_OK, new Intent().setData(noImagen));
		settle();
		assertEquals(m.getString(R.string.upload_photo_failed), texto(m.findViewById(R.id.includeAlerta), R.id.textoAlerta));
		assertEquals(segunda, server.driver(USER).getString("photo"));
	}

	@Test
	public void cerrarSesion() throws Exception {
		// Waits for exactly one registered push token, so that the logout's removal shows as a
		// drop to 0.
		waitFor(() -> server.driver(USER).optJSONObject("tokens") != null && server.driver(USER).getJSONObject("tokens").length() == 1);
		m.findViewById(R.id.botonPerfilCerrarSesion).performClick();
		settle();
		assertTrue(m.isFinishing());
		SharedPreferences ajustes = PreferenceManager.getDefaultSharedPreferences(m);
		// Logout leaves empty strings under the keys rather than removing them, and LoginActivity
		// then does not log in by itself.
		assertEquals("", ajustes.getString("user", null));
		assertEquals("", ajustes.getString("pass", null));
		assertEquals(0, server.driver(USER).getJSONObject("tokens").length());
		// the login screen, started again, no longer logs in by itself
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		settle();
		assertFalse(visible(login, R.id.spinnerAutoLogin));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	/**
	 * Compares "WxH" strings, so a failure shows both sizes at once.
	 */
	private static void assertCuadrada(int lado, Bitmap foto) {
		assertEquals(lado + "x" + lado, foto.getWidth() + "x" + foto.getHeight());
	}

	private Bitmap mostrada() {
		return ((BitmapDrawable) ((ImageView) m.findViewById(R.id.fotoTaxista)).getDrawable()).getBitmap();
	}

	/** The photo as the server serves it, or null when it serves none. */
	private Bitmap guardada(String ruta) {
		try {
			// An IOException, such as a path the server no longer serves, gives null.
			return BitmapFactory.decodeStream(new URL(TaxibleAPIClient.BASE_URL + ruta).openStream());
		} catch (java.io.IOException e) {
			return null;
		}
	}

	/** Runs the main looper until no request of the app is in flight and every answer has been handled. */
	private void settle() throws Exception {
		// Both conditions matter: a request may be done while its answer still waits on the
		// looper, and the looper may be idle while a request is still running.
		waitFor(() -> enCurso.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
	}
}
