package com.brimetra.taxibledriver;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brimetra.taxibledriver.alerts.AlertConfirmacionHandler;
import com.brimetra.taxibledriver.alerts.AlertHandler;
import com.brimetra.taxibledriver.api.GoogleMapsDistanceMatrixHandler;
import com.brimetra.taxibledriver.api.NetworkConnectivity;
import com.brimetra.taxibledriver.api.NetworkMonitorListener;
import com.brimetra.taxibledriver.api.TaxibleAPIClient;
import com.brimetra.taxibledriver.api.TaxibleDriverListenerHandler;
import com.brimetra.taxibledriver.api.TaxibleInvitationsListenerHandler;
import com.brimetra.taxibledriver.api.TaxibleJSONResponseHandler;
import com.brimetra.taxibledriver.api.TaxibleJourneyListenerHandler;
import com.brimetra.taxibledriver.api.TaxibleResponseHandler;
import com.brimetra.taxibledriver.location.MiLocationManager;
import com.brimetra.taxibledriver.media.RoundedImageView;
import com.brimetra.taxibledriver.media.SoundService;
import com.brimetra.taxibledriver.model.DatosTaxista;
import com.brimetra.taxibledriver.model.Iso2Phone;
import com.brimetra.taxibledriver.model.Journey;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class calls several deprecated platform and Play Services APIs, such as Display.getWidth and
 * getHeight and Resources.getDrawable without a theme, so their warnings are silenced for the
 * whole class.
 */
@SuppressWarnings("deprecation")
public class MapaDriverActivity extends FragmentActivity {

	/**
	 * Ride state shown in the bottom panels. ASIGNADO is the state that drives the live ETA
	 * updates on each fix.
	 * Which ride panel is on screen; the location button reads it to choose where to point the
	 * camera.
	 */
	private enum EstadosCarrera {
	 /**
	  * NINGUNO means no ride panel; PENDIENTE pairs with _panelNuevaSolicitud, ASIGNADO with
	  * _panelInferior and ENCURSO with _panelEnCurso, and ocultarPaneles uses that pairing to hide
	  * only the view the current state put on screen.
	  */
	 NINGUNO, PENDIENTE, ASIGNADO, ENCURSO 
	};

	static final String TAG = "Map";
	
	/**
	 * Map taken from the SupportMapFragment. It stays null when the fragment is missing or getMap
	 * gives no map, and most callers check it before drawing markers or moving the camera.
	 */
	private GoogleMap _mapView;

	private LinearLayout _menu;

	/**
	 * The stop the taxi has joined, as a JSON object with id, lat and lon. It is set together with
	 * _stopped by the stop button and cleared with it when the driver leaves, drives more than 100
	 * m away, accepts a request or starts a reservation.
	 */
	private JSONObject _currentStop;
	
	/**
	 * Adapter of the rides list, rebuilt on every successful obtenerDatosTaxista so it carries the
	 * current currency symbol; the rides menu button calls refresh on whichever instance is
	 * current.
	 */
	private CarrerasExpandableListAdapter _carrerasAdapter;

	private View _seleccionarFoto;

	private View _carrerasDriver;
	
	private View _reservasDriver;
	
	private View _editarPerfil;

	private View _ayudaDriver;
	
	/**
	 * Top-left button with three looks: open menu, close menu and back to menu. Other methods call
	 * performClick on it to close the menu or leave a sub-screen, so its click handler is the one
	 * place those transitions happen.
	 */
	private ImageView _botonMenu;

	private TextView _textViewSuperior;

	private ImageView _botonDisponible;
	private TextView _textoBotonDisponible;
	
	/**
	 * True while the side menu is showing. The menu button and a tap on the map flip it; returning
	 * from a sub-screen leaves it true because the menu is shown again.
	 */
	private Boolean _menuAbierto = false;
	/**
	 * Set only by the outcomes of activarTaxista and desactivarTaxista. Each location update is
	 * sent to the server only while it is true, and onPause keeps location updates running only
	 * while it is true.
	 */
	private Boolean _disponible = false;                            // Flag que indica si el taxista está o no disponible
	/**
	 * Auto-follow flag. While true, each location update re-aims the camera through
	 * botonGeolocalizacionPulsado. The camera listener clears it when the camera is panned away
	 * from the taxi and sets it again when the camera comes back over the taxi.
	 */
	private Boolean _moviendoMapaAutomaticamente = false;
	/**
	 * True while the profile, rides, reservations or help screen is open. The menu button and the
	 * back key then return to the menu instead of toggling it.
	 */
	private Boolean _volverAlMenu = false;

	/**
	 * Passenger pick-up marker, added by the pending and assigned panels and removed by
	 * ocultarPaneles and by the in-progress panel. moverCamaraMostrarPasajero reads its position,
	 * so it must be added before that method runs.
	 */
	private Marker _markerPasajero;
	/**
	 * Taxi marker; each location update removes the previous one and adds a new one, so this
	 * always refers to the marker at the latest position.
	 */
	private Marker _markerTaxi;

	private Animation _animaAbrir;
	private Animation _animaCerrar;

	private View _panelImporte;

	private View _panelEnCurso;

	private ImageView _botonInfo;

	/**
	 * Meters driven during the current ride, summed from straight-line steps between consecutive
	 * positions. It is reset to 0 when the in-progress panel opens and sent, cut to whole meters,
	 * by importeIntroducido.
	 */
	private float _distanciaRecorrida;

	/**
	 * Latest position. It is null until the first location update, and activarTaxista, the stop
	 * button and the distance matrix request all depend on it.
	 */
	private LatLng _posicionTaxi;

	private Animation _animaDesaparece;
	private Animation _animaDesapareceR;
	
	private Animation _animaAparece;
	private Animation _animaApareceR;
	
	/**
	 * Which sub-screen is open: 1 profile, 2 rides, 3 reservations, 4 help. The menu button reads
	 * it to know which screen to slide out when going back.
	 */
	private int _mostrandoPantalla;
	private Typeface _font;

	AtomicInteger msgId = new AtomicInteger();

	/**
	 * True while the taxi is registered at a stop on the server; the stop button image switches
	 * between stop_button and stop_button_alpha together with it.
	 */
	private Boolean _stopped = false;

	/**
	 * True only while the in-progress panel is shown; it gates the per-update distance sum.
	 */
	private Boolean _midiendoDistancia = false;
	
	/**
	 * Stops of the driver's radio from getStops. It is null until that request succeeds, and while
	 * null the stop button shows the error alert.
	 */
	private JSONArray _stops;

	/**
	 * Reservations the driver is involved in, as journey JSON objects. Every add first scans for
	 * the same id, so each id appears once, and each entry has its own listener started by
	 * listenReservation.
	 */
	private ArrayList<JSONObject> _arrayReservas = new ArrayList<JSONObject>();
	
	/**
	 * Panel state currently on screen. Each show method checks it to avoid showing the same panel
	 * twice and sets it after calling ocultarPaneles, which resets it to NINGUNO.
	 */
	private EstadosCarrera _mostrandoEstado = EstadosCarrera.NINGUNO;

	/**
	 * Bottom panel for an assigned ride; the ETA labels refreshed on each location update live in
	 * it.
	 */
	private View _panelInferior;
	
	/**
	 * Ids of reservations whose alert has already been shown, so actualizarReservas raises each
	 * reserved reservation's alert at most once. Releasing a reservation removes its id, letting
	 * the alert show again later.
	 */
	private ArrayList<String> _reservasYaMostradas = new ArrayList<String>();
	
	private ReservasExpandableListAdapter _adapterReservas;
	
	/**
	 * True while the reservation alert is on screen; actualizarReservas shows no new alert until
	 * it is cleared by accept, cancel or the 30-second timeout.
	 */
	private Boolean _mostrandoAlertReserva = false;

	private View _panelNuevaSolicitud;
	
	
	/**
	 * Floating location button; its image shows whether auto-follow is on.
	 */
	private ImageView _botonGeolocalizacion;

	/**
	 * Ride shown in the bottom panels. updateUIWithCurrentJourneyId sets it before calling a show
	 * method, and each show method does nothing while it is null.
	 */
	private Journey _currentJourney = null;
	/**
	 * Set by connectionLost so that connectionEstablished refreshes data only after a real loss,
	 * not on every check.
	 */
	private Boolean _lostConnection = false;
	/**
	 * Kept so onDestroy can unregister this same listener from the shared NetworkConnectivity
	 * instance.
	 */
	private NetworkMonitorListener _networkListener;
	
	/**
	 * Player owned by SoundTask; each run releases the previous one.
	 */
	private MediaPlayer _mediaPlayer;
	
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";

    /**
     * Sender id passed to gcm.register in registerInBackground.
     */
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    
    
    GoogleCloudMessaging gcm;
    /**
     * Push registration id. It stays null until registerInBackground succeeds; cerrarSesion sends
     * it to deleteTokenPush.
     */
    String regid;
    /**
     * Cleared by every outcome of activarTaxista. While it is still true, a restored connection
     * calls activarTaxista again.
     */
    private Boolean _activandoTaxista = false;                      // Estamos en proceso de activación del taxista
    
	/**
	 * Running total of unseen news. Each poll adds the server's nuevas count to it, so 2 on one
	 * poll and 3 on the next show 5 on the badge.
	 */
	private int _noticiasNuevas;

	/**
	 * Phone prefix sent with editDriver. It comes from the server profile in
	 * actualizarPerfilTaxista, where an absent prefix becomes the empty string, or from
	 * Iso2Phone.getPhone after the country picker returns with request code 700.
	 */
	private String _prefijoSeleccionado;

	/**
	 * Request codes matched in onActivityResult; the country picker uses the literal 700 instead.
	 */
	private static final int CAMERA_REQUEST = 1888;
	private static final int ALBUM_REQUEST = 1999;
	
	/**
	 * Created with the activity on the main thread, so the news runnable posted to it runs on the
	 * main thread and may touch views.
	 */
	private final Handler _noticiasHandler = new Handler();
	// Actualiza las noticias y se vuelve a programar cada 30 minutos
	Runnable _noticiasRunnable = new Runnable() {
		@Override
		public void run() {
			updateNews();
			// The delay is INTERVAL_NOTICIAS, 30 minutes. Every run schedules the next one, so
			// each direct call to run() starts another independent repeating chain. onDestroy
			// removes the pending run.
			_noticiasHandler.postDelayed(_noticiasRunnable, INTERVAL_NOTICIAS);
		}
	};
 
 private Typeface _fontBold;
 /**
  * 30 minutes in milliseconds: 1000 × 60 × 30 = 1,800,000.
  */
 private final static int INTERVAL_NOTICIAS = 1000 * 60 * 30; //30 minutos
 /**
  * Lowest zoom used when the camera is re-aimed at the taxi or the passenger; a closer current
  * zoom is kept.
  */
 private static final float DEFAULT_ZOOM = 16f;
 private Animation _animaPanelAparece;
 private Animation _animaPanelDesaparece;

 /**
  * Timer of the in-progress clock; startContadorTiempo cancels any existing one, so at most one
  * runs.
  */
 private Timer _timerTiempo;
/**
 * Seconds elapsed in the current ride. It is seeded from the journey's dates, raised by one each
 * second by the clock and sent by importeIntroducido.
 */
private int _tiempo;

/**
 * Wraps the platform location service; onChange receives each location update. Updates start in
 * onCreate and onResume and stop in onPause when the driver is not available, and at logout.
 */
private MiLocationManager _locationManager;

/**
 * Driver profile from the last successful obtenerDatosTaxista; null until then. activarTaxista
 * fetches it when missing, and several handlers read its license, radio id and currency symbol.
 */
private DatosTaxista _taxista;

	/**
	 * Builds the whole screen: the map and its listeners, location updates, the menu and its four
	 * sub-screens, the profile form, help content, bottom panels, news polling, network monitoring
	 * and the stop button. The driver data request started here activates the driver when it
	 * answers, so nothing below waits for it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mapadriver);
		// Para que no apague la pantalla
		getWindow().addFlags(
				android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Push registration runs only when Play Services is usable. If checkPlayServices finishes
		// the activity, the rest of onCreate still runs, since finish does not stop the current
		// method.
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);
			registerInBackground();
		} else {
			Log.i("Map", "No valid Google Play Services APK found.");
		}

		// Two weights of one font are loaded once: _fontBold for titles and buttons, _font for
		// body text.
		_fontBold = Typeface.createFromAsset(getAssets(),
				"fonts/MuseoSans-500.ttf");
		_font = Typeface
				.createFromAsset(getAssets(), "fonts/MuseoSans-300.ttf");

		SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);

		if (fragment != null) {
			// getMap can give null, in which case _mapView stays null and the map setup below is
			// skipped.
			_mapView = fragment.getMap();
		} else {
			mostrarAlert("ERROR",
					"No se ha podido inicializar el mapa de Google Maps",
					new AlertHandler() {

						@Override
						public void onClose() {

						}
					});
			Log.d("map", "ERROR: No se ha podido cargar el mapFragment");
		}

		if (_mapView != null) {
			// Ocultamos los controles de google maps
			_mapView.setMyLocationEnabled(false);
			_mapView.getUiSettings().setMyLocationButtonEnabled(false);
			_mapView.getUiSettings().setCompassEnabled(false);
			_mapView.getUiSettings().setZoomControlsEnabled(false);

			// Keeps the auto-follow flag in step with where the user has left the camera, so a
			// manual pan stops the next location update from pulling the map back to the taxi.
			_mapView.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

				@Override
				public void onCameraChange(CameraPosition position) {

					Log.d("Map", "Camera change");

					if (_posicionTaxi != null) {
						double diffLatitude = Math.abs(_posicionTaxi.latitude
								- position.target.latitude);
						double diffLongitude = Math.abs(_posicionTaxi.longitude
								- position.target.longitude);

						// The camera counts as moved away when latitude or longitude differs from
						// the taxi by more than 0.0001 degrees, so a pan along just one axis
						// counts too.
						if (diffLatitude > 0.0001f
								|| diffLongitude > 0.0001f) {
							// hemos movido la cámara
							Log.d("Map", "Camara alejada");
							// Only the change of mode updates the button, so repeated camera
							// events while away do nothing.
							if (_moviendoMapaAutomaticamente) {
								_moviendoMapaAutomaticamente = false;
								_botonGeolocalizacion
										.setImageResource(R.drawable.boton_geolocation_driver);
							}
						} else {
							// estamos cerca de _posicionTaxi
							Log.d("Map", "Camara centrada");
							// Re-aiming animates the camera and fires this listener again; by then
							// the flag is already true, so this branch does not repeat.
							if (!_moviendoMapaAutomaticamente) {
								_moviendoMapaAutomaticamente = true;
								_botonGeolocalizacion
										.setImageResource(R.drawable.boton_geolocation_driver_activado);

								moverCamaraAPosicionActual();
							}

						}
					} else {
						// With no position yet there is nothing to follow, so auto-follow is
						// turned off.
						if (_moviendoMapaAutomaticamente) {
							_moviendoMapaAutomaticamente = false;
							_botonGeolocalizacion
									.setImageResource(R.drawable.boton_geolocation_driver);
						}
					}
				}

			});

			// A tap on the map closes an open menu with the same steps as the menu button's close
			// path, including showing the small reservation counter again.
			_mapView.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

				@Override
				public void onMapClick(LatLng point) {
					if (_menuAbierto) {
						_botonMenu.setImageDrawable(getResources()
								.getDrawable(R.drawable.boton_abrir_menu_driver));
						_menu.startAnimation(_animaCerrar);
						_menu.setVisibility(View.GONE);

						LinearLayout numReservasMini = (LinearLayout) findViewById(R.id.NumReservasMini);
						numReservasMini.setVisibility(View.VISIBLE);

						_menuAbierto = !_menuAbierto;
					}
				}

			});

		} else {
			Log.d("map", "ERROR: No se ha podido cargar el mapa");
		}

		// Cargamos el icono del taxi en memoria
		Bitmap bitmapTaxi = BitmapFactory.decodeResource(getResources(),
				R.drawable.icono_taxi);

		_locationManager = new MiLocationManager(this);
		// Every location update arrives in onChange. The first only places the marker and aims the
		// camera; later ones also refresh the ETA, the distance driven, the server position and
		// the stop state.
		_locationManager
				.setOnLocationChangeListener(new MiLocationManager.OnLocationChangeListener() {

					@Override
					public void onChange(Location location) {

						// First position: there is no earlier one, so no distance is added and
						// nothing is sent to the server.
						if (_posicionTaxi == null) {
							_posicionTaxi = new LatLng(location.getLatitude(),
									location.getLongitude());

							// Markers are removed and re-added instead of moved, so each update
							// creates a new Marker object.
							if (_markerTaxi != null)
								_markerTaxi.remove();

							MarkerOptions markerOpt = new MarkerOptions();
							markerOpt.position(_posicionTaxi);
							markerOpt.icon(BitmapDescriptorFactory
									.fromBitmap(bitmapTaxi));
							// Point of the icon that sits on the coordinate: 27% from its left
							// edge, on its bottom edge.
							markerOpt.anchor(0.27f, 1.0f);
							if (_mapView != null)
								_markerTaxi = _mapView.addMarker(markerOpt);

							// Aims the camera for whichever panel is showing; with none it centres
							// on the taxi and turns auto-follow on.
							botonGeolocalizacionPulsado();

						} else {
							// Saved before overwriting so the distance step below is measured from
							// the previous position.
							LatLng posicionAnterior = _posicionTaxi;
							_posicionTaxi = new LatLng(location.getLatitude(),
									location.getLongitude());

							if (_markerTaxi != null)
								_markerTaxi.remove();

							MarkerOptions markerOpt = new MarkerOptions();
							markerOpt.position(_posicionTaxi);
							markerOpt.icon(BitmapDescriptorFactory
									.fromBitmap(bitmapTaxi));
							markerOpt.anchor(0.27f, 1.0f);
							if (_mapView != null)
								_markerTaxi = _mapView.addMarker(markerOpt);

							// While following, each update re-aims the camera for the current
							// panel.
							if (_moviendoMapaAutomaticamente)
								botonGeolocalizacionPulsado();

							// While a ride is assigned, each update asks for a new ETA. Time comes
							// back in seconds and distance in meters: 754 s shows 12:34, and 2350
							// m shows "  2.35 km." because %6.2f pads to six characters.
							if (_mostrandoEstado == EstadosCarrera.ASIGNADO) {
								final TextView distanciaPasajero = (TextView) _panelInferior
										.findViewById(R.id.textoDistancia);
								final TextView textoTiempo = (TextView) _panelInferior
										.findViewById(R.id.textoTiempo);
								obtenerDistanceMatrix(new GoogleMapsDistanceMatrixHandler() {

									@Override
									public void onSuccess(int distancia,
											int tiempo) {
										int minutos = tiempo / 60;
										int segundos = (tiempo % 60);
										textoTiempo.setText(String.format(
												"%02d:%02d", minutos, segundos));
										distanciaPasajero
												.setText(String.format(
														"%6.2f",
														((float) distancia) / 1000f)
														+ " km.");
									}
								});
							}

							// Adds the straight-line distance from the previous position. Three
							// positions 40 m apart add 80 m, shown as "  0.08" kilometres.
							if (_midiendoDistancia) {
								Location coordTaxi = new Location("");
								coordTaxi.setLatitude(posicionAnterior.latitude);
								coordTaxi.setLongitude(posicionAnterior.longitude);

								float incremento = coordTaxi.distanceTo(location);

								_distanciaRecorrida += incremento;

								TextView textoDistanciaEnCurso = (TextView) findViewById(R.id.textoDistanciaEnCurso);
								textoDistanciaEnCurso.setText(String.format(
										"%6.2f", _distanciaRecorrida / 1000f));
							}

							// The server sees the taxi's position only while the driver is
							// available.
							if (_disponible) {
								TaxibleAPIClient.enviarPosicionTaxista(
										_posicionTaxi.latitude,
										_posicionTaxi.longitude);
							}

							// Leaving a stop is detected here: once the taxi is more than 100 m
							// from the stop it joined, the stop is removed on the server, the
							// button image goes back to stop_button_alpha and the driver is told.
							// 100 m is the same radius the stop button uses for joining.
							if (_stopped) {
								Location taxiCoords = new Location("");
								taxiCoords.setLatitude(_posicionTaxi.latitude);
								taxiCoords.setLongitude(_posicionTaxi.longitude);

								Location stopCoords = new Location("");
								try {
									stopCoords.setLatitude(_currentStop.getDouble("lat"));
									stopCoords.setLongitude(_currentStop.getDouble("lon"));

									float distanciaParada = taxiCoords.distanceTo(stopCoords);

									if (distanciaParada > 100) {
										TaxibleAPIClient.removeStop(_currentStop.getString("id"));

										_stopped = false;
										_currentStop = null;

										ImageView imagenBotonStop = (ImageView) findViewById(R.id.imagenBotonStop);
										imagenBotonStop.setImageResource(R.drawable.stop_button_alpha);

										mostrarAlert(getString(R.string.stops_title), getString(R.string.stops_moved), new AlertHandler() {
											@Override
											public void onClose() {}
										});
									}
								} catch (JSONException e) {
									// A stop without lat, lon or id lands here and leaves the stop
									// state as it was.
									e.printStackTrace();
								}
							}

							Log.d("MapaDriver", "Location changed");
						}
					}

					@Override
					public synchronized void onNoServices() {
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.geolocation_disabled),
								Toast.LENGTH_LONG).show();
					}
				});

		// Starts updates now; onResume starts them again after each pause.
		_locationManager.setLocationUpdates();

		_menu = (LinearLayout) findViewById(R.id.linearMenuDriver);
		_menu.setVisibility(View.GONE);

		TextView textoBotonMenu1 = (TextView) findViewById(R.id.textoBotonMenu1);
		textoBotonMenu1.setTypeface(_font);
		TextView textoBotonMenu2 = (TextView) findViewById(R.id.textoBotonMenu2);
		textoBotonMenu2.setTypeface(_font);
		TextView textoBotonMenu3 = (TextView) findViewById(R.id.textoBotonMenu3);
		textoBotonMenu3.setTypeface(_font);

		// The _R animations run when going back from a sub-screen to the menu, the plain ones when
		// opening a sub-screen; the panel pair below slides the bottom ride panels.
		_animaAparece = AnimationUtils.loadAnimation(this, R.anim.aparece);
		_animaDesaparece = AnimationUtils
				.loadAnimation(this, R.anim.desaparece);

		_animaApareceR = AnimationUtils.loadAnimation(this, R.anim.aparece_r);
		_animaDesapareceR = AnimationUtils.loadAnimation(this,
				R.anim.desaparece_r);

		_animaPanelAparece = AnimationUtils.loadAnimation(this,
				R.anim.panel_aparece);
		_animaPanelDesaparece = AnimationUtils.loadAnimation(this,
				R.anim.panel_desaparece);

		_botonMenu = (ImageView) findViewById(R.id.botonMenuDriver);

		_animaCerrar = AnimationUtils.loadAnimation(this, R.anim.cerrar_menu);
		_animaAbrir = AnimationUtils.loadAnimation(this, R.anim.abrir_menu);

		_volverAlMenu = false;

		_botonMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back path: slide out the screen named by _mostrandoPantalla, show the menu again
				// and restore the map buttons. _menuAbierto is left true, matching the open menu.
				if (_volverAlMenu) {
					if (_mostrandoPantalla == 1) {
						_editarPerfil.startAnimation(_animaDesapareceR);
						_editarPerfil.setVisibility(View.GONE);
						hideKeyboardPerfil();
					} else if (_mostrandoPantalla == 2) {
						_carrerasDriver.startAnimation(_animaDesapareceR);
						_carrerasDriver.setVisibility(View.GONE);
					} else if (_mostrandoPantalla == 3) {
						_reservasDriver.startAnimation(_animaDesapareceR);
						_reservasDriver.setVisibility(View.GONE);
					} else if (_mostrandoPantalla == 4) {
						_ayudaDriver.startAnimation(_animaDesapareceR);
						_ayudaDriver.setVisibility(View.GONE);
					}

					_menu.startAnimation(_animaApareceR);
					_menu.setVisibility(View.VISIBLE);
					_botonMenu.setImageDrawable(getResources().getDrawable(
							R.drawable.boton_cerrar_menu_driver));
					_volverAlMenu = false;
					showButtons();
				} else {
					// Toggle path. The small reservation counter is hidden while the menu is open
					// because the menu shows the same counts.
					if (_menuAbierto) {
						LinearLayout numReservasMini = (LinearLayout) findViewById(R.id.NumReservasMini);
						numReservasMini.setVisibility(View.VISIBLE);

						_botonMenu.setImageDrawable(getResources().getDrawable(
								R.drawable.boton_abrir_menu_driver));
						_menu.startAnimation(_animaCerrar);
						_menu.setVisibility(View.GONE);
					} else {
						LinearLayout numReservasMini = (LinearLayout) findViewById(R.id.NumReservasMini);
						numReservasMini.setVisibility(View.GONE);

						_botonMenu
								.setImageDrawable(getResources().getDrawable(
										R.drawable.boton_cerrar_menu_driver));
						_menu.startAnimation(_animaAbrir);
						_menu.setVisibility(View.VISIBLE);
					}
					_menuAbierto = !_menuAbierto;
				}
			}
		});

		_textViewSuperior = (TextView) findViewById(R.id.textViewSuperior);
		_textViewSuperior.setTypeface(_fontBold);
		_textViewSuperior.setText(getResources().getString(
				R.string.not_available));

		// The driver starts unavailable; only a successful activarTaxista, triggered by the
		// obtenerDatosTaxista call below, sets it true.
		_disponible = false;

		_botonDisponible = (ImageView) findViewById(R.id.imagenBotonLibreOcupado);
		_textoBotonDisponible = (TextView) findViewById(R.id.textoBotonLibreOcupado);
		_textoBotonDisponible.setTypeface(_fontBold);

		obtenerDatosTaxista(true);


		// The availability button stays disabled with its spinner running until an outcome of
		// activarTaxista enables it again and hides the spinner.
		_botonDisponible.setClickable(false);
		_textoBotonDisponible.setText("");
		ImageView spinnerDisponible = (ImageView) findViewById(R.id.spinnerDisponible);
		spinnerDisponible.setVisibility(View.VISIBLE);
		AnimationDrawable frameAnimationSpinnerDisponible = ((AnimationDrawable) spinnerDisponible.getBackground());
		frameAnimationSpinnerDisponible.start();


		_botonDisponible.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Going unavailable disables the button until desactivarTaxista answers. Going
				// available marks _activandoTaxista so that a reconnection during the request
				// retries it.
				Log.d("MapaDriver", "Boton disponible pulsado");

				// Cambiamos el estado del taxista
				if (_disponible) {
					_botonDisponible.setClickable(false);
					_textoBotonDisponible.setText("");

					ImageView spinnerDisponible = (ImageView) findViewById(R.id.spinnerDisponible);
					spinnerDisponible.setVisibility(View.VISIBLE);

					desactivarTaxista();
				} else {
					_textoBotonDisponible.setText("");

					ImageView spinnerDisponible = (ImageView) findViewById(R.id.spinnerDisponible);
					spinnerDisponible.setVisibility(View.VISIBLE);

					_activandoTaxista = true;

					activarTaxista();
				}
			}

		});

		_botonGeolocalizacion = (ImageView) findViewById(R.id.imagenBotonGeo);
		// Starts in auto-follow mode, matching the first location update, which centres on the
		// taxi.
		_botonGeolocalizacion.setImageResource(R.drawable.boton_geolocation_driver_activado);

		_botonGeolocalizacion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This button always centres on the taxi, whatever panel is shown; the location
				// buttons inside the ride panels use botonGeolocalizacionPulsado instead.
				if (!_moviendoMapaAutomaticamente) {
					_moviendoMapaAutomaticamente = true;
					Log.d("MapaDriver", "Activada la geolocalización automatica");
					_botonGeolocalizacion.setImageResource(R.drawable.boton_geolocation_driver_activado);
				}
				moverCamaraAPosicionActual();
			}
		});

		_botonInfo = (ImageView) findViewById(R.id.botonInfo);
		_botonInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MapaDriverActivity.this, NoticiasActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);
			}
		});

		// *************** PERFIL ***************

		_editarPerfil = findViewById(R.id.includeEditarPerfil);

		ImageView botonMenu1 = (ImageView) findViewById(R.id.botonMenu1);
		botonMenu1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_editarPerfil.startAnimation(_animaAparece);
				_menu.startAnimation(_animaDesaparece);
				_editarPerfil.setVisibility(View.VISIBLE);
				_menu.setVisibility(View.GONE);
				_botonMenu.setImageDrawable(getResources().getDrawable(
						R.drawable.boton_volver_menu_driver));
				_mostrandoPantalla = 1;
				_volverAlMenu = true;

				hideButtons();

				// Refreshes the form from the server without activating the driver again; false
				// makes obtenerDatosTaxista upload features instead.
				obtenerDatosTaxista(false);
			}
		});

		setFontsPerfilTaxista();

		TextView textoPerfilTextoBotonGuardar = (TextView) _editarPerfil.findViewById(R.id.textoPerfilTextoBotonGuardar);
		textoPerfilTextoBotonGuardar.setTypeface(_fontBold);
		TextView textoPerfilTextoBotonCerrarSesion = (TextView) _editarPerfil.findViewById(R.id.textoPerfilTextoBotonCerrarSesion);
		textoPerfilTextoBotonCerrarSesion.setTypeface(_fontBold);

		ImageView botonFoto = (ImageView) _editarPerfil.findViewById(R.id.fotoTaxista);
		botonFoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker's listeners are set again on every tap. Each option closes the picker
				// first; camera and gallery results arrive in onActivityResult under
				// CAMERA_REQUEST and ALBUM_REQUEST.
				_seleccionarFoto = findViewById(R.id.includeSeleccionarImagen);

				TextView textoHacerFoto = (TextView) _seleccionarFoto.findViewById(R.id.textoHacerFoto);
				textoHacerFoto.setTypeface(_font);
				TextView textoSeleccionarFoto = (TextView) _seleccionarFoto.findViewById(R.id.textoSeleccionarFoto);
				textoSeleccionarFoto.setTypeface(_font);
				TextView textoCancelarFoto = (TextView) _seleccionarFoto.findViewById(R.id.textoCancelarFoto);
				textoCancelarFoto.setTypeface(_fontBold);

				RelativeLayout botonHacerFoto = (RelativeLayout) _seleccionarFoto.findViewById(R.id.botonHacerFoto);
				botonHacerFoto.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						_seleccionarFoto.startAnimation(_animaCerrar);
						_seleccionarFoto.setVisibility(View.GONE);

						// With no EXTRA_OUTPUT given, the camera app returns a small bitmap in the
						// result's data extra, which onActivityResult crops and uploads.
						Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
						startActivityForResult(cameraIntent, CAMERA_REQUEST);
					}
				});

				RelativeLayout botonSeleccionarFoto = (RelativeLayout) _seleccionarFoto.findViewById(R.id.botonSeleccionarFoto);
				botonSeleccionarFoto.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						_seleccionarFoto.startAnimation(_animaCerrar);
						_seleccionarFoto.setVisibility(View.GONE);

						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						startActivityForResult(intent, ALBUM_REQUEST);
					}
				});

				RelativeLayout botonCancelarFoto = (RelativeLayout) _seleccionarFoto.findViewById(R.id.botonCancelarFoto);
				botonCancelarFoto.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						_seleccionarFoto.startAnimation(_animaCerrar);
						_seleccionarFoto.setVisibility(View.GONE);
					}
				});

				_seleccionarFoto.startAnimation(_animaAbrir);
				_seleccionarFoto.setVisibility(View.VISIBLE);

				// A tap on the picker's own background also closes it.
				_seleccionarFoto.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						_seleccionarFoto.startAnimation(_animaCerrar);
						_seleccionarFoto.setVisibility(View.GONE);
					}
				});
			}
		});

		ImageView bandera = (ImageView) _editarPerfil.findViewById(R.id.bandera);
		// The picker's answer, an ISO country code under elegido, is handled in onActivityResult
		// under request code 700.
		bandera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MapaDriverActivity.this, PrefijosActivity.class);
				startActivityForResult(intent, 700);
				overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);
			}
		});

		LinearLayout botonPerfilGuardar = (LinearLayout) _editarPerfil.findViewById(R.id.botonPerfilGuardar);

		botonPerfilGuardar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboardPerfil();

				// Every required field is checked, so all empty fields are marked in one pass
				// before a single alert. Each check hides the neutral icon and shows either the
				// error or the ok icon.
				Boolean todoBien = true;

				EditText textoPerfilLicencia = (EditText) _editarPerfil.findViewById(R.id.editTextLicencia);
				ImageView imageLicencia = (ImageView) findViewById(R.id.imageLicencia);
				imageLicencia.setVisibility(View.GONE);
				if (textoPerfilLicencia.getText().toString().equals("")) {
					todoBien = false;

					ImageView imageLicenciaError = (ImageView) findViewById(R.id.imageLicenciaError);
					imageLicenciaError.setVisibility(View.VISIBLE);
					ImageView imageLicenciaOk = (ImageView) findViewById(R.id.imageLicenciaOk);
					imageLicenciaOk.setVisibility(View.GONE);
				} else {
					ImageView imageLicenciaOk = (ImageView) findViewById(R.id.imageLicenciaOk);
					imageLicenciaOk.setVisibility(View.VISIBLE);
					ImageView imageLicenciaError = (ImageView) findViewById(R.id.imageLicenciaError);
					imageLicenciaError.setVisibility(View.GONE);
				}

				EditText textoPerfilNombre = (EditText) _editarPerfil.findViewById(R.id.editTextNombre);
				ImageView imageNombre = (ImageView) findViewById(R.id.imageNombre);
				imageNombre.setVisibility(View.GONE);
				if (textoPerfilNombre.getText().toString().equals("")) {
					todoBien = false;

					ImageView imageNombreError = (ImageView) findViewById(R.id.imageNombreError);
					imageNombreError.setVisibility(View.VISIBLE);
					ImageView imageNombreOk = (ImageView) findViewById(R.id.imageNombreOk);
					imageNombreOk.setVisibility(View.GONE);
				} else {
					ImageView imageNombreOk = (ImageView) findViewById(R.id.imageNombreOk);
					imageNombreOk.setVisibility(View.VISIBLE);
					ImageView imageNombreError = (ImageView) findViewById(R.id.imageNombreError);
					imageNombreError.setVisibility(View.GONE);
				}

				EditText textoPerfilApellidos = (EditText) _editarPerfil.findViewById(R.id.editTextApellidos);
				ImageView imageApellidos = (ImageView) findViewById(R.id.imageApellidos);
				imageApellidos.setVisibility(View.GONE);
				if (textoPerfilApellidos.getText().toString().equals("")) {
					todoBien = false;

					ImageView imageApellidosError = (ImageView) findViewById(R.id.imageApellidosError);
					imageApellidosError.setVisibility(View.VISIBLE);
					ImageView imageApellidosOk = (ImageView) findViewById(R.id.imageApellidosOk);
					imageApellidosOk.setVisibility(View.GONE);
				} else {
					ImageView imageApellidosOk = (ImageView) findViewById(R.id.imageApellidosOk);
					imageApellidosOk.setVisibility(View.VISIBLE);
					ImageView imageApellidosError = (ImageView) findViewById(R.id.imageApellidosError);
					imageApellidosError.setVisibility(View.GONE);
				}

				EditText textoPerfilMovil = (EditText) _editarPerfil.findViewById(R.id.editTextMovil);
				ImageView imageMovil = (ImageView) findViewById(R.id.imageMovil);
				imageMovil.setVisibility(View.GONE);
				if (textoPerfilMovil.getText().toString().equals("")) {
					todoBien = false;

					ImageView imageMovilError = (ImageView) findViewById(R.id.imageMovilError);
					imageMovilError.setVisibility(View.VISIBLE);
					ImageView imageMovilOk = (ImageView) findViewById(R.id.imageMovilOk);
					imageMovilOk.setVisibility(View.GONE);
				} else {
					ImageView imageMovilOk = (ImageView) findViewById(R.id.imageMovilOk);
					imageMovilOk.setVisibility(View.VISIBLE);
					ImageView imageMovilError = (ImageView) findViewById(R.id.imageMovilError);
					imageMovilError.setVisibility(View.GONE);
				}

				EditText textoPerfilEmail = (EditText) _editarPerfil.findViewById(R.id.editTextEmail);
				ImageView imageEmail = (ImageView) findViewById(R.id.imageEmail);
				imageEmail.setVisibility(View.GONE);
				if (textoPerfilEmail.getText().toString().equals("")) {
					todoBien = false;

					ImageView imageEmailError = (ImageView) findViewById(R.id.imageEmailError);
					imageEmailError.setVisibility(View.VISIBLE);
					ImageView imageEmailOk = (ImageView) findViewById(R.id.imageEmailOk);
					imageEmailOk.setVisibility(View.GONE);
				} else {
					ImageView imageEmailOk = (ImageView) findViewById(R.id.imageEmailOk);
					imageEmailOk.setVisibility(View.VISIBLE);
					ImageView imageEmailError = (ImageView) findViewById(R.id.imageEmailError);
					imageEmailError.setVisibility(View.GONE);
				}

				EditText textoPerfilDireccion = (EditText) _editarPerfil.findViewById(R.id.editTextDireccion);
				ImageView imageDireccion = (ImageView) findViewById(R.id.imageDireccion);
				imageDireccion.setVisibility(View.GONE);
				if (textoPerfilDireccion.getText().toString().equals("")) {
					todoBien = false;

					ImageView imageDireccionError = (ImageView) findViewById(R.id.imageDireccionError);
					imageDireccionError.setVisibility(View.VISIBLE);
					ImageView imageDireccionOk = (ImageView) findViewById(R.id.imageDireccionOk);
					imageDireccionOk.setVisibility(View.GONE);
				} else {
					ImageView imageDireccionOk = (ImageView) findViewById(R.id.imageDireccionOk);
					imageDireccionOk.setVisibility(View.VISIBLE);
					ImageView imageDireccionError = (ImageView) findViewById(R.id.imageDireccionError);
					imageDireccionError.setVisibility(View.GONE);
				}

				EditText textoPerfilCodigoPostal = (EditText) _editarPerfil.findViewById(R.id.editTextCodigoPostal);
				ImageView imageCodigoPostal = (ImageView) findViewById(R.id.imageCodigoPostal);
				imageCodigoPostal.setVisibility(View.GONE);
				if (textoPerfilCodigoPostal.getText().toString().equals("")) {
					todoBien = false;

					ImageView imageCodigoPostalError = (ImageView) findViewById(R.id.imageCodigoPostalError);
					imageCodigoPostalError.setVisibility(View.VISIBLE);
					ImageView imageCodigoPostalOk = (ImageView) findViewById(R.id.imageCodigoPostalOk);
					imageCodigoPostalOk.setVisibility(View.GONE);
				} else {
					ImageView imageCodigoPostalOk = (ImageView) findViewById(R.id.imageCodigoPostalOk);
					imageCodigoPostalOk.setVisibility(View.VISIBLE);
					ImageView imageCodigoPostalError = (ImageView) findViewById(R.id.imageCodigoPostalError);
					imageCodigoPostalError.setVisibility(View.GONE);
				}

				EditText textoPerfilLocalidad = (EditText) _editarPerfil.findViewById(R.id.editTextLocalidad);
				ImageView imageLocalidad = (ImageView) findViewById(R.id.imageLocalidad);
				imageLocalidad.setVisibility(View.GONE);
				if (textoPerfilLocalidad.getText().toString().equals("")) {
					todoBien = false;

					ImageView imageLocalidadError = (ImageView) findViewById(R.id.imageLocalidadError);
					imageLocalidadError.setVisibility(View.VISIBLE);
					ImageView imageLocalidadOk = (ImageView) findViewById(R.id.imageLocalidadOk);
					imageLocalidadOk.setVisibility(View.GONE);
				} else {
					ImageView imageLocalidadOk = (ImageView) findViewById(R.id.imageLocalidadOk);
					imageLocalidadOk.setVisibility(View.VISIBLE);
					ImageView imageLocalidadError = (ImageView) findViewById(R.id.imageLocalidadError);
					imageLocalidadError.setVisibility(View.GONE);
				}

				EditText textoPerfilProvincia = (EditText) _editarPerfil.findViewById(R.id.editTextProvincia);
				ImageView imageProvincia = (ImageView) findViewById(R.id.imageProvincia);
				imageProvincia.setVisibility(View.GONE);
				if (textoPerfilProvincia.getText().toString().equals("")) {
					todoBien = false;

					ImageView imageProvinciaError = (ImageView) findViewById(R.id.imageProvinciaError);
					imageProvinciaError.setVisibility(View.VISIBLE);
					ImageView imageProvinciaOk = (ImageView) findViewById(R.id.imageProvinciaOk);
					imageProvinciaOk.setVisibility(View.GONE);
				} else {
					ImageView imageProvinciaOk = (ImageView) findViewById(R.id.imageProvinciaOk);
					imageProvinciaOk.setVisibility(View.VISIBLE);
					ImageView imageProvinciaError = (ImageView) findViewById(R.id.imageProvinciaError);
					imageProvinciaError.setVisibility(View.GONE);
				}

				EditText textoPerfilMatricula = (EditText) _editarPerfil.findViewById(R.id.editTextMatricula);
				ImageView imageMatricula = (ImageView) findViewById(R.id.imageMatricula);
				imageMatricula.setVisibility(View.GONE);
				if (textoPerfilMatricula.getText().toString().equals("")) {
					todoBien = false;

					ImageView imageMatriculaError = (ImageView) findViewById(R.id.imageMatriculaError);
					imageMatriculaError.setVisibility(View.VISIBLE);
					ImageView imageMatriculaOk = (ImageView) findViewById(R.id.imageMatriculaOk);
					imageMatriculaOk.setVisibility(View.GONE);
				} else {
					ImageView imageMatriculaOk = (ImageView) findViewById(R.id.imageMatriculaOk);
					imageMatriculaOk.setVisibility(View.VISIBLE);
					ImageView imageMatriculaError = (ImageView) findViewById(R.id.imageMatriculaError);
					imageMatriculaError.setVisibility(View.GONE);
				}

				EditText textoPerfilMarca = (EditText) _editarPerfil.findViewById(R.id.editTextMarca);
				ImageView imageMarca = (ImageView) findViewById(R.id.imageMarca);
				imageMarca.setVisibility(View.GONE);
				if (textoPerfilMarca.getText().toString().equals("")) {
					todoBien = false;

					ImageView imageMarcaError = (ImageView) findViewById(R.id.imageMarcaError);
					imageMarcaError.setVisibility(View.VISIBLE);
					ImageView imageMarcaOk = (ImageView) findViewById(R.id.imageMarcaOk);
					imageMarcaOk.setVisibility(View.GONE);
				} else {
					ImageView imageMarcaOk = (ImageView) findViewById(R.id.imageMarcaOk);
					imageMarcaOk.setVisibility(View.VISIBLE);
					ImageView imageMarcaError = (ImageView) findViewById(R.id.imageMarcaError);
					imageMarcaError.setVisibility(View.GONE);
				}

				EditText textoPerfilModelo = (EditText) _editarPerfil.findViewById(R.id.editTextModelo);
				ImageView imageModelo = (ImageView) findViewById(R.id.imageModelo);
				imageModelo.setVisibility(View.GONE);
				if (textoPerfilModelo.getText().toString().equals("")) {
					todoBien = false;

					ImageView imageModeloError = (ImageView) findViewById(R.id.imageModeloError);
					imageModeloError.setVisibility(View.VISIBLE);
					ImageView imageModeloOk = (ImageView) findViewById(R.id.imageModeloOk);
					imageModeloOk.setVisibility(View.GONE);
				} else {
					ImageView imageModeloOk = (ImageView) findViewById(R.id.imageModeloOk);
					imageModeloOk.setVisibility(View.VISIBLE);
					ImageView imageModeloError = (ImageView) findViewById(R.id.imageModeloError);
					imageModeloError.setVisibility(View.GONE);
				}

				// The password is not among the required fields; it is sent as typed, empty
				// included.
				final EditText textoPerfilPassword = (EditText) _editarPerfil.findViewById(R.id.editTextPassword);

				if (!todoBien) {
					mostrarAlert(
							getResources().getString(R.string.error),
							getResources().getString(R.string.empty_fields),
							new AlertHandler() {
								@Override
								public void onClose() {
								}
							});
				} else {
					// With every field filled, the email format decides. Profile data and features
					// then go out as two independent requests; each success shows the same saved
					// alert and fetches the driver again, and a nothing_to_change error is not
					// shown.
					if (isEmailValid(textoPerfilEmail.getText().toString())) {
						TaxibleAPIClient.editDriver(null,
								textoPerfilLicencia.getText()
										.toString(), textoPerfilNombre
										.getText().toString(),
								textoPerfilApellidos.getText().toString(),
								textoPerfilMovil.getText().toString(),
								textoPerfilEmail.getText().toString(),
								textoPerfilPassword.getText().toString(),
								textoPerfilDireccion.getText().toString(),
								textoPerfilCodigoPostal.getText()
										.toString(), textoPerfilLocalidad
										.getText().toString(),
								textoPerfilProvincia.getText().toString(),
								textoPerfilMatricula.getText().toString(),
								textoPerfilMarca.getText().toString(),
								textoPerfilModelo.getText().toString(),
								_prefijoSeleccionado,
								new TaxibleResponseHandler() {
									@Override
									public void onSuccess() {
										mostrarAlert(
												getResources()
														.getString(R.string.info),
												getResources()
														.getString(R.string.user_data_saved),
												new AlertHandler() {

													@Override
													public void onClose() {
													}
												});

										obtenerDatosTaxista(false);
									}

									@Override
									public void onError(String error) {
										if (!error.equals("nothing_to_change"))
											mostrarAlert(
													getResources().getString(R.string.error),
													error, new AlertHandler() {
														@Override
														public void onClose() {
														}
													});
									}
								});

						// Ids of the checked feature rows joined by a comma and a space: checked
						// rows with ids 3 and 7 give "3, 7", and none gives the empty string. The
						// selected flags are the ones the row click listener in
						// actualizarCaracteristicasPerfil toggles.
						String stringFeatures = "";

						ListView listview = (ListView) findViewById(R.id.featuresListView);
						for (int i = 0; i < listview.getCount(); i++) {
							JSONObject feature = (JSONObject) listview.getItemAtPosition(i);
							try {
								if (feature.getBoolean("selected")) {
									if (stringFeatures == "") {
										stringFeatures = feature.getString("id");
									} else {
										stringFeatures += ", " + feature.getString("id");
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						Log.d("Features", "String features: " + stringFeatures);
						TaxibleAPIClient.editFeatures(stringFeatures, new TaxibleResponseHandler() {
							@Override
							public void onSuccess() {
								mostrarAlert(getResources().getString(R.string.info), getResources().getString(R.string.user_data_saved),
										new AlertHandler() {
											@Override
											public void onClose() {
											}
										}
								);

								obtenerDatosTaxista(false);
							}

							@Override
							public void onError(String error) {
								if (!error.equals("nothing_to_change"))
									mostrarAlert(getResources().getString(R.string.error), error, new AlertHandler() {
										@Override
										public void onClose() {
										}
									});
							}
						});
					} else {
						// A badly formed email forces the error icon, overriding the ok icon the
						// empty check set above.
						mostrarAlert(getResources().getString(R.string.error), getResources().getString(R.string.not_valid_email),
								new AlertHandler() {
									@Override
									public void onClose() {
									}
								});

						ImageView imageEmailDefault = (ImageView) findViewById(R.id.imageEmail);
						imageEmailDefault.setVisibility(View.GONE);
						ImageView imageEmailOk = (ImageView) findViewById(R.id.imageEmailOk);
						imageEmailOk.setVisibility(View.GONE);
						ImageView imageEmailError = (ImageView) findViewById(R.id.imageEmailError);
						imageEmailError.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		LinearLayout botonPerfilCerrarSesion = (LinearLayout) _editarPerfil.findViewById(R.id.botonPerfilCerrarSesion);
		botonPerfilCerrarSesion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cerrarSesion();
			}
		});

		// *************** CARRERAS ***************

		_carrerasDriver = findViewById(R.id.includeCarreras);

		ImageView botonMenu2 = (ImageView) findViewById(R.id.botonMenu2);
		botonMenu2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_carrerasDriver.startAnimation(_animaAparece);
				_menu.startAnimation(_animaDesaparece);
				_carrerasDriver.setVisibility(View.VISIBLE);
				_menu.setVisibility(View.GONE);
				_botonMenu.setImageDrawable(getResources().getDrawable(
						R.drawable.boton_volver_menu_driver));
				_mostrandoPantalla = 2;
				_volverAlMenu = true;

				hideButtons();

				// Reloads the rides list each time the screen opens.
				_carrerasAdapter.refresh();
			}
		});

		TextView textoTituloCarreras = (TextView) _carrerasDriver.findViewById(R.id.textoTituloCarreras);
		textoTituloCarreras.setTypeface(_font);

		// *************** RESERVAS ***************

		_reservasDriver = findViewById(R.id.includeReservas);

		ExpandableListView expandableViewReservas = (ExpandableListView) findViewById(R.id.expandableReservas);
		// Created once; the reservations button and actualizarReservas hand it the current
		// _arrayReservas.
		_adapterReservas = new ReservasExpandableListAdapter(this);
		expandableViewReservas.setAdapter(_adapterReservas);

		final ImageView botonMenuReservas = (ImageView) findViewById(R.id.botonMenu3);
		botonMenuReservas.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_reservasDriver.startAnimation(_animaAparece);
				_menu.startAnimation(_animaDesaparece);
				_reservasDriver.setVisibility(View.VISIBLE);
				_menu.setVisibility(View.GONE);
				_botonMenu.setImageDrawable(getResources().getDrawable(
						R.drawable.boton_volver_menu_driver));
				_mostrandoPantalla = 3;
				_volverAlMenu = true;

				hideButtons();

				_adapterReservas.refresh(_arrayReservas);
			}
		});

		TextView textoTituloReservas = (TextView) _reservasDriver.findViewById(R.id.textoTituloReservas);
		textoTituloReservas.setTypeface(_font);

		LinearLayout numReservasMini = (LinearLayout) findViewById(R.id.NumReservasMini);
		numReservasMini.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Replays two taps: the menu button opens the menu, then the reservations button
				// slides the menu out and shows the list. The order matters because the second tap
				// expects the menu to be open.
				_botonMenu.performClick();
				botonMenuReservas.performClick();
			}
		});


		// *************** AYUDA ***************

		_ayudaDriver = findViewById(R.id.includeAyuda);

		ImageView botonMenu4 = (ImageView) findViewById(R.id.botonMenu4);
		botonMenu4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_ayudaDriver.startAnimation(_animaAparece);
				_menu.startAnimation(_animaDesaparece);
				_ayudaDriver.setVisibility(View.VISIBLE);
				_menu.setVisibility(View.GONE);
				_botonMenu.setImageDrawable(getResources().getDrawable(
						R.drawable.boton_volver_menu_driver));
				_mostrandoPantalla = 4;
				_volverAlMenu = true;

				hideButtons();
			}
		});

		TextView textoTituloAyuda = (TextView) findViewById(R.id.textoTituloAyuda);
		textoTituloAyuda.setTypeface(_fontBold);

		LinearLayout botonSugerencia = (LinearLayout) findViewById(R.id.botonSugerencia);
		botonSugerencia.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens a chooser over apps that handle ACTION_SEND with plain text, prefilled
				// with recipient, subject and body.
				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"info@sugerencias.example"});
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sugerencia Taxible");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Describe tu sugerencia");
				startActivity(Intent.createChooser(emailIntent, "Send Email"));
			}
		});

		final ExpandableListView listview = (ExpandableListView) findViewById(R.id.listView);

		// Help content is loaded once, when the activity is created. Each section's title becomes
		// a group and its questions array the children.
		TaxibleAPIClient.getFaqs(new TaxibleJSONResponseHandler() {
			@Override
			public void onSuccess(JSONObject data) {

				List<String> listadoTitulos = new ArrayList<String>();
				HashMap<String, JSONArray> items = new HashMap<String, JSONArray>();

				try {
					// If parsing fails part-way, the sections read so far are still shown. Two
					// sections with the same title appear as two groups that both show the later
					// section's questions, since the map keeps one array per title.
					JSONArray sections = data.getJSONObject("data").getJSONArray("sections");
					for (int i = 0; i < sections.length(); i++) {
						JSONObject section = sections.getJSONObject(i);
						listadoTitulos.add(section.getString("section"));
						items.put(section.getString("section"), section.getJSONArray("questions"));
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				AyudaAdapter adapter = new AyudaAdapter(MapaDriverActivity.this, listadoTitulos, items);
				listview.setAdapter(adapter);
			}

			@Override
			public void onError(String error) {

			}
		});

		TaxibleAPIClient.ticketsNotifications(new TaxibleJSONResponseHandler() {
			@Override
			public void onSuccess(JSONObject data) {
				try {
					// The count arrives as a string; above zero it is shown on the help screen
					// badge, otherwise the badge is hidden.
					String numNotifications = data.getString("data");

					LinearLayout notificationTickets = (LinearLayout) _ayudaDriver.findViewById(R.id.notificacionTickets);
					TextView textoNotificationTickets = (TextView) _ayudaDriver.findViewById(R.id.textoNotificationTickets);

					if (Integer.parseInt(numNotifications) > 0) {
						notificationTickets.setVisibility(View.VISIBLE);
						textoNotificationTickets.setText(numNotifications);
					} else {
						notificationTickets.setVisibility(View.GONE);
						textoNotificationTickets.setText("0");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(String error) {
				mostrarAlert("ERROR", error, new AlertHandler() {
					@Override
					public void onClose() {

					}
				});
			}
		});

		LinearLayout botonIncidencias = (LinearLayout) _ayudaDriver.findViewById(R.id.botonIncidencias);
		botonIncidencias.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MapaDriverActivity.this, TicketsActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);
			}
		});

		// *************** Paneles parte inferior apps ***************

		_panelNuevaSolicitud = findViewById(R.id.includePanelNuevaSolicitud);
		_panelInferior = findViewById(R.id.includePanelInferior);
		_panelEnCurso = findViewById(R.id.includePanelEnCurso);
		_panelImporte = findViewById(R.id.includePanelImporte);

		TextView textoDireccionPasajero = (TextView) findViewById(R.id.textoDireccionPasajero);
		textoDireccionPasajero.setTypeface(_fontBold);
		TextView textoDistancia = (TextView) findViewById(R.id.textoDistancia);
		textoDistancia.setTypeface(_font);
		TextView textoTiempo = (TextView) findViewById(R.id.textoTiempo);
		textoTiempo.setTypeface(_font);
		TextView textoNombrePasajero = (TextView) findViewById(R.id.textoNombrePasajero);
		textoNombrePasajero.setTypeface(_fontBold);
		TextView textoLlamar = (TextView) findViewById(R.id.textoLlamar);
		textoLlamar.setTypeface(_fontBold);
		TextView textoBotonRechazar = (TextView) findViewById(R.id.textoBotonRechazar);
		textoBotonRechazar.setTypeface(_fontBold);
		TextView textoBotonAceptar = (TextView) findViewById(R.id.textoBotonAceptar);
		textoBotonAceptar.setTypeface(_fontBold);

		LinearLayout indicadorNoticias = (LinearLayout) findViewById(R.id.indicadorNoticias);
		indicadorNoticias.setVisibility(View.GONE);
		_noticiasNuevas = 0;

		// Calling run directly fetches news now and schedules the next poll 30 minutes later;
		// onDestroy cancels the pending one.
		_noticiasRunnable.run();

		NetworkConnectivity.sharedNetworkConnectivity().configure(this);
		// The listener is kept in _networkListener so onDestroy can remove this exact instance.
		NetworkConnectivity.sharedNetworkConnectivity().addNetworkMonitorListener(_networkListener = new NetworkMonitorListener() {

			@Override
			public void connectionLost() {
				_lostConnection = true;
			}

			@Override
			public void connectionEstablished() {
				// Only a loss followed by a recovery triggers work. obtenerDatosTaxista(true)
				// activates the driver when the data arrive; if an activation was in progress,
				// activarTaxista is also called straight away with the data already held.
				if (_lostConnection) {
					_lostConnection = false;
					obtenerDatosTaxista(true);
					if (_activandoTaxista) {
						activarTaxista();
					}
				}
			}

			@Override
			public void connectionCheckInProgress() {
			}
		});
		NetworkConnectivity.sharedNetworkConnectivity().startNetworkMonitor();

		// Botón para hacer STOP
		ImageView imagenBotonStop = (ImageView) findViewById(R.id.imagenBotonStop);
		imagenBotonStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping while at a stop asks to leave it; confirming removes it on the server
				// and resets the button image without waiting for the response.
				if (_stopped) {
					mostrarAlertConfirmacion(getString(R.string.stops_title), getString(R.string.stops_exit), getString(R.string.no), getString(R.string.yes), new AlertConfirmacionHandler() {
						@Override
						public void onCancel() {}

						@Override
						public void onAccept() {
							try {
								TaxibleAPIClient.removeStop(_currentStop.getString("id"));
							} catch (JSONException e) {
								e.printStackTrace();
							}

							_stopped = false;
							_currentStop = null;

							ImageView imagenBotonStop = (ImageView) findViewById(R.id.imagenBotonStop);
							imagenBotonStop.setImageResource(R.drawable.stop_button_alpha);
						}
					});
				} else {
					// Joining needs a position, because stops are matched by distance from the
					// taxi.
					if (_posicionTaxi == null) {
						mostrarAlert(getString(R.string.stops_title), getString(R.string.stops_error), new AlertHandler() {
							@Override
							public void onClose() {}
						});
					} else {
						// Nearest-stop search, with -1 meaning none found yet. For stops at 250 m
						// and 80 m, the first sets 250, the second replaces it with 80, and 80 is
						// under 100, so the prompt names that stop. Stops with bad JSON are
						// skipped.
						float minDistance = -1;
						JSONObject nearestStop = new JSONObject();
						Location taxiCoords = new Location("");
						taxiCoords.setLatitude(_posicionTaxi.latitude);
						taxiCoords.setLongitude(_posicionTaxi.longitude);

						if (_stops != null) {

							for (int i = 0; i < _stops.length(); i++) {
								try {
									JSONObject currentStop = _stops.getJSONObject(i);

									Location stopCoords = new Location("");
									stopCoords.setLatitude(currentStop.getDouble("lat"));
									stopCoords.setLongitude(currentStop.getDouble("lon"));

									float distanceToStop = taxiCoords.distanceTo(stopCoords);

									if (minDistance == -1 || distanceToStop < minDistance) {
										minDistance = distanceToStop;
										nearestStop = currentStop;
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							// Joining is offered only within 100 m; a farther nearest stop, or an
							// empty list, gives the error alert.
							if (minDistance != -1 && minDistance < 100) {
								// Copied into a final local so the confirmation callback can read
								// it.
								final JSONObject selectedStop = nearestStop;

								try {
									mostrarAlertConfirmacion(
											getString(R.string.stops_title),
											getString(R.string.stops_enter) + " " +
													nearestStop.getString("name") + "?",
											getString(R.string.no),
											getString(R.string.yes),
											new AlertConfirmacionHandler() {
										@Override
										public void onCancel() {

										}

										@Override
										public void onAccept() {
											try {
												// The stop is added on the server and the local
												// state set at once, without waiting for the
												// request's result.
												TaxibleAPIClient.addStop(selectedStop.getString("id"));
											} catch (JSONException e) {
												e.printStackTrace();
											}

											ImageView imagenBotonStop = (ImageView) findViewById(R.id.imagenBotonStop);
											imagenBotonStop.setImageResource(R.drawable.stop_button);

											_stopped = true;
											_currentStop = selectedStop;
										}
									});
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								mostrarAlert(getString(R.string.stops_title), getString(R.string.stops_error), new AlertHandler() {
									@Override
									public void onClose() {}
								});
							}
						} else {
							mostrarAlert(getString(R.string.stops_title), getString(R.string.stops_error), new AlertHandler() {
								@Override
								public void onClose() {}
							});
						}
					}
				}
			}
		});
	}

	// Email Validation
	public static boolean isEmailValid(final String email) {
		// Accepts letters, digits, underscores, dots and hyphens before the at sign, then one or
		// more domain labels each followed by a dot, then at least two letters, ignoring case. A
		// plus sign in the first part, or a domain with no dot, fails.
		boolean isValid = false;

		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
		CharSequence inputStr = email;

		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}

    /**
     * Fetches news once. The badge shows the running total, and the notification sound plays only
     * when this poll brought new items, so a later poll with 0 new keeps the badge without sound.
     * Every failed poll shows an error alert.
     */
    public void updateNews () {
        TaxibleAPIClient.getNews(this, new TaxibleJSONResponseHandler() {

            @Override
            public void onSuccess(JSONObject responseObject) {
                try {
                    int numNoticiasNuevas = responseObject.getInt("nuevas");
                    _noticiasNuevas += numNoticiasNuevas;
                    if (_noticiasNuevas > 0) {
                        LinearLayout indicadorNoticias = (LinearLayout) findViewById(R.id.indicadorNoticias);
                        TextView textoIndicadorNoticias = (TextView) findViewById(R.id.textoIndicadorNoticias);

                        indicadorNoticias.setVisibility(View.VISIBLE);
                        textoIndicadorNoticias.setText(String.valueOf(_noticiasNuevas));
                        textoIndicadorNoticias.setTypeface(_font);

                        if (numNoticiasNuevas > 0) {
                            try {
                                Uri notification = RingtoneManager
                                        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                Ringtone r = RingtoneManager.getRingtone(
                                        getApplicationContext(), notification);
                                r.play();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(String errorString) {
                mostrarAlert(
                        getResources().getString(R.string.error),
                        errorString,
                        new AlertHandler() {
                            @Override
                            public void onClose() {
                            }
                        });
            }

        });
    }

	/**
	 * Asks the distance matrix endpoint under BASE_URL for the road distance and time from the
	 * taxi to the current ride's pick-up, so both _posicionTaxi and _currentJourney must be set.
	 * Only the first row's first element is read; its value fields are meters for distance and
	 * seconds for duration. A reply that does not parse calls nothing, so the labels keep their
	 * previous text.
	 */
	private void obtenerDistanceMatrix(final GoogleMapsDistanceMatrixHandler matrixHandler) {
		AsyncHttpClient client = new AsyncHttpClient();
		String url = TaxibleAPIClient.BASE_URL + "maps/api/distancematrix/json?origins="
				+ this._posicionTaxi.latitude + "," + this._posicionTaxi.longitude
				+ "&destinations=" + this._currentJourney.getLatitude() + ","
				+ this._currentJourney.getLongitude() + "&mode=car&language=es-ES&sensor=true";
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				JSONObject json;

				try {
					json = new JSONObject(response);
					JSONArray rowsFull = json.getJSONArray("rows");
					JSONArray rows = ((JSONObject) rowsFull.get(0)).getJSONArray("elements");
					JSONObject elements = (JSONObject) rows.get(0);

					int distancia = Integer.valueOf(elements.getJSONObject("distance").get("value").toString());
					int duracion = Integer.valueOf(elements.getJSONObject("duration").get("value").toString());
					matrixHandler.onSuccess(distancia, duracion);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Hides the two floating map buttons while a sub-screen or ride panel covers the map;
	 * showButtons reverses it.
	 */
	private void hideButtons() {
		this._botonGeolocalizacion.setVisibility(View.GONE);
		this._botonDisponible.setVisibility(View.GONE);
	}

	private void showButtons() {
		this._botonGeolocalizacion.setVisibility(View.VISIBLE);
		this._botonDisponible.setVisibility(View.VISIBLE);
	}

	/**
	 * Undoes whatever the current panel state showed: PENDIENTE stops the request sound and
	 * removes the passenger marker, ASIGNADO removes the marker, ENCURSO stops the distance sum
	 * and the clock. It then always hides the loading overlay, restores the map buttons, centres
	 * on the taxi and resets the state to NINGUNO, which is why every show method calls it before
	 * setting its own state. The fare panel is not touched here; importeIntroducido hides it.
	 */
	private void ocultarPaneles () {
		if (_mostrandoEstado == EstadosCarrera.PENDIENTE) {
			LinearLayout aviso = (LinearLayout) findViewById(R.id.avisoNuevaSolicitud);
			aviso.setVisibility(View.GONE);

			this._panelNuevaSolicitud.startAnimation(this._animaPanelDesaparece);
			this._panelNuevaSolicitud.setVisibility(View.GONE);

            // SoundService was started by mostrarPanelPendiente; stopping it here silences the
            // request whenever the panel goes away.
            stopService(new Intent(this, SoundService.class));

			if (_markerPasajero != null) {
				Log.d("Marker", "_markerPasajero remove");
				_markerPasajero.remove();
			}
		} else if (_mostrandoEstado == EstadosCarrera.ASIGNADO) {
			this._panelInferior.startAnimation(this._animaPanelDesaparece);
			this._panelInferior.setVisibility(View.GONE);

			if (_markerPasajero != null) {
				Log.d("Marker", "_markerPasajero remove");
				_markerPasajero.remove();
			}
        } else if (_mostrandoEstado == EstadosCarrera.ENCURSO) {
            this._panelEnCurso.startAnimation(this._animaPanelDesaparece);
            this._panelEnCurso.setVisibility(View.GONE);

            _midiendoDistancia = false;
            stopContadorTiempo();
        }
		
		ocultarLoading();
		showButtons();
		// Centring on the taxi also turns auto-follow back on.
		moverCamaraAPosicionActual();
		_mostrandoEstado = EstadosCarrera.NINGUNO;
	}

	/**
	 * Shows an incoming ride request: address, locality, passenger, passenger count and up to five
	 * feature icons, a passenger marker, a looping sound and a blinking tick, with accept and
	 * decline buttons. It does nothing when the request panel is already up or no ride is loaded.
	 */
	private void mostrarPanelPendiente() {
		Log.d("ui", "Show pending");
		if (_mostrandoEstado != EstadosCarrera.PENDIENTE && _currentJourney != null) {
			Log.d("ui", "Show pending ok");

			// Clearing first removes the previous panel's marker and sound; the state is set
			// afterwards because ocultarPaneles resets it to NINGUNO.
			ocultarPaneles();
			_mostrandoEstado = EstadosCarrera.PENDIENTE;
			
			// Uncovers the map. With a sub-screen open, the first click goes back to the menu and
			// the second closes it; with only the menu open, one click closes it.
			if (_volverAlMenu) {
				_botonMenu.performClick();
				_botonMenu.performClick();
			} else if (_menuAbierto) {
				_botonMenu.performClick();
			}

            // Stopped again by accept, decline or ocultarPaneles.
            startService(new Intent(this, SoundService.class));

			TextView textoDireccionPasajero = (TextView) this._panelNuevaSolicitud
					.findViewById(R.id.textoDireccionPasajero);
			textoDireccionPasajero.setText(_currentJourney.getAddress().toUpperCase());
			textoDireccionPasajero.setTypeface(Typeface.createFromAsset(getAssets(),
					"fonts/MuseoSans-700.ttf"));

			TextView textoMunicipio = (TextView) this._panelNuevaSolicitud
					.findViewById(R.id.textoMunicipio);
			// Corporate rides append the company name after five spaces on the locality line.
			if (_currentJourney.getCorporate()) {
				textoMunicipio
						.setText(_currentJourney.getLocality().toUpperCase() + "     EMPRESA: "
								+ _currentJourney.getEnterpriseName().toUpperCase());
			} else {
				textoMunicipio.setText(_currentJourney.getLocality().toUpperCase());
			}
			textoMunicipio.setTypeface(this._fontBold);

			TextView textoNombrePasajero = (TextView) this._panelNuevaSolicitud
					.findViewById(R.id.textoNombrePasajero);
			textoNombrePasajero.setText(_currentJourney.getPassengerName().toUpperCase());
			textoNombrePasajero.setTypeface(Typeface.createFromAsset(getAssets(),
					"fonts/MuseoSans-700.ttf"));

			TextView numPasajeros = (TextView) this._panelNuevaSolicitud
					.findViewById(R.id.numPasajeros);
			numPasajeros.setText(_currentJourney.getNumPassengers());
			numPasajeros.setTypeface(Typeface.createFromAsset(getAssets(),
					"fonts/MuseoSans-700.ttf"));
			
			ImageView imageOpciones1 = (ImageView) this._panelNuevaSolicitud
					.findViewById(R.id.imageOpciones1);
			// The five icons are cleared first because the panel's views are reused between
			// requests, and a request with fewer features must not keep old icons.
			imageOpciones1.setImageResource(0);
			ImageView imageOpciones2 = (ImageView) this._panelNuevaSolicitud
					.findViewById(R.id.imageOpciones2);
			imageOpciones2.setImageResource(0);
			ImageView imageOpciones3 = (ImageView) this._panelNuevaSolicitud
					.findViewById(R.id.imageOpciones3);
			imageOpciones3.setImageResource(0);
			ImageView imageOpciones4 = (ImageView) this._panelNuevaSolicitud
					.findViewById(R.id.imageOpciones4);
			imageOpciones4.setImageResource(0);
			ImageView imageOpciones5 = (ImageView) this._panelNuevaSolicitud
					.findViewById(R.id.imageOpciones5);
			imageOpciones5.setImageResource(0);

			JSONObject feature;
			
			// Each of the first five features maps its type to an icon, and unknown types get the
			// generic one; features past the fifth are not shown. Types tarjeta and then an
			// unlisted one give the card icon in slot 1, the generic icon in slot 2 and empty
			// slots 3 to 5.
			if (this._currentJourney.getFeatures().length() > 0) {
				try {
					feature = this._currentJourney.getFeatures().getJSONObject(0);
					if (feature.getString("type").equals("aeropuerto")) {
						imageOpciones1.setImageResource(R.drawable.opciones_aeropuerto);
					} else if (feature.getString("type").equals("abonado")) {
						imageOpciones1.setImageResource(R.drawable.opciones_abonado);
					} else if (feature.getString("type").equals("animales")) {
						imageOpciones1.setImageResource(R.drawable.opciones_animales);
					} else if (feature.getString("type").equals("discapacitado")) {
						imageOpciones1.setImageResource(R.drawable.opciones_discapacitado);
					} else if (feature.getString("type").equals("ecologico")) {
						imageOpciones1.setImageResource(R.drawable.opciones_ecologico);
					} else if (feature.getString("type").equals("mensajero")) {
						imageOpciones1.setImageResource(R.drawable.opciones_mensajero);
					} else if (feature.getString("type").equals("tarjeta")) {
						imageOpciones1.setImageResource(R.drawable.opciones_tarjeta);
					} else {
						imageOpciones1.setImageResource(R.drawable.opciones_generico);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Second feature, same mapping, into slot 2; the blocks for slots 3 to 5 follow the
			// same pattern.
			if (this._currentJourney.getFeatures().length() > 1) {
				try {
					feature = this._currentJourney.getFeatures().getJSONObject(1);
					if (feature.getString("type").equals("aeropuerto")) {
						imageOpciones2.setImageResource(R.drawable.opciones_aeropuerto);
					} else if (feature.getString("type").equals("abonado")) {
						imageOpciones2.setImageResource(R.drawable.opciones_abonado);
					} else if (feature.getString("type").equals("animales")) {
						imageOpciones2.setImageResource(R.drawable.opciones_animales);
					} else if (feature.getString("type").equals("discapacitado")) {
						imageOpciones2.setImageResource(R.drawable.opciones_discapacitado);
					} else if (feature.getString("type").equals("ecologico")) {
						imageOpciones2.setImageResource(R.drawable.opciones_ecologico);
					} else if (feature.getString("type").equals("mensajero")) {
						imageOpciones2.setImageResource(R.drawable.opciones_mensajero);
					} else if (feature.getString("type").equals("tarjeta")) {
						imageOpciones2.setImageResource(R.drawable.opciones_tarjeta);
					} else {
						imageOpciones2.setImageResource(R.drawable.opciones_generico);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if (this._currentJourney.getFeatures().length() > 2) {
				try {
					feature = this._currentJourney.getFeatures().getJSONObject(2);
					if (feature.getString("type").equals("aeropuerto")) {
						imageOpciones3.setImageResource(R.drawable.opciones_aeropuerto);
					} else if (feature.getString("type").equals("abonado")) {
						imageOpciones3.setImageResource(R.drawable.opciones_abonado);
					} else if (feature.getString("type").equals("animales")) {
						imageOpciones3.setImageResource(R.drawable.opciones_animales);
					} else if (feature.getString("type").equals("discapacitado")) {
						imageOpciones3.setImageResource(R.drawable.opciones_discapacitado);
					} else if (feature.getString("type").equals("ecologico")) {
						imageOpciones3.setImageResource(R.drawable.opciones_ecologico);
					} else if (feature.getString("type").equals("mensajero")) {
						imageOpciones3.setImageResource(R.drawable.opciones_mensajero);
					} else if (feature.getString("type").equals("tarjeta")) {
						imageOpciones3.setImageResource(R.drawable.opciones_tarjeta);
					} else {
						imageOpciones3.setImageResource(R.drawable.opciones_generico);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if (this._currentJourney.getFeatures().length() > 3) {
				try {
					feature = this._currentJourney.getFeatures().getJSONObject(3);
					if (feature.getString("type").equals("aeropuerto")) {
						imageOpciones4.setImageResource(R.drawable.opciones_aeropuerto);
					} else if (feature.getString("type").equals("abonado")) {
						imageOpciones4.setImageResource(R.drawable.opciones_abonado);
					} else if (feature.getString("type").equals("animales")) {
						imageOpciones4.setImageResource(R.drawable.opciones_animales);
					} else if (feature.getString("type").equals("discapacitado")) {
						imageOpciones4.setImageResource(R.drawable.opciones_discapacitado);
					} else if (feature.getString("type").equals("ecologico")) {
						imageOpciones4.setImageResource(R.drawable.opciones_ecologico);
					} else if (feature.getString("type").equals("mensajero")) {
						imageOpciones4.setImageResource(R.drawable.opciones_mensajero);
					} else if (feature.getString("type").equals("tarjeta")) {
						imageOpciones4.setImageResource(R.drawable.opciones_tarjeta);
					} else {
						imageOpciones4.setImageResource(R.drawable.opciones_generico);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if (this._currentJourney.getFeatures().length() > 4) {
				try {
					feature = this._currentJourney.getFeatures().getJSONObject(4);
					if (feature.getString("type").equals("aeropuerto")) {
						imageOpciones5.setImageResource(R.drawable.opciones_aeropuerto);
					} else if (feature.getString("type").equals("abonado")) {
						imageOpciones5.setImageResource(R.drawable.opciones_abonado);
					} else if (feature.getString("type").equals("animales")) {
						imageOpciones5.setImageResource(R.drawable.opciones_animales);
					} else if (feature.getString("type").equals("discapacitado")) {
						imageOpciones5.setImageResource(R.drawable.opciones_discapacitado);
					} else if (feature.getString("type").equals("ecologico")) {
						imageOpciones5.setImageResource(R.drawable.opciones_ecologico);
					} else if (feature.getString("type").equals("mensajero")) {
						imageOpciones5.setImageResource(R.drawable.opciones_mensajero);
					} else if (feature.getString("type").equals("tarjeta")) {
						imageOpciones5.setImageResource(R.drawable.opciones_tarjeta);
					} else {
						imageOpciones5.setImageResource(R.drawable.opciones_generico);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// Pick-up marker, anchored at the bottom centre of its icon.
			LatLng posicionPasajero = new LatLng(_currentJourney.getLatitude(),
					_currentJourney.getLongitude());
			Bitmap bitmapPasajero = BitmapFactory.decodeResource(getResources(),
						R.drawable.ic_pasajero_pidiendo);
			MarkerOptions options = new MarkerOptions();
			options.position(posicionPasajero);
			options.icon(BitmapDescriptorFactory.fromBitmap(bitmapPasajero));
			options.anchor(0.5f, 1f);
			// Must be added before moverCamaraMostrarPasajero, which aims at this marker's
			// position.
			_markerPasajero = _mapView.addMarker(options);

			LinearLayout panelPasajero = (LinearLayout) this._panelNuevaSolicitud
					.findViewById(R.id.panelPasajero);
			LinearLayout panelOrigen = (LinearLayout) this._panelNuevaSolicitud
					.findViewById(R.id.panelOrigen);
			panelOrigen.setVisibility(View.VISIBLE);
			panelPasajero.setVisibility(View.VISIBLE);
			moverCamaraMostrarPasajero();
			hideButtons();
			this._panelNuevaSolicitud.startAnimation(this._animaPanelAparece);
			this._panelNuevaSolicitud.setVisibility(View.VISIBLE);
			this._panelInferior.setVisibility(View.GONE);
			this._panelEnCurso.setVisibility(View.GONE);

			RelativeLayout botonAceptar = (RelativeLayout) this._panelNuevaSolicitud
					.findViewById(R.id.botonAceptar);
			botonAceptar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The loading overlay stays up after success: the ride listener then reports
					// the new status, and the next panel's ocultarPaneles call hides it. Only an
					// error hides it here.
					mostrarLoading();
					
					stopService(new Intent(MapaDriverActivity.this, SoundService.class));
					
					TaxibleAPIClient.acceptJourney(_currentJourney.getId(),
							new TaxibleResponseHandler() {

								@Override
								public void onSuccess() {
									Log.d("journey", "accepted");

									// Taking a ride leaves any stop the taxi had joined.
									if (_stopped) {
										try {
											TaxibleAPIClient.removeStop(_currentStop
													.getString("id"));
										} catch (JSONException e) {
											e.printStackTrace();
										}
										_stopped = false;
										_currentStop = null;
										ImageView imagenBotonStop = (ImageView) findViewById(R.id.imagenBotonStop);
										imagenBotonStop.setImageResource(R.drawable.stop_button_alpha);
									}
								}

								@Override
								public void onError(String errorString) {
									ocultarLoading();
									mostrarAlert(getResources().getString(
											R.string.error), errorString,
											new AlertHandler() {
												@Override
												public void onClose() {
												}
											});
								}
							});
				}
			});
			TextView textoBotonAceptar = (TextView) botonAceptar.findViewById(R.id.textoBotonAceptar);
			textoBotonAceptar.setTypeface(_fontBold);
			
			RelativeLayout botonRechazar = (RelativeLayout) this._panelNuevaSolicitud
					.findViewById(R.id.botonRechazar);
			botonRechazar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mostrarLoading();
					stopService(new Intent(MapaDriverActivity.this, SoundService.class));
					
					TaxibleAPIClient.declineJourney(_currentJourney.getId(),
							new TaxibleResponseHandler() {

								@Override
								public void onSuccess() {
									Log.d("journey", "declined");
									// Declining clears the panel, forgets the ride and stops
									// listening to it, so later changes to that ride are ignored.
									ocultarPaneles();
									_currentJourney = null;
									TaxibleAPIClient.stopListeningCurrentJourney();
								}

								@Override
								public void onError(String errorString) {
									ocultarLoading();
									mostrarAlert(getResources().getString(
											R.string.error), errorString,
											new AlertHandler() {
												@Override
												public void onClose() {
												}
											});
								}
							});
				}
			});
			TextView textoBotonRechazar = (TextView) botonRechazar.findViewById(R.id.textoBotonRechazar);
			textoBotonRechazar.setTypeface(_fontBold);
			
			ImageView imageTick = (ImageView) this._panelNuevaSolicitud.findViewById(R.id.imageTick);
			// Fades from opaque to invisible in 700 ms and back, forever, so one full blink takes
			// 1.4 s.
			Animation animation = new AlphaAnimation(1, 0); // Change alpha from fully visible to invisible
			animation.setDuration(700); // duration in milliseconds
			animation.setInterpolator(new LinearInterpolator()); // do not alter animation rate
			animation.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
			animation.setRepeatMode(Animation.REVERSE); // Reverse animation at the end so the button will fade back in
			imageTick.startAnimation(animation);

			LinearLayout aviso = (LinearLayout) findViewById(R.id.avisoNuevaSolicitud);
			aviso.setVisibility(View.VISIBLE);
			
			final TextView textViewNuevaSolicitud = (TextView) aviso.findViewById(R.id.textViewNuevaSolicitud);
			textViewNuevaSolicitud.setTypeface(_fontBold);
			textViewNuevaSolicitud.setText("¡NUEVA SOLICITUD!");
			
			// Replaces the placeholder text with the distance once it arrives.
			obtenerDistanceMatrix(new GoogleMapsDistanceMatrixHandler() {
				
				@Override
				public void onSuccess(int distance, int time) {
					Log.d("distance", "Meters: " + distance + ", Time: " + time);
					
					// Under 1000 m the distance is given in meters; from 1000 m up in kilometres
					// with at most two decimals and no trailing zeros, so 950 shows 950 and 2500
					// shows 2.5, written 2,5 where the locale uses a decimal comma.
					if (distance < 1000) {
						textViewNuevaSolicitud.setText(getResources().getString(R.string.new_request_at_meters1) + " " + distance + " " + getResources().getString(R.string.new_request_at_meters2));
					} else {
						double distanceDouble = (double) distance / 1000;
						DecimalFormat df = new DecimalFormat();
						df.setMaximumFractionDigits(2);
						
						textViewNuevaSolicitud.setText(getResources().getString(R.string.new_request_at_km1) + " " + df.format(distanceDouble) + " " + getResources().getString(R.string.new_request_at_km2));
					}
				}
				
			});


		}
	}
	
	//*****************************************************/
	// CARRERA: ASIGNADO
	
	void mostrarPanelAsignado() {
		// Shows the assigned-ride panel with both markers in view, the pick-up address, passenger,
		// ETA, features, notes and the call, arrived, cancel and picked-up buttons; repeated calls
		// while ASIGNADO and calls without a ride do nothing.
		System.out.println("Mostrar panel asignado");
		
		// Evitar repetir
		if (_mostrandoEstado == EstadosCarrera.ASIGNADO) return;
		
		// something went wrong
		if (_currentJourney == null) return;
		
		// Same order as the request panel: clear the old panel, then record the new state.
		ocultarPaneles();
		_mostrandoEstado = EstadosCarrera.ASIGNADO;
		
		if (_volverAlMenu) {
			_botonMenu.performClick();
			_botonMenu.performClick();
		} else if (_menuAbierto) {
			_botonMenu.performClick(); //para cerrar el menu
		}
		
		hideButtons();
				
		// Marcador del pasajero
		LatLng posicionPasajero = new LatLng(_currentJourney.getLatitude(),_currentJourney.getLongitude());
		Bitmap bitmapPasajero = BitmapFactory.decodeResource(getResources(), R.drawable.ic_pasajero_pidiendo);
		MarkerOptions options = new MarkerOptions();
		options.position(posicionPasajero);
		options.icon(BitmapDescriptorFactory.fromBitmap(bitmapPasajero));
		options.anchor(0.5f, 1f);
		_markerPasajero = _mapView.addMarker(options);
		
		// Fits both the taxi and the pick-up marker on screen; this also switches auto-follow on,
		// so later location updates keep re-aiming at both.
		moverCamaraMostrarDosMarkers();
	
		_panelInferior.startAnimation(_animaPanelAparece);
		_panelInferior.setVisibility(View.VISIBLE);
		//Dirección
		TextView textoDireccionPasajero = (TextView) _panelInferior.findViewById(R.id.textoDireccionPasajero);
		textoDireccionPasajero.setText(_currentJourney.getAddress().toUpperCase());
		textoDireccionPasajero.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-700.ttf"));	
		//Localidad y empresa si corresponde
		TextView textoLocalidadPasajero = (TextView) _panelInferior.findViewById(R.id.textoLocalidadPasajero);
		if (_currentJourney.getCorporate()) {		
			textoLocalidadPasajero.setText(_currentJourney.getLocality().toUpperCase() + "     EMPRESA: " + _currentJourney.getEnterpriseName().toUpperCase()); //Localidad
		} else {
			textoLocalidadPasajero.setText(_currentJourney.getLocality().toUpperCase()); //Localidad
		}			
		textoLocalidadPasajero.setTypeface(_fontBold);
		//Nombre
		TextView textoNombrePasajero = (TextView) _panelInferior.findViewById(R.id.textoNombrePasajero);
		textoNombrePasajero.setText(_currentJourney.getPassengerName().toUpperCase());
		textoNombrePasajero.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-700.ttf"));	
		//Distancia y tiempo del pasajero
		final TextView distanciaPasajero = (TextView) _panelInferior.findViewById(R.id.textoDistancia);
		distanciaPasajero.setTypeface(_font);
		// The ETA labels start empty and fill when the distance matrix answers; later location
		// updates refresh them while the state stays ASIGNADO.
		distanciaPasajero.setText("");
		final TextView textoTiempo = (TextView) _panelInferior.findViewById(R.id.textoTiempo);
		textoTiempo.setTypeface(_font);
		textoTiempo.setText("");
		// Seconds become mm:ss and meters become kilometres with two decimals: 905 s and 1234 m
		// show 15:05 and "  1.23" followed by the km string.
		GoogleMapsDistanceMatrixHandler mostrarPanel = new GoogleMapsDistanceMatrixHandler() {
			@Override
			public void onSuccess(int distance, int time) {
				int min,seg;
				min = time/60;
				seg = time%60;
				textoTiempo.setText(String.format("%02d:%02d", min, seg));
				distanciaPasajero.setText(String.format("%6.2f",(float)distance/1000.0f) + " " +  getResources().getString(R.string.km));				
			}	
		};
		obtenerDistanceMatrix(mostrarPanel);
		
		// Features
		ImageView imageOpciones1 = (ImageView) _panelInferior.findViewById(R.id.imageOpcionesA1);
		// Same feature icon mapping as the request panel, into this panel's own five slots,
		// cleared first for the same reason.
		imageOpciones1.setImageResource(0);
		ImageView imageOpciones2 = (ImageView) _panelInferior.findViewById(R.id.imageOpcionesA2);
		imageOpciones2.setImageResource(0);
		ImageView imageOpciones3 = (ImageView) _panelInferior.findViewById(R.id.imageOpcionesA3);
		imageOpciones3.setImageResource(0);
		ImageView imageOpciones4 = (ImageView) _panelInferior.findViewById(R.id.imageOpcionesA4);
		imageOpciones4.setImageResource(0);
		ImageView imageOpciones5 = (ImageView) _panelInferior.findViewById(R.id.imageOpcionesA5);
		imageOpciones5.setImageResource(0);
		JSONObject feature;
		if (_currentJourney.getFeatures().length() > 0) {		
			try {
				feature = _currentJourney.getFeatures().getJSONObject(0);
				if (feature.getString("type").equals("aeropuerto")) {				
					imageOpciones1.setImageResource(R.drawable.opciones_aeropuerto);
				} else if (feature.getString("type").equals("abonado")) {
					imageOpciones1.setImageResource(R.drawable.opciones_abonado);
				} else if (feature.getString("type").equals("animales")) {
					imageOpciones1.setImageResource(R.drawable.opciones_animales);
				} else if (feature.getString("type").equals("discapacitado")) {
					imageOpciones1.setImageResource(R.drawable.opciones_discapacitado);
				} else if (feature.getString("type").equals("ecologico")) {
					imageOpciones1.setImageResource(R.drawable.opciones_ecologico);
				} else if (feature.getString("type").equals("mensajero")) {
					imageOpciones1.setImageResource(R.drawable.opciones_mensajero);
				} else if (feature.getString("type").equals("tarjeta")) {
					imageOpciones1.setImageResource(R.drawable.opciones_tarjeta);
				} else {
					imageOpciones1.setImageResource(R.drawable.opciones_generico);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
		if (_currentJourney.getFeatures().length() > 1) {		
			try {
				feature = _currentJourney.getFeatures().getJSONObject(1);
				if (feature.getString("type").equals("aeropuerto")) {				
					imageOpciones2.setImageResource(R.drawable.opciones_aeropuerto);
				} else if (feature.getString("type").equals("abonado")) {
					imageOpciones2.setImageResource(R.drawable.opciones_abonado);
				} else if (feature.getString("type").equals("animales")) {
					imageOpciones2.setImageResource(R.drawable.opciones_animales);
				} else if (feature.getString("type").equals("discapacitado")) {
					imageOpciones2.setImageResource(R.drawable.opciones_discapacitado);
				} else if (feature.getString("type").equals("ecologico")) {
					imageOpciones2.setImageResource(R.drawable.opciones_ecologico);
				} else if (feature.getString("type").equals("mensajero")) {
					imageOpciones2.setImageResource(R.drawable.opciones_mensajero);
				} else if (feature.getString("type").equals("tarjeta")) {
					imageOpciones2.setImageResource(R.drawable.opciones_tarjeta);
				} else {
					imageOpciones2.setImageResource(R.drawable.opciones_generico);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
		if (_currentJourney.getFeatures().length() > 2) {	
			try {
				feature = _currentJourney.getFeatures().getJSONObject(2);
				if (feature.getString("type").equals("aeropuerto")) {				
					imageOpciones3.setImageResource(R.drawable.opciones_aeropuerto);
				} else if (feature.getString("type").equals("abonado")) {
					imageOpciones3.setImageResource(R.drawable.opciones_abonado);
				} else if (feature.getString("type").equals("animales")) {
					imageOpciones3.setImageResource(R.drawable.opciones_animales);
				} else if (feature.getString("type").equals("discapacitado")) {
					imageOpciones3.setImageResource(R.drawable.opciones_discapacitado);
				} else if (feature.getString("type").equals("ecologico")) {
					imageOpciones3.setImageResource(R.drawable.opciones_ecologico);
				} else if (feature.getString("type").equals("mensajero")) {
					imageOpciones3.setImageResource(R.drawable.opciones_mensajero);
				} else if (feature.getString("type").equals("tarjeta")) {
					imageOpciones3.setImageResource(R.drawable.opciones_tarjeta);
				} else {
					imageOpciones3.setImageResource(R.drawable.opciones_generico);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}
		if (_currentJourney.getFeatures().length() > 3) {
			try {
				feature = _currentJourney.getFeatures().getJSONObject(3);
				if (feature.getString("type").equals("aeropuerto")) {				
					imageOpciones4.setImageResource(R.drawable.opciones_aeropuerto);
				} else if (feature.getString("type").equals("abonado")) {
					imageOpciones4.setImageResource(R.drawable.opciones_abonado);
				} else if (feature.getString("type").equals("animales")) {
					imageOpciones4.setImageResource(R.drawable.opciones_animales);
				} else if (feature.getString("type").equals("discapacitado")) {
					imageOpciones4.setImageResource(R.drawable.opciones_discapacitado);
				} else if (feature.getString("type").equals("ecologico")) {
					imageOpciones4.setImageResource(R.drawable.opciones_ecologico);
				} else if (feature.getString("type").equals("mensajero")) {
					imageOpciones4.setImageResource(R.drawable.opciones_mensajero);
				} else if (feature.getString("type").equals("tarjeta")) {
					imageOpciones4.setImageResource(R.drawable.opciones_tarjeta);
				} else {
					imageOpciones4.setImageResource(R.drawable.opciones_generico);
				}				
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}
		if (_currentJourney.getFeatures().length() > 4) {
			try {
				feature = _currentJourney.getFeatures().getJSONObject(4);
				if (feature.getString("type").equals("aeropuerto")) {				
					imageOpciones5.setImageResource(R.drawable.opciones_aeropuerto);
				} else if (feature.getString("type").equals("abonado")) {
					imageOpciones5.setImageResource(R.drawable.opciones_abonado);
				} else if (feature.getString("type").equals("animales")) {
					imageOpciones5.setImageResource(R.drawable.opciones_animales);
				} else if (feature.getString("type").equals("discapacitado")) {
					imageOpciones5.setImageResource(R.drawable.opciones_discapacitado);
				} else if (feature.getString("type").equals("ecologico")) {
					imageOpciones5.setImageResource(R.drawable.opciones_ecologico);
				} else if (feature.getString("type").equals("mensajero")) {
					imageOpciones5.setImageResource(R.drawable.opciones_mensajero);
				} else if (feature.getString("type").equals("tarjeta")) {
					imageOpciones5.setImageResource(R.drawable.opciones_tarjeta);
				} else {
					imageOpciones5.setImageResource(R.drawable.opciones_generico);
				}				
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}
		
		//Observaciones
		LinearLayout linearObservaciones = (LinearLayout) _panelInferior.findViewById(R.id.linearObservaciones);
		TextView textoObservaciones = (TextView) _panelInferior.findViewById(R.id.textoObservaciones);
		
		// The notes row appears only for non-empty indications.
		if (_currentJourney.getIndications() != null && !_currentJourney.getIndications().equals("")) {
			linearObservaciones.setVisibility(View.VISIBLE);
			textoObservaciones.setText(_currentJourney.getIndications().toUpperCase());
		} else {
			linearObservaciones.setVisibility(View.GONE);
			textoObservaciones.setText("");
		} 
		
		//Botones
		RelativeLayout botonLlamar = (RelativeLayout) _panelInferior.findViewById(R.id.botonLlamar);
		
		//Llamar
		botonLlamar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// ACTION_CALL places the call without a confirmation step and needs the CALL_PHONE
				// permission.
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				 callIntent.setData(Uri.parse("tel:"+_currentJourney.getPassengerPhone()));
				 startActivity(callIntent);
			}
		});
		//Texto boton		
		TextView textoLlamar = (TextView) botonLlamar.findViewById(R.id.textoLlamar);
		textoLlamar.setTypeface(_fontBold);		
		//Boton geolocalizacion
		_botonGeolocalizacion.setVisibility(View.GONE);
		// The floating location button was hidden above; this panel's own button re-aims for the
		// current panel instead of always centring on the taxi.
		ImageView botonGeo = (ImageView) _panelInferior.findViewById(R.id.botonGeoPanelInferior);
		botonGeo.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
					botonGeolocalizacionPulsado();
			}				
		});
		
		
		TextView textoAvisoLlegada = (TextView) findViewById(R.id.textoAvisoLlegada);
		textoAvisoLlegada.setTypeface(_fontBold);
		
		//Botones cancelar y recogido
		LinearLayout botones1 = (LinearLayout) _panelInferior.findViewById(R.id.botonesRechazarAceptar);
		// The panel layout holds two button rows; for an assigned ride the reject/accept row is
		// hidden and the cancel/picked-up row shown.
		botones1.setVisibility(View.GONE);		
		LinearLayout botones2 = (LinearLayout) _panelInferior.findViewById(R.id.botonesCancelarRecogido);
		botones2.setVisibility(View.VISIBLE);
		RelativeLayout botonCancelar = (RelativeLayout) botones2.findViewById(R.id.botonCancelarServicio);
		botonCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				mostrarAlertConfirmacion(getResources().getString(R.string.cancel_journey),
						getResources().getString(R.string.cancel_journey_text),
						getResources().getString(R.string.no),
						getResources().getString(R.string.yes),
						new AlertConfirmacionHandler() {
							
							@Override
							public void onCancel() {							
							}
							
							@Override
							public void onAccept() {
								
								// On success this handler only logs; the status change then
								// closes the panel and the loading indicator. An error hides it.
								mostrarLoading();
								
								TaxibleAPIClient.cancelJourney(_currentJourney.getId(), new TaxibleResponseHandler() {									
									@Override
									public void onSuccess() {
										Log.d("journey", "canceled");
									}
									
									@Override
									public void onError(String errorString) {
										ocultarLoading();
										mostrarAlert(getResources().getString(R.string.error), errorString, new AlertHandler() {									
											@Override
											public void onClose() {
												//Al pulsar OK (nada que hacer)											
											}
										});										
									}
								});
							}
				});
			}					
		});
		TextView textoBotonCancelarServicio = (TextView) botonCancelar.findViewById(R.id.textoBotonCancelarServicio);		
		textoBotonCancelarServicio.setTypeface(_fontBold);		

		RelativeLayout botonRecogido = (RelativeLayout) botones2.findViewById(R.id.botonRecogido);
		botonRecogido.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mostrarAlertConfirmacion(getResources().getString(R.string.passenger_picked),
						getResources().getString(R.string.passenger_on_taxi),
						getResources().getString(R.string.no),
						getResources().getString(R.string.yes),
						new AlertConfirmacionHandler() {										
							@Override
							public void onCancel() {
							}							
							@Override
							public void onAccept() {
								// Success only logs; the panel changes when the ride listener
								// reports the new status, and that panel's ocultarPaneles call
								// hides the loading overlay.
								mostrarLoading();								
								TaxibleAPIClient.pickedJourney(_currentJourney.getId(), new TaxibleResponseHandler() {									
									@Override
									public void onSuccess() {
										Log.d("journey", "picked");
								}
							
							@Override
							public void onError(String errorString) {
								ocultarLoading();
								mostrarAlert("ERROR", errorString, new AlertHandler() {
									@Override
									public void onClose() {
									}
								});									
							}
						});}
				});
			}
		});
		TextView textoBotonRecogido = (TextView) botonRecogido.findViewById(R.id.textoBotonRecogido);
		textoBotonRecogido.setTypeface(_fontBold);
		
		//Aviso llegada
		
		RelativeLayout botonAviso = (RelativeLayout) _panelInferior.findViewById(R.id.botonAvisar);
		botonAviso.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {					
					// Tells the passenger the taxi has arrived; no loading overlay is shown and
					// the panel stays as it is.
					TaxibleAPIClient.sendNoticeArrived(_currentJourney.getId(), new TaxibleResponseHandler() {
						
						@Override
						public void onSuccess() {	
							mostrarAlert(getResources().getString(R.string.info),
									getResources().getString(R.string.send_notice_arrived),
									new AlertHandler() {								
										@Override
										public void onClose() {											
										}
									});
						}
						
						@Override
						public void onError(String errorString) {
							mostrarAlert(getResources().getString(R.string.error), errorString, new AlertHandler() {								
								@Override
								public void onClose() {			
								}
							});								
							
						}						
					});					
			}
		});
	}
	
	//*****************************************************/
	// CARRERA: EN CURSO
	
	void mostrarPanelEnCurso() {
		// Evitar repetir
		if (_mostrandoEstado == EstadosCarrera.ENCURSO) return;
		
		// something went wrong
		if (_currentJourney == null) return;
		
		// Enters the in-progress state: clears the old panel, then starts the clock and the
		// distance sum. The marker removal below covers entry from NINGUNO, where ocultarPaneles
		// removes no marker.
		ocultarPaneles();
		_mostrandoEstado = EstadosCarrera.ENCURSO;
		
		hideButtons();
		
		if (_markerPasajero != null) {
			Log.d("Marker" , "_markerPasajero remove");			
			_markerPasajero.remove();
		}
		
		moverCamaraAPosicionActual();
		
		_panelEnCurso.startAnimation(_animaPanelAparece);
		_panelEnCurso.setVisibility(View.VISIBLE);
		
		
		//Boton georreferenciar
		ImageView botonGeo = (ImageView) _panelEnCurso.findViewById(R.id.botonGeoPanelEnCurso);
		botonGeo.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
					botonGeolocalizacionPulsado();
			}				
		});	
		
		//Tiempo
		_tiempo = 0;
		
		// The clock starts from the time already elapsed since pick-up: a picked date 200 s before
		// the local date starts it at 03:20; without either date it starts at 00:00.
		if (_currentJourney.getDatePicked() != null && _currentJourney.getDateLocal() != null) {
			long diffInMs = _currentJourney.getDateLocal().getTime()-_currentJourney.getDatePicked().getTime();
			long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMs);		
			_tiempo+=diffInSec;
		}
		
		startContadorTiempo();
		
		// Distancia
		_midiendoDistancia = true;
		// Distance restarts from 0 each time the panel is entered.
		_distanciaRecorrida = 0;
		TextView textoDistanciaEnCurso = (TextView) findViewById(R.id.textoDistanciaEnCurso);
		textoDistanciaEnCurso.setText(String.format("%6.2f", _distanciaRecorrida/1000f));
		textoDistanciaEnCurso.setTypeface(_fontBold);
		
	
		RelativeLayout botonFinalizar = (RelativeLayout) _panelEnCurso.findViewById(R.id.botonFinalizar);
		// Finishing only opens the fare panel; the ride is completed on the server once an amount
		// is sent.
		botonFinalizar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				solicitudFinalizada();
			}
		});
		
		TextView textoKilometrosRecorridos = (TextView) findViewById(R.id.textoKilometrosRecorridos);
		textoKilometrosRecorridos.setTypeface(_font);
		textoKilometrosRecorridos.setText(getResources().getString(R.string.km_traveled));
		
		TextView textoFinalizarServicio = (TextView) findViewById(R.id.textoFinalizarServicio);
		textoFinalizarServicio.setTypeface(_fontBold);		
	}
	
	
	/**
	 * Closes the in-progress panel and opens the fare panel with the keyboard up. ocultarPaneles
	 * already stops the clock and the distance sum when the state was ENCURSO; the explicit calls
	 * cover other states. Nothing reaches the server until Aceptar or Cancelar calls
	 * importeIntroducido.
	 */
	private void solicitudFinalizada(){
		
		System.out.println("Solicitud finalizada");
		
		ocultarPaneles();
		
		stopContadorTiempo();
		
		_midiendoDistancia = false;
		
		EditText editTextImporte = (EditText)_panelImporte.findViewById(R.id.editTextImporte);
		editTextImporte.setTypeface(_font);
		// Cleared so the previous ride's amount is not shown.
		editTextImporte.setText("");
		

		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Forces the soft keyboard open; both buttons hide it again before sending.
		mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		
		editTextImporte.requestFocus();
				
		_botonGeolocalizacion.setVisibility(View.VISIBLE);
		
		_panelImporte.startAnimation(_animaPanelAparece);
		_panelImporte.setVisibility(View.VISIBLE);
		
		
		
		RelativeLayout botonCancelar = (RelativeLayout)_panelImporte.findViewById(R.id.botonCancelar);

		
		
		// Enabled again on every call because a previous corporate ride may have hidden it, and
		// the views are reused.
		botonCancelar.setClickable(true);
		botonCancelar.setVisibility(View.VISIBLE);
		
		botonCancelar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText editTextImporte = (EditText)_panelImporte.findViewById(R.id.editTextImporte);
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editTextImporte.getWindowToken(), 0);
				
				// Cancelar cierra la carrera con importe 0
				importeIntroducido(0f);

			}
		
		});
		
		// Corporate rides cannot be closed with Cancelar, which would send an amount of 0.
		if(_currentJourney.getCorporate()){
			
			
			botonCancelar.setClickable(false);
			botonCancelar.setVisibility(View.GONE);
			
		}
		
		TextView textoBotonCancelar = (TextView)botonCancelar.findViewById(R.id.textoBotonCancelar);
		
		
		textoBotonCancelar.setTypeface(_fontBold);
		
		RelativeLayout botonAceptar = (RelativeLayout)_panelImporte.findViewById(R.id.botonAceptar);
		botonAceptar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText editTextImporte = (EditText)_panelImporte.findViewById(R.id.editTextImporte);
				
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editTextImporte.getWindowToken(), 0);
				
				// Empty text leaves the amount at 0, the same value Cancelar sends. A comma is read
				// as the decimal separator, so "12,50" is 12.5; other unparseable text is refused
				// with an alert and nothing is sent.
				float importe = 0;
				try{
					importe = Float.valueOf(editTextImporte.getText().toString().replace(',', '.'));
				}catch(Exception exc){
					if (editTextImporte.getText().length() > 0) {
						// mostrarAlert turns this key into the not_valid_amount string resource
						// when one exists, because the key contains an underscore.
						mostrarAlert(getResources().getString(R.string.error), "not_valid_amount", new AlertHandler() { public void onClose() {} });
						return;
					}
				}
				
				importeIntroducido(importe);
			}
		
		});
		
		TextView textoBotonAceptar = (TextView)botonAceptar.findViewById(R.id.textoBotonAceptar);
		textoBotonAceptar.setTypeface(_fontBold);
		
		
		TextView simboloMoneda = (TextView)findViewById(R.id.simboloMoneda);
		simboloMoneda.setTypeface(_font);
		// Currency symbol from the driver profile, so _taxista must be loaded by the time a ride
		// is finished.
		simboloMoneda.setText(_taxista.getSimboloMoneda());
		
	}
	
	
	/**
	 * Sends the finished ride with the distance cut to whole meters, the elapsed seconds and the
	 * amount as text: 5234.7 m, 612 s and 12.5 send "5234", "612" and "12.5", and Cancelar sends
	 * "0.0". Success hides the panels; on error the fare panel stays so the driver can try again.
	 */
	private void importeIntroducido(float importe){
		System.out.println("Importe introducido");
		int dist = (int) _distanciaRecorrida;
		Log.d("journey", "Complete -> " + String.valueOf(dist) + " " + String.valueOf(_tiempo) + " " + String.valueOf(importe));
		mostrarLoading();
		TaxibleAPIClient.completeJourney(_currentJourney.getId(), String.valueOf(dist), String.valueOf(_tiempo), String.valueOf(importe), new TaxibleResponseHandler() {
			
			@Override
			public void onSuccess() {
				// With the state already NINGUNO this only hides the loading overlay, restores the
				// buttons and centres the map; the fare panel is hidden on the next lines.
				ocultarPaneles();
				_panelImporte.startAnimation(_animaPanelDesaparece);
				_panelImporte.setVisibility(View.GONE);
				
			}
			
			@Override
			public void onError(String errorString) {
				ocultarLoading();
				mostrarAlert(getResources().getString(R.string.error), errorString, new AlertHandler() {
					
					@Override
					public void onClose() {
						
					}
				});
				
				
			}
		});
	}
	
	
	/**
	 * Shows and counts the ride's elapsed time once a second. The Timer thread only posts to a
	 * Handler made on the calling thread, here the UI thread, so the label is changed there. The
	 * first tick runs at once and shows the current value before incrementing: with _tiempo at 200
	 * it shows 03:20 and leaves 201.
	 */
	private void startContadorTiempo(){
		final TextView textoTiempoEnCurso = (TextView)findViewById(R.id.textoTiempoEnCurso);
				
		textoTiempoEnCurso.setTypeface(_font);
		
		
		final Handler handler = new Handler();
		// Any running timer is cancelled first so two timers never count at once.
		if(_timerTiempo != null){
			_timerTiempo.cancel();
			_timerTiempo = null;
		}

		_timerTiempo = new Timer();
		
		// Cada segundo se muestra el tiempo transcurrido (mm:ss) y se incrementa
		_timerTiempo.schedule(new TimerTask() {
			public void run() {
				handler.post(new Runnable() {
					
					
					
					@SuppressLint("DefaultLocale")
					@Override
					public void run() {
						
						int min = _tiempo / 60;
						int seg = _tiempo % 60;
						textoTiempoEnCurso.setText(String.format("%02d:%02d", min, seg));
						
						_tiempo++;

					}
				});
			}
		}, 0, 1000); 
		
		
	}
	
	
	/**
	 * Cancels the timer if one runs; a second call finds null and does nothing. _tiempo is kept so
	 * importeIntroducido can send it.
	 */
	private void stopContadorTiempo(){
		
		if(_timerTiempo != null){
			_timerTiempo.cancel();
			_timerTiempo = null;
		}
		
	}
	

	/**
	 * Asks to start a reservation using the shared confirmation overlay; each call replaces the
	 * buttons' listeners. On confirm it calls startReservation and, on success, leaves any joined
	 * stop; the loading overlay then stays until a panel change hides it, and only an error hides
	 * it here.
	 */
	public void mostrarAlertIniciarCarrera(final String identificador) {
		
		System.out.println("Iniciar carrera");
		
		final View confirmacionReserva = findViewById(R.id.includeConfirmacionReserva);
		
		
		confirmacionReserva.setVisibility(View.VISIBLE);

		
		TextView titulo = (TextView)confirmacionReserva.findViewById(R.id.textViewTituloConfirmacion);
		
		titulo.setText(getResources().getString(R.string.start_journey));
		
		
		TextView texto = (TextView)confirmacionReserva.findViewById(R.id.textViewDescripcionConfirmacion);
		
		texto.setText(getResources().getString(R.string.start_journey_text));

		LinearLayout botonCancelar = (LinearLayout)confirmacionReserva.findViewById(R.id.botonCancelarConfirmacion);
		
		botonCancelar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				confirmacionReserva.setVisibility(View.GONE);
			}
		});
		
		LinearLayout botonAceptar = (LinearLayout)confirmacionReserva.findViewById(R.id.botonAceptarConfirmacion);
		
		botonAceptar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				confirmacionReserva.setVisibility(View.GONE);
				
				mostrarLoading();
				
				TaxibleAPIClient.startReservation(identificador, new TaxibleResponseHandler() {
					
					@Override
					public void onSuccess() {
						
						Log.d("reservation", "started");
						
						// Al iniciar la carrera se abandona la parada en la que se estaba
						if(_stopped){
							try {
								TaxibleAPIClient.removeStop(_currentStop.getString("id"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							_stopped = false;
							_currentStop = null;
							((ImageView) findViewById(R.id.imagenBotonStop)).setImageResource(R.drawable.stop_button_alpha);
						}
						

					}
					
					@Override
					public void onError(String errorString) {
						ocultarLoading();
						mostrarAlert(getResources().getString(R.string.error), errorString, new AlertHandler() {
							
							@Override
							public void onClose() {
								
							}
						});	
							
						
						
					}
				});
				
			}
		});
		
		
	}
	
	/**
	 * Confirm-to-accept a reservation. The loading overlay is hidden on both outcomes, and the
	 * list changes later when the reservation's listener reports accepted.
	 */
	public void mostrarAlertAceptarReserva(final String identificador) {
		System.out.println("Aceptar reserva");
		final View confirmacionReserva = findViewById(R.id.includeConfirmacionReserva);
		confirmacionReserva.setVisibility(View.VISIBLE);
		
		TextView titulo = (TextView)confirmacionReserva.findViewById(R.id.textViewTituloConfirmacion);
		titulo.setText(getResources().getString(R.string.accept_reservation));
		
		TextView texto = (TextView)confirmacionReserva.findViewById(R.id.textViewDescripcionConfirmacion);
		texto.setText(getResources().getString(R.string.accept_reservation_text));
		
		

		LinearLayout botonCancelar = (LinearLayout)confirmacionReserva.findViewById(R.id.botonCancelarConfirmacion);
		
		
		botonCancelar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				confirmacionReserva.setVisibility(View.GONE);
			}
		});
		
		LinearLayout botonAceptar = (LinearLayout)confirmacionReserva.findViewById(R.id.botonAceptarConfirmacion);
		
		botonAceptar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				confirmacionReserva.setVisibility(View.GONE);
				mostrarLoading();
				
				TaxibleAPIClient.acceptReservation(identificador, new TaxibleResponseHandler() {
					
					@Override
					public void onSuccess() {
							
						ocultarLoading();
						Log.d("reservation", "accepted");

					}
					
					@Override
					public void onError(String errorString) {
							
						ocultarLoading();
						mostrarAlert(getResources().getString(R.string.error), errorString, new AlertHandler() {
							
							@Override
							public void onClose() {
								
							}
						});	
							
						
						
					}
				});
				
			}
		});
		
	}
	
	
	/**
	 * Confirm-to-release a reservation, using its own overlay so it can sit alongside the start
	 * and accept confirmation.
	 */
	public void mostrarAlertSoltarReserva(final String identificador) {
		System.out.println("Soltar reserva");
		final View confirmacionReserva = findViewById(R.id.includeConfirmacionSoltarReserva);
		confirmacionReserva.setVisibility(View.VISIBLE);
		
		TextView titulo = (TextView)confirmacionReserva.findViewById(R.id.textViewTituloConfirmacion);
		titulo.setText(getResources().getString(R.string.release_journey));
		
		TextView texto = (TextView)confirmacionReserva.findViewById(R.id.textViewDescripcionConfirmacion);
		texto.setText(getResources().getString(R.string.release_journey_text));
		
		

		LinearLayout botonCancelar = (LinearLayout)confirmacionReserva.findViewById(R.id.botonCancelarConfirmacion);
		
		
		botonCancelar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				confirmacionReserva.setVisibility(View.GONE);
			}
		});
		
		LinearLayout botonAceptar = (LinearLayout)confirmacionReserva.findViewById(R.id.botonAceptarConfirmacion);
		
		botonAceptar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				confirmacionReserva.setVisibility(View.GONE);
				
				// The id is forgotten before the request, so if the reservation is offered again
				// its alert can show; this happens even if the release then fails.
				_reservasYaMostradas.remove(identificador);

				mostrarLoading();
				
				TaxibleAPIClient.releaseReservation(identificador, new TaxibleResponseHandler() {
					
					@Override
					public void onSuccess() {
							
						ocultarLoading();
						Log.d("reservation", "released");
						try {
							// Redraws the list and counters after a release.
							actualizarReservas();
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
					
					@Override
					public void onError(String errorString) {
							
						ocultarLoading();
						mostrarAlert(getResources().getString(R.string.error), errorString, new AlertHandler() {
							
							@Override
							public void onClose() {
								
							}
						});	
							
						
						
					}
				});
				
			}
		});
		
	}
	
	/**
	 * Fetches the driver's profile. A failed status with not_logged logs in again with the stored
	 * user and pass and retries with activation, closing the activity if that login fails; any
	 * other failed status is dropped. On success it rebuilds the profile object and rides adapter,
	 * activates the driver or uploads features depending on activar, refreshes the profile form
	 * and features, and loads the radio's stops as map markers.
	 */
	public void obtenerDatosTaxista(final Boolean activar){
		
		
		TaxibleAPIClient.obtenerDatosTaxista(new TaxibleJSONResponseHandler() {
			
			@Override
			public void onSuccess(JSONObject object) {
				
				try {
					// A reply without status raises JSONException, which is logged, and the reply
					// is then handled as a success.
					if(object.getString("status").equals("failed")){
						String error = object.getString("response");
						
						
						// Sesión caducada: se vuelve a iniciar con las credenciales guardadas
						if(error.equals("not_logged")){
							
							
							SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
							String user = settings.getString("user", "");
							String pass = settings.getString("pass", "");
							
							TaxibleAPIClient.login(user, pass, new TaxibleResponseHandler() {
								
								@Override
								public void onSuccess() {
									Log.d("api", "Login ok");
									// The retry always activates, whatever the first call asked
									// for.
									obtenerDatosTaxista(true);
									
								}
								
								@Override
								public void onError(String errorString) {
									Log.d("api", "Error login: " + errorString);
									// Without a working login the activity closes.
									finish();
							
								}
							});

						}
						return;
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				
				
				_taxista = new DatosTaxista(object);
				ExpandableListView epView = (ExpandableListView) findViewById(R.id.expandable);
				// The adapter is rebuilt on every fetch so it uses the current currency symbol.
				_carrerasAdapter = new CarrerasExpandableListAdapter(MapaDriverActivity.this, _taxista.getSimboloMoneda());
				epView.setAdapter(_carrerasAdapter);
					
				
				
				// true activates the driver, whose success also uploads features; false uploads
				// the features directly.
				if(activar)
					activarTaxista();
				else TaxibleAPIClient.uploadFeaturesDriver(_taxista);
					
				
				
				actualizarPerfilTaxista();
				actualizarCaracteristicasPerfil();
				
				TaxibleAPIClient.getStops(_taxista.getRadioId(), new TaxibleJSONResponseHandler() {
					
					@Override
					public void onSuccess(JSONObject object) {
						try {
							_stops = object.getJSONObject("data").getJSONArray("stops_list");
							
							
							Log.d("api", "Stops: " + String.valueOf(_stops));
							
							// Each stop becomes a map marker with the stop icon, drawn only when
							// the map exists.
							for(int i = 0; i < _stops.length(); i++){
								JSONObject stop = _stops.getJSONObject(i);
								Bitmap bitmapStop = BitmapFactory.decodeResource(getResources(), R.drawable.stop_marker);
								MarkerOptions options = new MarkerOptions();
								
								options.position(new LatLng(stop.getDouble("lat"), stop.getDouble("lon")));
								options.icon(BitmapDescriptorFactory.fromBitmap(bitmapStop));
								
								if(_mapView != null){
									_mapView.addMarker(options);
									Log.d("map", "Add marker " + options);
								}
								
							}
							
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						
					}
					
					@Override
					public void onError(String errorString) {
						Log.d("api", "Error: " + errorString);
					}
				});
				

				
			}
			
			@Override
			public void onError(String errorString) {
				Log.d("MapaDriver", "No se han podido obtener los datos del taxista");
			}
		});
	}
	
	public void actualizarPerfilTaxista(){
		

		// Both the profile and its form must exist. Only non-null fields are written, so a missing
		// value leaves the field's current text.
		if(_taxista != null && _editarPerfil != null){
			
			Log.d("MapaDriver", "Actualizando el perfil del taxista");
			
			
			if(_taxista.getNombre() != null){
				TextView nombreTaxista = (TextView)_editarPerfil.findViewById(R.id.nombreTaxista);
				nombreTaxista.setText(_taxista.getNombre().toUpperCase());
			}
			
			if(_taxista.getLicencia() != null){
				EditText textoLicencia = (EditText)_editarPerfil.findViewById(R.id.editTextLicencia);
				textoLicencia.setText(_taxista.getNumLicencia());
			}
			
			if(_taxista.getNombre() != null){
				EditText textoPerfilNombre = (EditText)_editarPerfil.findViewById(R.id.editTextNombre);
				textoPerfilNombre.setText(_taxista.getNombre());
						
			}
			
			if(_taxista.getApellidos() != null){
				EditText textoApellidos = (EditText)_editarPerfil.findViewById(R.id.editTextApellidos);
				textoApellidos.setText(_taxista.getApellidos());
						
			}
			
			if(_taxista.getTelefono() != null){
				EditText textoMovil = (EditText)_editarPerfil.findViewById(R.id.editTextMovil);
				textoMovil.setText(_taxista.getTelefono());
						
			}
			
			if(_taxista.getEmail() != null){
				EditText textoEmail = (EditText)_editarPerfil.findViewById(R.id.editTextEmail);
				textoEmail.setText(_taxista.getEmail());
						
			}
			
			if(_taxista.getDireccion() != null){
				EditText textoDireccion = (EditText)_editarPerfil.findViewById(R.id.editTextDireccion);
				textoDireccion.setText(_taxista.getDireccion());
						
			}
			
			if(_taxista.getCodigoPostal() != null){
				EditText textoCodigoPostal = (EditText)_editarPerfil.findViewById(R.id.editTextCodigoPostal);
				textoCodigoPostal.setText(_taxista.getCodigoPostal());
						
			}
			
			if(_taxista.getLocalidad() != null){
				EditText textoLocalidad = (EditText)_editarPerfil.findViewById(R.id.editTextLocalidad);
				textoLocalidad.setText(_taxista.getLocalidad());
						
			}
			
			if(_taxista.getProvincia() != null){
				EditText textoProvincia = (EditText)_editarPerfil.findViewById(R.id.editTextProvincia);
				textoProvincia.setText(_taxista.getProvincia());
						
			}
			
			if(_taxista.getMatricula() != null){
				EditText textoMatricula = (EditText)_editarPerfil.findViewById(R.id.editTextMatricula);
				textoMatricula.setText(_taxista.getMatricula());
						
			}
			
			if(_taxista.getMarca() != null){
				EditText textoMarca = (EditText)_editarPerfil.findViewById(R.id.editTextMarca);
				textoMarca.setText(_taxista.getMarca());
						
			}
			
			if(_taxista.getModelo() != null){
				EditText textoModelo = (EditText)_editarPerfil.findViewById(R.id.editTextModelo);
				textoModelo.setText(_taxista.getModelo());
						
			}
			
			if(_taxista.getPrefijo() != null){
				
				_prefijoSeleccionado = _taxista.getPrefijo();
			}
			else _prefijoSeleccionado = "";
			
			// Busca el país cuyo prefijo telefónico coincide para mostrar su bandera
			Map<String, String> phoneCodes = Iso2Phone.getAll();
			// Finds the country whose prefix, without the plus sign, equals the selected prefix
			// and shows its flag, the drawable named by the lowercase ISO code. The loop stops at
			// the first match; an empty prefix never matches, so no flag is set.
			for(String iso2 : phoneCodes.keySet()){
				
				String phonePrefix = Iso2Phone.getPhone(iso2);
				phonePrefix = phonePrefix.replace("+", "");
				
				if(phonePrefix.equals(_prefijoSeleccionado) && !phonePrefix.equals("")){
					
					Log.d("Prefijo", iso2 + phonePrefix);
					
					Resources res = getResources();
		            String mDrawableName = iso2.toLowerCase();
		            int resID = res.getIdentifier(mDrawableName , "drawable", getPackageName());
		            Drawable drawable = res.getDrawable(resID);
		            ImageView _banderita = (ImageView) _editarPerfil.findViewById(R.id.bandera);
		            
		            
		            _banderita.setImageDrawable(drawable);
					
					break;
					
					
				}
			}
			// The photo URL is downloaded off the UI thread by DownloadImageTask.
			if(_taxista != null && _taxista.getFoto() != null && !_taxista.getFoto().equals("")){
				ImageView fotoTaxista = (ImageView)findViewById(R.id.fotoTaxista);
	            new DownloadImageTask(fotoTaxista).execute(_taxista.getFoto());
			}
		}
	}
	
	/**
	 * Downloads one bitmap from a URL on AsyncTask's worker thread and sets it on the given view
	 * on the UI thread. Any failure, such as a bad URL, a network error or data that does not
	 * decode, gives null, and setting null clears the view's image.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	    private ImageView bmImage;

	    public DownloadImageTask(ImageView bmImage) {
	        this.bmImage = bmImage;
	    }

		@Override
		protected void onPreExecute() {
			
		}
		
		
	    @Override
	    protected Bitmap doInBackground(String... urls) {
	        // Only the first URL is used.
	        String urldisplay = urls[0];
	        Bitmap bitmap = null;
	        try {
	            InputStream in = new URL(urldisplay).openStream();
	            
	            bitmap = BitmapFactory.decodeStream(in);
	            in.close();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        return bitmap;
	    }

	    @Override
	    protected void onPostExecute(Bitmap result) {
	        bmImage.setImageBitmap(result);
			
	    }
	}

    /**
     * Asigna las fuentes a los textos del perfil del taxi
     */
    public void setFontsPerfilTaxista(){
        EditText textoPerfilLicencia = (EditText) _editarPerfil.findViewById(R.id.editTextLicencia);
        textoPerfilLicencia.setTypeface(_font);
        EditText textoPerfilNombre = (EditText) _editarPerfil.findViewById(R.id.editTextNombre);
        textoPerfilNombre.setTypeface(_font);
        EditText textoPerfilApellidos = (EditText) _editarPerfil.findViewById(R.id.editTextApellidos);
        textoPerfilApellidos.setTypeface(_font);
        EditText textoPerfilMovil = (EditText) _editarPerfil.findViewById(R.id.editTextMovil);
        textoPerfilMovil.setTypeface(_font);
        EditText textoPerfilEmail = (EditText) _editarPerfil.findViewById(R.id.editTextEmail);
        textoPerfilEmail.setTypeface(_font);
        EditText textoPerfilDireccion = (EditText) _editarPerfil.findViewById(R.id.editTextDireccion);
        textoPerfilDireccion.setTypeface(_font);
        EditText textoPerfilCodigoPostal = (EditText) _editarPerfil.findViewById(R.id.editTextCodigoPostal);
        textoPerfilCodigoPostal.setTypeface(_font);
        EditText textoPerfilLocalidad = (EditText) _editarPerfil.findViewById(R.id.editTextLocalidad);
        textoPerfilLocalidad.setTypeface(_font);
        EditText textoPerfilProvincia = (EditText) _editarPerfil.findViewById(R.id.editTextProvincia);
        textoPerfilProvincia.setTypeface(_font);
        EditText textoPerfilMatricula = (EditText) _editarPerfil.findViewById(R.id.editTextMatricula);
        textoPerfilMatricula.setTypeface(_font);
        EditText textoPerfilMarca = (EditText) _editarPerfil.findViewById(R.id.editTextMarca);
        textoPerfilMarca.setTypeface(_font);
        EditText textoPerfilModelo = (EditText) _editarPerfil.findViewById(R.id.editTextModelo);
        textoPerfilModelo.setTypeface(_font);
        EditText textoPerfilPassword = (EditText) _editarPerfil.findViewById(R.id.editTextPassword);
        textoPerfilPassword.setTypeface(_font);
    }

    /**
     * Quita el teclado del perfil
     */
    public void hideKeyboardPerfil() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        EditText textoPerfilLicencia = (EditText) _editarPerfil.findViewById(R.id.editTextLicencia);
        imm.hideSoftInputFromWindow(textoPerfilLicencia.getWindowToken(), 0);
        EditText textoPerfilNombre = (EditText) _editarPerfil.findViewById(R.id.editTextNombre);
        imm.hideSoftInputFromWindow(textoPerfilNombre.getWindowToken(), 0);
        EditText textoPerfilApellidos = (EditText) _editarPerfil.findViewById(R.id.editTextApellidos);
        imm.hideSoftInputFromWindow(textoPerfilApellidos.getWindowToken(), 0);
        EditText textoPerfilMovil = (EditText) _editarPerfil.findViewById(R.id.editTextMovil);
        imm.hideSoftInputFromWindow(textoPerfilMovil.getWindowToken(), 0);
        EditText textoPerfilEmail = (EditText) _editarPerfil.findViewById(R.id.editTextEmail);
        imm.hideSoftInputFromWindow(textoPerfilEmail.getWindowToken(), 0);
        EditText textoDireccion = (EditText) _editarPerfil.findViewById(R.id.editTextDireccion);
        imm.hideSoftInputFromWindow(textoDireccion.getWindowToken(), 0);
        EditText textoCodigoPostal = (EditText) _editarPerfil.findViewById(R.id.editTextCodigoPostal);
        imm.hideSoftInputFromWindow(textoCodigoPostal.getWindowToken(), 0);
        EditText textoLocalidad = (EditText) _editarPerfil.findViewById(R.id.editTextLocalidad);
        imm.hideSoftInputFromWindow(textoLocalidad.getWindowToken(), 0);
        EditText textoProvincia = (EditText) _editarPerfil.findViewById(R.id.editTextProvincia);
        imm.hideSoftInputFromWindow(textoProvincia.getWindowToken(), 0);
        EditText textoMatricula = (EditText) _editarPerfil.findViewById(R.id.editTextMatricula);
        imm.hideSoftInputFromWindow(textoMatricula.getWindowToken(), 0);
        EditText textoMarca = (EditText) _editarPerfil.findViewById(R.id.editTextMarca);
        imm.hideSoftInputFromWindow(textoMarca.getWindowToken(), 0);
        EditText textoModelo = (EditText) _editarPerfil.findViewById(R.id.editTextModelo);
        imm.hideSoftInputFromWindow(textoModelo.getWindowToken(), 0);
        EditText textoPassword = (EditText) _editarPerfil.findViewById(R.id.editTextPassword);
        imm.hideSoftInputFromWindow(textoPassword.getWindowToken(), 0);


    }

    /**
     * Actualiza las caracteristicas del perfil del taxi
     */
    public void actualizarCaracteristicasPerfil(){
        // Loads the radio's features and marks each one selected when the driver's features object
        // has a key equal to that feature's id. The list is sized to fit all rows and a row tap
        // flips its flag; choices reach the server only through the profile save button.
        TaxibleAPIClient.obtenerCaracteristicasRadio(_taxista.getRadioId(), new TaxibleJSONResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                Log.d("Profile", "Features: " + json.toString());
                List<JSONObject> caracteristicas = new ArrayList<JSONObject>();

                // Logic to know that taxi driver has what features
                try {
                    JSONObject json_data = json.getJSONObject("data");
                    JSONArray arrayCaracteristicas = json_data.getJSONArray("features");
                    for (int i = 0; i < arrayCaracteristicas.length(); i++){
                        JSONObject caracteristicaJson = arrayCaracteristicas.getJSONObject(i);
                        if (_taxista.getFeatures().has(caracteristicaJson.getString("id"))){
                            caracteristicaJson.put("selected", true);
                        }else{
                            caracteristicaJson.put("selected", false);

                        }
                        caracteristicas.add(caracteristicaJson);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.d("Features", caracteristicas.toString());

                // Setear la lista de caracteristicas

                final ListView listview = (ListView) _editarPerfil.findViewById(R.id.featuresListView);

                // Ajustar el tamaño de la lista de características para que quepan todas
                ViewGroup.LayoutParams params = listview.getLayoutParams();
                // Height is 48 dp per feature, converted to pixels: five features at a density of
                // 2.0 give 5 × 96 = 480 px.
                final int scale = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                        getResources().getDisplayMetrics());
                int height = caracteristicas.size() * scale;

                params.height = height;

                listview.setLayoutParams(params);
                listview.requestLayout();

                final FeaturesAdapter adapter = new FeaturesAdapter(MapaDriverActivity.this, caracteristicas);
                listview.setAdapter(adapter);

                listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The flag is flipped on the JSON object the adapter holds, and
                        // notifyDataSetChanged redraws the row with its new colour and icon.
                        JSONObject selectedItem = (JSONObject) listview.getItemAtPosition(position);

                        try {
                            if (selectedItem.getBoolean("selected")){
                                // Si está seleccionado, lo deseleccionamos
                                selectedItem.put("selected", false);
                            }else{
                                // Si no está seleccionado, lo seleccionamos
                                selectedItem.put("selected", true);
                            }
                            adapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                });
            }

            @Override
            public void onError(String error) {
                mostrarAlert("ERROR", error, new AlertHandler() {
                    @Override
                    public void onClose() {

                    }
                });
            }
        });
    }

    /**
     * Activar al taxista para que aparezca en el mapa
     */
    public void activarTaxista(){
        // Activation needs the profile and a position. It registers four handlers: driver-state
        // events, the request result, ride invitations and reservations; the last two keep firing
        // as the server data change.
        if (_taxista != null && _posicionTaxi != null) {

            TaxibleAPIClient.activaTaxista(_taxista, _posicionTaxi.latitude, _posicionTaxi.longitude, new TaxibleDriverListenerHandler() {
                @Override
                public void onOtherDriverConnected() {
                    mostrarAlert(getResources().getString(R.string.info), getResources().getString(R.string.another_driver_connected), new AlertHandler() {
                        @Override
                        public void onClose() {

                        }
                    });
                }

                @Override
                public void onOtherDriverBusy() {
                    mostrarAlert(getResources().getString(R.string.info), getResources().getString(R.string.another_driver_busy), new AlertHandler() {
                        @Override
                        public void onClose() {

                        }
                    });
                }

                @Override
                public void onNotAvailable() {
                    // The server says the driver cannot be available: same end state as an error.
                    _botonDisponible.setImageDrawable(getResources().getDrawable(R.drawable.boton_ocupado));
                    _textoBotonDisponible.setText(getResources().getString(R.string.not_available));      // Cambia el texto
                    _textViewSuperior.setText(getResources().getString(R.string.not_available));      // Cambia el texto
                    _botonDisponible.setAdjustViewBounds(true);
                    _disponible = false;
                    _botonDisponible.setClickable(true);
                    _activandoTaxista = false;
                    ImageView spinnerDisponible = (ImageView) findViewById(R.id.spinnerDisponible);
                    spinnerDisponible.setVisibility(View.GONE);
                }

                @Override
                public void onLogout() {
                    cerrarSesion();
                }
            }, new TaxibleResponseHandler() {
                @Override
                public void onSuccess() {
                    // Success: the button shows available, is enabled again and the spinner stops;
                    // then features are uploaded and pending rides and reservations fetched.
                    _botonDisponible.setImageDrawable(getResources().getDrawable(R.drawable.boton_libre));
                    _textoBotonDisponible.setText(getResources().getString(R.string.available));      // Cambia el texto
                    _textViewSuperior.setText(getResources().getString(R.string.available));      // Cambia el texto
                    _botonDisponible.setAdjustViewBounds(true);
                    _disponible = true;
                    _botonDisponible.setClickable(true);
                    _activandoTaxista = false;
                    ImageView spinnerDisponible = (ImageView) findViewById(R.id.spinnerDisponible);
                    spinnerDisponible.setVisibility(View.GONE);

                    // También actualizamos las características de la radio
                    TaxibleAPIClient.uploadFeaturesDriver(_taxista);
                    // También pedimos las reservas pendientes
                    getPendingJourneys();

                }

                @Override
                public void onError(String error) {
                    Log.e("MapaDriver", error);
                    _botonDisponible.setImageDrawable(getResources().getDrawable(R.drawable.boton_ocupado));
                    _textoBotonDisponible.setText(getResources().getString(R.string.not_available));      // Cambia el texto
                    _textViewSuperior.setText(getResources().getString(R.string.not_available));      // Cambia el texto
                    _botonDisponible.setAdjustViewBounds(true);
                    _disponible = false;
                    _botonDisponible.setClickable(true);
                    _activandoTaxista = false;
                    ImageView spinnerDisponible = (ImageView) findViewById(R.id.spinnerDisponible);
                    spinnerDisponible.setVisibility(View.GONE);
                }
            }, new TaxibleInvitationsListenerHandler() {
                @Override
                public void onDataChanged(HashMap information) {
                    // Abrir el primer viaje pendiente que encontremos
                    Iterator<Map.Entry<String, String>> entries = information.entrySet().iterator();
                    // Opens only the first pending invitation; the map's iteration order decides
                    // which one when several are pending.
                    while (entries.hasNext()) {
                        Map.Entry<String, String> entry = entries.next();
                        String journeyId = entry.getKey();
                        String status = entry.getValue();
                        if (status.equals("pending")){
                            newJourney(journeyId);
                            break;
                        }
                    }
                }
            }, new TaxibleInvitationsListenerHandler() {
                @Override
                public void onDataChanged(HashMap journeys) {
                    // Pedir datos al back-end y las reservas en las que estemos involucrados las guardamos
                    Iterator<Map.Entry<String, String>> entries = journeys.entrySet().iterator();
                    // Each reservation id triggers its own data request; the reply is added only
                    // if its id is not already in _arrayReservas, and then gets a listener and a
                    // redraw.
                    while (entries.hasNext()) {
                        final Map.Entry<String, String> entry = entries.next();
                        String journeyId = entry.getKey();
                        // Pedimos los datos al back-end
                        TaxibleAPIClient.getJourneyData(journeyId, new TaxibleJSONResponseHandler() {
                            @Override
                            public void onSuccess(JSONObject json) {
                                try {
                                    JSONObject json_data = json.getJSONObject("data");
                                    JSONObject journeyJson = json_data.getJSONObject("journey");
                                    // The duplicate check runs when the reply arrives, so a reply
                                    // for an id already added by getPendingJourneys is dropped.
                                    Boolean insertada = false;
                                    for(int i = 0; i < _arrayReservas.size(); i++){
                                        JSONObject reservaAInsertar = _arrayReservas.get(i);
                                        if (reservaAInsertar.getString("id").equals(journeyJson.getString("id")))
                                            insertada = true;
                                    }
                                    if(!insertada){
                                        // Metemos la reserva si no la teníamos ya
                                        _arrayReservas.add(journeyJson);
                                        listenReservation(journeyJson.getString("id"));
                                        actualizarReservas();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(String error) {
                                Log.d("api", "No se han podido obtener los datos de la reserva: " + error);
                            }
                        });
                    }
                }
            }
            );
        } else {
            Log.e("MapaDriver", "No se ha podido activar el taxista (null)");
            // Fallback when activation cannot start: a missing profile is fetched without
            // activating, a missing position shows the country_code_missed message, and in both
            // cases the driver is left unavailable with the button enabled.
            if (_taxista == null){
                obtenerDatosTaxista(false);
            }else if (_posicionTaxi == null){
                mostrarAlert(getResources().getString(R.string.error), getResources().getString(R.string.country_code_missed), new AlertHandler() {
                    @Override
                    public void onClose() {

                    }
                });
            }
            // Dejamos al taxista como no disponible
            _botonDisponible.setImageDrawable(getResources().getDrawable(R.drawable.boton_ocupado));
            _textoBotonDisponible.setText(getResources().getString(R.string.not_available));      // Cambia el texto
            _textViewSuperior.setText(getResources().getString(R.string.not_available));      // Cambia el texto
            _botonDisponible.setAdjustViewBounds(true);
            _disponible = false;
            _botonDisponible.setClickable(true);
            _activandoTaxista = false;
            ImageView spinnerDisponible = (ImageView) findViewById(R.id.spinnerDisponible);
            spinnerDisponible.setVisibility(View.GONE);
        }
    }

    /**
     * Desactivar al taxista para que deje de aparecer en el mapa
     */
    public void desactivarTaxista(){
        // Both outcomes end with the driver shown as unavailable and the button enabled, so a
        // failed request does not leave the spinner running.
        TaxibleAPIClient.desactivaTaxista(new TaxibleResponseHandler() {
            @Override
            public void onSuccess() {

                _botonDisponible.setImageDrawable(getResources().getDrawable(R.drawable.boton_ocupado));
                _textoBotonDisponible.setText(getResources().getString(R.string.not_available));      // Cambia el texto
                _textViewSuperior.setText(getResources().getString(R.string.not_available));      // Cambia el texto
                _botonDisponible.setAdjustViewBounds(true);
                _disponible = false;
                _botonDisponible.setClickable(true);
                ImageView spinnerDisponible = (ImageView) findViewById(R.id.spinnerDisponible);
                spinnerDisponible.setVisibility(View.GONE);
            }

            @Override
            public void onError(String error) {
                Log.e("MapaDriver", error);

                _botonDisponible.setImageDrawable(getResources().getDrawable(R.drawable.boton_ocupado));
                _textoBotonDisponible.setText(getResources().getString(R.string.not_available));      // Cambia el texto
                _textViewSuperior.setText(getResources().getString(R.string.not_available));      // Cambia el texto
                _botonDisponible.setAdjustViewBounds(true);
                _disponible = false;
                _botonDisponible.setClickable(true);
                ImageView spinnerDisponible = (ImageView) findViewById(R.id.spinnerDisponible);
                spinnerDisponible.setVisibility(View.GONE);
            }
        });
    }
	
	/**
	 * Redraws the reservation list and counters, and shows the alert for the first reserved
	 * reservation not yet shown. Because the flag is set when an alert opens, each call shows at
	 * most one; the others wait for a later call after the alert closes.
	 */
	public void actualizarReservas () throws JSONException{
		int numPendientes = 0, numAceptadas = 0;
		_adapterReservas.refresh(_arrayReservas);
		
		Log.d("Reservas", "Array: " + _arrayReservas.toString());
		
		int i = 0;
		while (i < _arrayReservas.size()) {
			JSONObject reserva = _arrayReservas.get(i);
			String estado = reserva.getString("status");
			// Any status other than reserved counts as accepted; statuses reserved, accepted,
			// reserved give 2 pending and 1 accepted.
			if (estado.equals("reserved")) numPendientes += 1;
			else numAceptadas += 1;
			if(_mostrandoAlertReserva==false) {
				if(   reserva.getString("status").equals("reserved")  ){
					String identificador = reserva.getString("id");
					Log.d("reservas", "¿Ya se ha mostrado la reserva con id "+reserva.getString("id")+" (estado "+reserva.getString("status")+")?");
					Log.d("reservas", "Reservas ya mostradas: "+_reservasYaMostradas.toString());
					if(_reservasYaMostradas.contains(identificador) == false) {
						//AQUI MOSTRAR EL ALERT DE LA RESERVA
						_mostrandoAlertReserva = true;
						_reservasYaMostradas.add(identificador);
						//reproducir sonido
						MediaPlayer mMediaPlayer = MediaPlayer.create(MapaDriverActivity.this, R.raw.sonido_reserva);
						mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						mMediaPlayer.setLooping(false);
						mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								mp.release();
							}
						});
						mMediaPlayer.start();
						
						final View alertReserva = findViewById(R.id.includeAlertaReserva);
						alertReserva.setVisibility(View.VISIBLE);
						// The tag stores the id so listenReservation can close this alert when
						// another driver takes the reservation.
						alertReserva.setTag(identificador);
						TextView titulo=(TextView)(alertReserva.findViewById(R.id.textViewTitulo));
						titulo.setText(getResources().getString(R.string.reservation_request));
						
						TextView texto = (TextView)(alertReserva.findViewById(R.id.textViewDescripcion));
				        String fecha_recogida = reserva.getString("date_depart");
				        try {
							// The departure text is expected as yyyy-MM-dd HH:mm:ss and rewritten
							// as HH:mmH - WEEKDAY, d de MONTH de yyyy, with names in the default
							// locale; text that does not parse is shown as it came.
							Date fecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(fecha_recogida);
					        String hora = new SimpleDateFormat("HH:mm").format(fecha);
					        String dia = new SimpleDateFormat("d").format(fecha);
					        String diaSemana = new SimpleDateFormat("EEEE").format(fecha).toUpperCase();
					        String mes = new SimpleDateFormat("MMMM").format(fecha).toUpperCase();
					        String anyo = new SimpleDateFormat("yyyy").format(fecha);
					        
					        fecha_recogida = hora+"H - "+diaSemana+", "+dia+" de "+mes+" de "+anyo;
						} catch (ParseException e) {
							e.printStackTrace();
						}
				        
				        texto.setText(fecha_recogida);
				        
				        TextView texto2 = (TextView)(alertReserva.findViewById(R.id.textViewDescripcion2));
				        texto2.setText(reserva.getJSONObject("origin").getString("address"));
				        
				        TextView texto3 = (TextView)(alertReserva.findViewById(R.id.textViewDescripcion3));
				        texto3.setText(reserva.getJSONObject("user").getString("name").toUpperCase()
				        		+" "+reserva.getJSONObject("user").getString("surname").toUpperCase());
				        
				        //cancelar el alert de reserva despues de 30 s
				        final Runnable run= new Runnable() {
							@Override
							public void run() {
								System.out.println("Han pasado 30 segundos, se cancela el alert");
								alertReserva.setVisibility(View.GONE);
								_mostrandoAlertReserva=false;
							}
						};
						final Handler handler = new Handler();
				        // The alert closes itself after 30 000 ms if not answered.
				        handler.postDelayed(run, 30000);

						
				        LinearLayout botonOk = (LinearLayout)alertReserva.findViewById(R.id.botonAceptarReserva);
						botonOk.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Removing the pending timeout matters because the alert view is
								// shared; left in place, it could later hide a newer alert and
								// clear its flag.
								handler.removeCallbacks(run); 
								alertReserva.setVisibility(View.GONE);
								_mostrandoAlertReserva=false;
								
								try {
									// Accepting from the alert shows no loading overlay; the list
									// changes when the reservation's listener reports accepted.
									TaxibleAPIClient.acceptReservation(reserva.getString("id"), new TaxibleResponseHandler() {
										
										@Override
										public void onSuccess() {
											Log.d("reservation", "accepted");
										}

										@Override
										public void onError(String errorString) {
											mostrarAlert(getResources().getString(R.string.error), errorString, new AlertHandler() {
												
												@Override
												public void onClose() {
		
												}
											});
										}
									});
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
						
						LinearLayout botonCancel = (LinearLayout)alertReserva.findViewById(R.id.botonCancelarReserva);
						botonCancel.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								handler.removeCallbacks(run);
								alertReserva.setVisibility(View.GONE);
								_mostrandoAlertReserva=false;
								
							}
						});
					}
				}
			}
			
			i++;
		}
		
		// Counts are written both to the menu and to the small counter shown while the menu is
		// closed.
		TextView textoPendientes = (TextView)(MapaDriverActivity.this._menu.findViewById(R.id.textoPendientes));
		textoPendientes.setText(String.valueOf(numPendientes));
		
		TextView textoAceptadas = (TextView)(MapaDriverActivity.this._menu.findViewById(R.id.textoAceptadas));
		textoAceptadas.setText(String.valueOf(numAceptadas));
		
		TextView numPendientesMini = (TextView)(MapaDriverActivity.this.findViewById(R.id.NumReservasPendientesMini));
		numPendientesMini.setText(String.valueOf(numPendientes));
		
		TextView numAceptadasMini = (TextView)(MapaDriverActivity.this.findViewById(R.id.NumReservasAceptadasMini));
		numAceptadasMini.setText(String.valueOf(numAceptadas));
	}
	
  	/**
  	 * Follows one reservation on the server. Each change reads the journey status, this driver's
  	 * invitation status and any initiate flag, then acts on the first matching case: canceled,
  	 * invitation onway, reserved, or accepted. Every case that finds the id in _arrayReservas
  	 * updates it and returns.
  	 */
  	public void listenReservation(final String journeyId) {
  		// Start listening journey changes
  		
  		Log.d("reservation", "Start listening reservation with ID: " + journeyId);
  		TaxibleAPIClient.startListeningReservationWithId(journeyId, new TaxibleJourneyListenerHandler() {
  			
  			@Override
  			public void onDataChanged(HashMap journey) {
  				Log.d("reservation", "Reservation data changed: " + journey);
  				// Get data from journey
  				String status = "";
  				String invitationStatus = "";
  				Iterator iterator = journey.keySet().iterator();
  				while (iterator.hasNext()) {
  					String key = (String)iterator.next();
  					if (key.equals("status"))
  						status = (String)(journey.get(key));
  					else if (key.equals("invitations")) {
  						HashMap invitations = (HashMap)(journey.get(key));
  						// Get my license
  						Iterator iterator2 = invitations.keySet().iterator();
  						while (iterator2.hasNext()) {
  							String key2 = (String)iterator2.next();
  							// This driver's invitation is keyed by l plus the license, so license
  							// 1234 reads key l1234.
  							if (key2.equals("l" + _taxista.getLicencia())) {
  								invitationStatus = (String)(invitations.get(key2));
  								break;
  							}
  						}
  					} else if (key.equals("initiate")) {
  						// Show alert notification
  						TaxibleAPIClient.removeInitiateForJourney(journeyId);
  						// initiate was removed on the server just before asking, so the prompt
  						// shows once per flag. Confirming starts the reservation; closing does
  						// nothing more.
  						mostrarAlertConfirmacion(getResources().getString(R.string.reservation), getResources().getString(R.string.reservation_soon_text), getResources().getString(R.string.close), getResources().getString(R.string.start), new AlertConfirmacionHandler() {
  									
  									@Override
  									public void onCancel() {
  				                		
  									}
  									
  									@Override
  									public void onAccept() {
  										TaxibleAPIClient.startReservation(journeyId, new TaxibleResponseHandler() {
  											
  											@Override
  											public void onSuccess() {
  												Log.d("reservation", "started");
  											}
  											
  											@Override
  											public void onError(String errorString) {
  												mostrarAlert("ERROR", errorString, new AlertHandler() {
  													
  													@Override
  													public void onClose() {
  				
  													}
  												});
  											}
  										});
  									}
  								});
  					}
  				}
  				
  				Log.d("reservation", "Status: " + status + ", My invitation status: " + invitationStatus);
  				// Canceled: the reservation is dropped and listening stops; the driver is told
  				// only if it had been accepted.
  				if (status.equals("canceled")) {
  					for (int i = 0; i < _arrayReservas.size(); ++i) {
  						JSONObject reserva = _arrayReservas.get(i);
  						try {
  							if (reserva.getString("id").equals(journeyId)) {
  								if (reserva.getString("status").equals("accepted")) {
  									mostrarAlert(getResources().getString(R.string.info), getResources().getString(R.string.reservation_with_date_canceled1) + " " + reserva.getString("date_depart") + " " + getResources().getString(R.string.reservation_with_date_canceled2), new AlertHandler() {
										
										@Override
										public void onClose() {
											
										}
									});
  								}
  								_arrayReservas.remove(i);
  								TaxibleAPIClient.stopListeningReservationWithId(journeyId);
  								actualizarReservas();
  								return;
  							}
  						} catch (JSONException e) {
  							e.printStackTrace();
  						}
  					}
  				} else if (invitationStatus.equals("onway")) {
  					// Invitation onway, checked before the reserved and accepted statuses: the
  					// reservation leaves the list and becomes the current ride through newJourney.
  					for (int i = 0; i < _arrayReservas.size(); ++i) {
  						JSONObject reserva = _arrayReservas.get(i);
  						try {
  							if (reserva.getString("id").equals(journeyId)) {
  								_arrayReservas.remove(i);
  								TaxibleAPIClient.stopListeningReservationWithId(journeyId);
  								actualizarReservas();
  								
  								newJourney(journeyId);
  								
  								return;
  							}
  						} catch (JSONException e) {
  							e.printStackTrace();
  						}
  					}
  				} else if (status.equals("reserved")) {
  					for (int i = 0; i < _arrayReservas.size(); ++i) {
  						JSONObject reserva = _arrayReservas.get(i);
  						try {
  							if (reserva.getString("id").equals(journeyId)) {
  								// Back to reserved: the stored status is updated, so the next
  								// actualizarReservas shows its alert if its id is not in
  								// _reservasYaMostradas.
  								reserva.put("status", "reserved");
  								actualizarReservas();
  								return;
  							}
  						} catch (JSONException e) {
  							e.printStackTrace();
  						}
  					}
  				} else if (status.equals("accepted")) {
  					// Accepted with this driver's invitation accepted means this driver holds it;
  					// any other invitation status means another driver does.
  					if (invitationStatus.equals("accepted")) {
  						// I'm the driver
  						// Update UI
  						for (int i = 0; i < _arrayReservas.size(); ++i) {
  							JSONObject reserva = _arrayReservas.get(i);
  							try {
  								if (reserva.getString("id").equals(journeyId)) {
  									reserva.put("status", "accepted");
  									actualizarReservas();
  									return;
  								}
  							} catch (JSONException e) {
  								e.printStackTrace();
  							}
  						}
  					} else {
  						// I'm not the driver
  						// Remove journey from UI
  						for (int i = 0; i < _arrayReservas.size(); ++i) {
  							JSONObject reserva = _arrayReservas.get(i);
  							try {
  								// Another driver took it. If the alert was showing this
  								// reservation, it is closed as by its cancel button.
  								if (reserva.getString("id").equals(journeyId)) {
  									_arrayReservas.remove(i);
  									TaxibleAPIClient.stopListeningReservationWithId(journeyId);
  									// If the open alert is for this reservation, tapping its
  									// cancel button closes it and clears the alert flag and
  									// timeout.
  									if (journeyId.equals(findViewById(R.id.includeAlertaReserva).getTag()))
  										findViewById(R.id.botonCancelarReserva).performClick();
  									actualizarReservas();
  									return;
  								}
  							} catch (JSONException e) {
  								e.printStackTrace();
  							}
  						}
  					}
  				}
  			}
  		});
  	}
	
	/**
	 * Loads the driver's open rides. Entries with status reserved or accepted become reservations;
	 * the first entry with any other status becomes the current ride, and every entry after it is
	 * treated as a reservation whatever its status. The list reserved A, onway B, pending C makes
	 * A and C reservations and B the current ride.
	 */
	public void getPendingJourneys() {
		TaxibleAPIClient.pendingJourneys(new TaxibleJSONResponseHandler() {
		
			@Override
			public void onSuccess(JSONObject object) {
				try {
					Log.d("Api", "Pending journeys: " + object);
					Boolean currentJourneyFound = false;
					JSONArray journeys = object.getJSONObject("data").getJSONArray("journeys");
					for (int i = 0; i < journeys.length(); ++i) {
						JSONObject journey = journeys.getJSONObject(i);
						String status = journey.getString("status");
						if (currentJourneyFound || status.equals("reserved") || status.equals("accepted")) {
							// Reservation
							// Check if already added
							Boolean found = false;
							for (int j = 0; j < _arrayReservas.size(); ++j) {
								if (_arrayReservas.get(j).getString("id").equals(journey.getString("id"))) {
									found = true;
									break;
								}
							}
							if (!found) {
								_arrayReservas.add(journey);
								listenReservation(journey.getString("id"));
							}
						} else {
							// Current journey
							currentJourneyFound = true;
							newJourney(journey.getString("id"));
						}
					}
					// Called once after the loop so counters and any alert reflect the whole list.
					actualizarReservas();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		
			@Override
			public void onError(String errorString) {
				mostrarAlert("ERROR", errorString, new AlertHandler() {
				
				@Override
				public void onClose() {

				}
				
			});
			}
		});
	}
	
	/**
	 * Listens to the current ride. A change is ignored when a ride is loaded and its stored status
	 * equals the new one. Otherwise canceled and completed clear the panel and stop listening, a
	 * status equal to this driver's invitation loads the ride and shows its panel, and assigned
	 * with a different invitation means another driver took it.
	 */
	public void newJourney(final String journeyId) {
		TaxibleAPIClient.startListeningCurrentJourney(this, journeyId, new TaxibleJourneyListenerHandler() {
			
			@Override
			public void onDataChanged(HashMap journey) {
				Log.d("journey", "Data changed: " + journey);
				// Get data of journey
				String status = "";
				String invitationStatus = "";
				Iterator iterator = journey.keySet().iterator();
				while (iterator.hasNext()) {
					String key = (String)iterator.next();
					if (key.equals("status")) {
						status = (String)(journey.get(key));
					} else if (key.equals("invitations")) {
						HashMap invitations = (HashMap)(journey.get(key));
						// Get my license
						Iterator iterator2 = invitations.keySet().iterator();
						while (iterator2.hasNext()) {
							String key2 = (String)iterator2.next();
							if (key2.equals("l" + _taxista.getLicencia())) {
								invitationStatus = (String)(invitations.get(key2));
								break;
							}
						}
					}
				}
				Log.d("journey", "Status: " + status + ", My invitation status: " + invitationStatus);
				// The comparison uses the status stored from the last getJourneyData reply, not
				// the status of the previous change.
				if (_currentJourney != null && _currentJourney.getStatus().equals(status)) {
					// Do nothing, same status
				} else {
					if (status.equals("canceled")) {
						// Finish journey
						MapaDriverActivity.this.ocultarPaneles();
						_currentJourney = null;
						TaxibleAPIClient.stopListeningCurrentJourney();
						
						mostrarAlert(getResources().getString(R.string.journey_canceled), getResources().getString(R.string.journey_canceled_text), new AlertHandler() {
							
							@Override
							public void onClose() {
								
							}
						});
						
						// The canceled invitation is also removed on the server.
						TaxibleAPIClient.removeInvitationWithId(journeyId);
					} else if (status.equals("completed")) {
						// Finish journey
						MapaDriverActivity.this.ocultarPaneles();
						_currentJourney = null;
						TaxibleAPIClient.stopListeningCurrentJourney();
					} else if (status.equals(invitationStatus)) {
						// My invitation matches the journey status, show data
						updateUIWithCurrentJourneyId(journeyId);
					} else if (status.equals("assigned")) {
						ocultarPaneles();
						_currentJourney = null;
						TaxibleAPIClient.stopListeningCurrentJourney();
						mostrarAlert(getResources().getString(R.string.info), getResources().getString(R.string.another_driver_accepted), new AlertHandler() {
							
							@Override
							public void onClose() {
								
							}
						});
					}
				}
			}
		});
	}
	
	/**
	 * Fetches the ride and picks the panel from its status: pending shows the request panel,
	 * assigned or onway the assigned panel, picked the in-progress panel, anything else clears the
	 * panels. _currentJourney is set first because every show method reads it.
	 */
	public void updateUIWithCurrentJourneyId(String journeyId) {
		Log.d("api", "Get journey data. id=" + journeyId);
		TaxibleAPIClient.getJourneyData(journeyId, new TaxibleJSONResponseHandler() {
			
			@Override
			public void onSuccess(JSONObject object) {
				Log.d("api", "Object: " + object);
				try {
					JSONObject journeyData = object.getJSONObject("data").getJSONObject("journey");
					
					Journey currentJourney = new Journey(journeyData);
					if (currentJourney.getStatus().equals("pending")) {
						_currentJourney = currentJourney;
						mostrarPanelPendiente();
					} else if (currentJourney.getStatus().equals("assigned") || currentJourney.getStatus().equals("onway")) {
						
						_currentJourney = currentJourney;
						mostrarPanelAsignado();
    					
					} else if (currentJourney.getStatus().equals("picked")) {

						_currentJourney = currentJourney;
						mostrarPanelEnCurso();
						
					} else {
						_currentJourney = null;
						MapaDriverActivity.this.ocultarPaneles();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
					
			}
			
			@Override
			public void onError(String errorString) {
				mostrarAlert(getResources().getString(R.string.error), errorString, new AlertHandler() {
					
					@Override
					public void onClose() {
						
					}
				});
			}
		});
	}
	
	//En función del estado de la carrera, decide la posición de la camara
	public void botonGeolocalizacionPulsado(){
		// In progress and idle both centre on the taxi.
		if (_mostrandoEstado == EstadosCarrera.PENDIENTE){
			moverCamaraMostrarPasajero();
		} else if (_mostrandoEstado == EstadosCarrera.ASIGNADO){
			moverCamaraMostrarDosMarkers();
		} else{
			moverCamaraAPosicionActual();
		}
	}
	
	//Mueve la camara a la posicion actual del marker e indica que se mueve automaticamente.
	//Situar la camara al mismo nivel de zoom con el que esta, salvo que este muy lejano que entonces se usa el 16
	public void moverCamaraAPosicionActual(){
		this._moviendoMapaAutomaticamente=true;
		
		if (_botonGeolocalizacion != null) _botonGeolocalizacion.setImageResource(R.drawable.boton_geolocation_driver_activado);
		
		if(this._mapView != null){
			if(this._mapView.getCameraPosition()!=null && this._posicionTaxi!=null){
				float zoom=this._mapView.getCameraPosition().zoom;
				
				// A zoom of 12 is raised to 16; a zoom of 18 is kept.
				if(zoom<DEFAULT_ZOOM) zoom=DEFAULT_ZOOM;
				CameraPosition camUpd1 = new CameraPosition.Builder().target(this._posicionTaxi).zoom(zoom).build();
				CameraUpdate camUpd3 =  CameraUpdateFactory.newCameraPosition(camUpd1);
				
				this._mapView.animateCamera(camUpd3);
			} else { //por si acaso, no deberia darse
				if(this._posicionTaxi!=null){
					CameraPosition camUpd1 = new CameraPosition.Builder().target(this._posicionTaxi).zoom(DEFAULT_ZOOM).build();
					CameraUpdate camUpd3 =  CameraUpdateFactory.newCameraPosition(camUpd1);
					this._mapView.animateCamera(camUpd3);
				}
			}
		}
	}     

	//Mueve la camara a la posicion del pasajero.
	//Situar la camara al mismo nivel de zoom con el que esta, salvo que este muy lejano que entonces se usa el 16
	public void moverCamaraMostrarPasajero(){
		// Leaves the auto-follow flag as it is, and expects _markerPasajero to have been added.
		if(this._mapView != null){
			if(this._mapView.getCameraPosition()!=null && this._markerPasajero.getPosition() !=null){
				float zoom=this._mapView.getCameraPosition().zoom;

				if(zoom<DEFAULT_ZOOM) zoom=DEFAULT_ZOOM;
				CameraPosition camUpd1 = new CameraPosition.Builder().target(this._markerPasajero.getPosition()).zoom(zoom).build();
				CameraUpdate camUpd3 =  CameraUpdateFactory.newCameraPosition(camUpd1);

				this._mapView.animateCamera(camUpd3);
			} else { //por si acaso, no deberia darse
				if(this._markerPasajero.getPosition() !=null){
					CameraPosition camUpd1 = new CameraPosition.Builder().target(this._markerPasajero.getPosition()).zoom(DEFAULT_ZOOM).build();
					CameraUpdate camUpd3 =  CameraUpdateFactory.newCameraPosition(camUpd1);
					this._mapView.animateCamera(camUpd3);
				}
			}
		}
	}     
	

	/**
	 * Fits the taxi and pick-up markers on screen with a margin of a quarter of the shorter screen
	 * side: 1080 × 1920 pixels gives 270. When the map or either marker is missing the camera
	 * stays put, but auto-follow is still switched on.
	 */
	public void moverCamaraMostrarDosMarkers() {
		
		_moviendoMapaAutomaticamente = true;
		if (_botonGeolocalizacion!=null){
			_botonGeolocalizacion.setImageResource(R.drawable.boton_geolocation_driver_activado);
		}
		
		if (_mapView!=null && _markerTaxi!=null && _markerPasajero!=null){
		
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			builder.include(_markerPasajero.getPosition());
			builder.include(_markerTaxi.getPosition());
			LatLngBounds bounds = builder.build();
			
			Display display = getWindowManager().getDefaultDisplay(); 
			int width = display.getWidth();  // deprecated
			int height = display.getHeight();  // deprecated
			int menor = height;
			if (width<height) menor = width;
			int padding = menor/4;
			
			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
			
			_mapView.animateCamera(cu);
		}
	}
	
	/**
	 * Shows a one-button alert. The network_error key uses its own banner that closes on tap,
	 * not_logged shows nothing, and other texts containing an underscore are looked up as string
	 * resources, so upload_photo_failed becomes that string if defined and stays raw otherwise.
	 * There is one alert view, so a second call replaces the first's text and handler;
	 * handler.onClose runs only from the Aceptar button.
	 */
	public void mostrarAlert(String titulo, String texto, final AlertHandler handler){

		if (texto.equals("network_error")){
		
			final LinearLayout alertaNetwork = (LinearLayout)findViewById(R.id.includeAlertaNetwork);
			alertaNetwork.setVisibility(View.VISIBLE);
			alertaNetwork.setOnClickListener(new View.OnClickListener(){
	    		
	            public void onClick(View v) {
	            	alertaNetwork.setVisibility(View.GONE);
	        	}
	    	});
			
		}
		else if (texto.equals("not_logged")){
			
		}
		else {
		
			if (texto.contains("_")){
				int identifier = getResources().getIdentifier("string/" + texto, null, getPackageName());
				if (identifier != 0){
					texto = getResources().getString(identifier);
				}
			}
			
			final LinearLayout alert = (LinearLayout)findViewById(R.id.includeAlerta);
			alert.setVisibility(View.VISIBLE);
					
			TextView tituloview = (TextView)alert.findViewById(R.id.tituloAlerta);
			tituloview.setText(titulo);
			
			TextView textoview = (TextView)alert.findViewById(R.id.textoAlerta);
			textoview.setText(texto);
			
			LinearLayout botonAceptar = (LinearLayout)alert.findViewById(R.id.botonAceptarAlerta);
			
			botonAceptar.setOnClickListener(new View.OnClickListener(){
        		
	            public void onClick(View v) {
	            	alert.setVisibility(View.GONE);
	            	handler.onClose();
            	}
        	});
			
			// Setting a null click listener still makes the overlay clickable, so taps on it do
			// not reach the views beneath.
			alert.setOnClickListener(null);
		}
	}
	
	public void mostrarLoading() {
		
		RelativeLayout loading = (RelativeLayout)findViewById(R.id.includeLoading);
		loading.setVisibility(View.VISIBLE);
		// As with the alerts, a null listener makes the overlay clickable, which blocks taps on
		// the map and panels while loading.
		loading.setOnClickListener(null);
		
		ImageView spinnerLoading = (ImageView)loading.findViewById(R.id.spinnerLoading);
		spinnerLoading.setVisibility(View.VISIBLE);
        AnimationDrawable frameAnimation = (AnimationDrawable)spinnerLoading.getBackground();
        frameAnimation.start();
		
	}

	public void ocultarLoading() {
		
		RelativeLayout loading = (RelativeLayout)findViewById(R.id.includeLoading);
		loading.setVisibility(View.GONE);

	}
	
	/**
	 * Two-button alert on one shared view; each call replaces the texts and both listeners. The
	 * view is hidden before the chosen handler runs, so a handler that opens another alert leaves
	 * it visible.
	 */
	public void mostrarAlertConfirmacion(String titulo, String texto, String textoBotonCancel, String textoBotonAceptar, final AlertConfirmacionHandler handler){

		final LinearLayout alertConfirmacion = (LinearLayout)findViewById(R.id.includeAlertaConfirmacion);
		alertConfirmacion.setVisibility(View.VISIBLE);
				
		TextView tituloview = (TextView)alertConfirmacion.findViewById(R.id.tituloAlerta);
		tituloview.setText(titulo);
		
		TextView textoview = (TextView)alertConfirmacion.findViewById(R.id.textoAlerta);
		textoview.setText(texto);
		
		// BOTON ACEPTAR
		TextView textoBotonAceptarView = (TextView)alertConfirmacion.findViewById(R.id.textoBotonAceptarConfirmacion);
		textoBotonAceptarView.setText(textoBotonAceptar);
		LinearLayout botonAceptar = (LinearLayout)alertConfirmacion.findViewById(R.id.botonAceptarConfirmacion);
		botonAceptar.setOnClickListener(new View.OnClickListener(){
    		
            public void onClick(View v) {
            	alertConfirmacion.setVisibility(View.GONE);
            	handler.onAccept();
        	}
    	});
		
		// BOTON CANCELAR
		TextView textoBotonCancelView = (TextView)alertConfirmacion.findViewById(R.id.textoBotonCancelarConfirmacion);
		textoBotonCancelView.setText(textoBotonCancel);
		LinearLayout botonCancelar = (LinearLayout)alertConfirmacion.findViewById(R.id.botonCancelarConfirmacion);
		botonCancelar.setOnClickListener(new View.OnClickListener(){
    		
            public void onClick(View v) {
            	alertConfirmacion.setVisibility(View.GONE);
            	handler.onCancel();
        	}
    	});
		
		alertConfirmacion.setOnClickListener(null);
	
	}
	
	/**
	 * Logs out: deletes the push token, calls logout, and on either outcome clears the stored user
	 * and pass, stops location updates and closes the activity. With the stored credentials
	 * emptied, a later automatic re-login in obtenerDatosTaxista would send empty strings.
	 */
	public void cerrarSesion() {
		
		Log.d("map", "Logout");
		
		TaxibleAPIClient.deleteTokenPush(regid);
		
		TaxibleAPIClient.logout(new TaxibleResponseHandler() {
				
				public void onSuccess() {

					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			    	SharedPreferences.Editor editor = settings.edit();
			    	editor.putString("user", "");
			        editor.putString("pass", "");
			        editor.commit();
			          
			        _locationManager.removeLocationUpdates();
					finish();
					
				}
				
				public void onError(String errorString) {
					
					Log.d("Map", "Logout error " + errorString);
					
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			    	SharedPreferences.Editor editor = settings.edit();
			    	editor.putString("user", "");
			        editor.putString("pass", "");
			        editor.commit();
			          
			        _locationManager.removeLocationUpdates();
					finish();
				}
				
			
		});
	}

    /**
     * Handles the camera, gallery and country picker results. Both photo paths crop the image to a
     * centred square and upload it as PNG; only the gallery path also scales it to 200 × 200.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
            
    		// A camera capture returns a bitmap in the "data" extra of the result.
    		Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
    		
    		if (thumbnail.getWidth()>=thumbnail.getHeight()){
        		// Centred square crop: a 160 × 120 image gives x = 80 - 60 = 20 and keeps the 120
        		// × 120 block from x 20 to 140.
        		int x = thumbnail.getWidth()/2 - thumbnail.getHeight()/2;
        		thumbnail = Bitmap.createBitmap(thumbnail, x, 0, thumbnail.getHeight(), thumbnail.getHeight());
        	}
        	else {
        		int y = thumbnail.getHeight()/2 - thumbnail.getWidth()/2;
        		thumbnail = Bitmap.createBitmap(thumbnail, 0, y, thumbnail.getWidth(), thumbnail.getWidth());	
        	}
    		
    		RoundedImageView fotoTaxista = (RoundedImageView)_editarPerfil.findViewById(R.id.fotoTaxista);
    		fotoTaxista.setImageBitmap(thumbnail);
    		
    		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
           
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
    		// PNG is lossless, so the quality argument 0 is ignored.
    		thumbnail.compress(Bitmap.CompressFormat.PNG, 0 , bos);
    		byte[] bitmapdata = bos.toByteArray();
    		ByteArrayInputStream stream = new ByteArrayInputStream(bitmapdata);

    		TaxibleAPIClient.uploadProfilePhoto(stream, _taxista.getIdentificador(), _taxista.getFoto(), new TaxibleResponseHandler(){

				@Override
				public void onSuccess() {
					// On success the form is refreshed from the profile already held.
					actualizarPerfilTaxista();
				}

				@Override
				public void onError(String errorString) {

		        	mostrarAlert(getResources().getString(R.string.error), errorString, new AlertHandler(){
		    			public void onClose() {
		    		    }	
		    		});
				}
			});
        }
    	else if (requestCode == ALBUM_REQUEST && resultCode == RESULT_OK) {

            try {

                if (data != null) {
                    if (data.getData() != null) {
                        
                    	// The picked content URI is read through its provider; a missing item or
                    	// read failure goes to the catch blocks below.
                    	InputStream stream = this.getContentResolver().openInputStream(data.getData());
                        Bitmap bitmap = BitmapFactory.decodeStream(stream);
                        if (bitmap == null) {
                            // Not an image: reported below like a file that cannot be read.
                            stream.close();
                            throw new IOException("not an image");
                        }
                        int dstWidth = 200;
                        int dstHeight = 200;
                        
                        if (bitmap.getWidth()>=bitmap.getHeight()){
                    		int x = bitmap.getWidth()/2 - bitmap.getHeight()/2;
                    		bitmap = Bitmap.createBitmap(bitmap, x, 0, bitmap.getHeight(), bitmap.getHeight());
                    	}
                    	else {
                    		int y = bitmap.getHeight()/2 - bitmap.getWidth()/2;
                    		bitmap = Bitmap.createBitmap(bitmap, 0, y, bitmap.getWidth(), bitmap.getWidth());	
                    	}
                        
                        // Scaled without filtering to 200 × 200: a 900 × 1200 photo is first
                        // cropped to 900 × 900 from y = 600 - 450 = 150, then shrunk.
                        bitmap = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, false);

                        RoundedImageView fotoTaxista = (RoundedImageView)_editarPerfil.findViewById(R.id.fotoTaxista);
                		fotoTaxista.setImageBitmap(bitmap);
                		stream.close();

                		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                        StrictMode.setThreadPolicy(policy);
                       
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                		bitmap.compress(Bitmap.CompressFormat.PNG, 0 , bos);
                		byte[] bitmapdata = bos.toByteArray();
                		ByteArrayInputStream st = new ByteArrayInputStream(bitmapdata);
                		
                		TaxibleAPIClient.uploadProfilePhoto(st, _taxista.getIdentificador(), _taxista.getFoto(), new TaxibleResponseHandler(){

                			public void onSuccess() {	
                			}
                			
                			public void onError(String errorString) {

                	        	mostrarAlert(getResources().getString(R.string.error), errorString, new AlertHandler(){
                	    			public void onClose() {
                	    		    }	
                	    		});
                			}
                		});
                		
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                mostrarAlert(getResources().getString(R.string.error), "upload_photo_failed", new AlertHandler(){ public void onClose() {} });
            } catch (IOException e) {
				e.printStackTrace();
				mostrarAlert(getResources().getString(R.string.error), "upload_photo_failed", new AlertHandler(){ public void onClose() {} });
			}

        }
    	else if (requestCode == 700 && resultCode == RESULT_OK) {
    		// elegido holds the chosen ISO code; the flag drawable is named by it in lowercase, so
    		// ES loads drawable es.
    		String codigo = data.getStringExtra("elegido");
    		_prefijoSeleccionado = Iso2Phone.getPhone(codigo);
    		System.out.println("Prefijo: "+_prefijoSeleccionado);
    		ImageView iconoBandera = (ImageView) findViewById(R.id.bandera);
    		Resources res = getResources();
    		String mDrawableName = codigo.toLowerCase();
    		int resID = res.getIdentifier(mDrawableName , "drawable", getPackageName());
    		Drawable drawable = res.getDrawable(resID );
    		iconoBandera.setImageDrawable(drawable);
    	}
    }
    
    //===========================================================
	// PUSH
    //===========================================================
    
	private boolean checkPlayServices() {
	    // Returns true only when Play Services is available. Recoverable problems show the error
	    // dialog with PLAY_SERVICES_RESOLUTION_REQUEST. Otherwise the activity is finished.
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, this,PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        } else {
	            Log.i("mapa", "This device is not supported.");
	            finish();
	        }
	        return false;
	    }
	    return true;
	}
    
    /**
     * gcm.register blocks, so it runs on AsyncTask's worker thread; the result is logged and the
     * token sent from onPostExecute on the UI thread.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {

    		@Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(MapaDriverActivity.this);
                    }
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID = " + regid;
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();

                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.d("Push", msg);
                // The token is sent only when registration gave one. After an IOException, regid
                // is still null and nothing is sent.
                if (regid != null) TaxibleAPIClient.addTokenPush(regid);
            }
        	}.execute(null, null, null);
    }
    
	@Override
	public void onBackPressed() {
		// In a sub-screen, Back acts as the menu button's back path. Otherwise the home screen is
		// brought up and this activity keeps running, not finished.
		if (_volverAlMenu) {
			_botonMenu.performClick();
		}
		else {
			// Send the app to the background by going to the home screen
			Intent backtoHome = new Intent(Intent.ACTION_MAIN);
			backtoHome.addCategory(Intent.CATEGORY_HOME);
			backtoHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(backtoHome);
		}
	}
	
	@Override
	protected void onPause() {
		// Keep receiving location updates while the driver is available
		if (!_disponible) {
			_locationManager.removeLocationUpdates();
		}
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		// Updates start again on every resume, including after a pause that kept them on because
		// the driver was available.
		_locationManager.setLocationUpdates();
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Cancels the next scheduled news poll and removes this activity's listener from the
		// shared network monitor.
		_noticiasHandler.removeCallbacks(_noticiasRunnable);
		NetworkConnectivity.sharedNetworkConnectivity().removeNetworkMonitorListener(_networkListener);
		super.onDestroy();
	}
	
	@Override
	public void finish() {
		super.finish();
	}
	
	//===========================================================
	// Adapter ayuda
	//===========================================================
	 
	public class AyudaAdapter extends BaseExpandableListAdapter {
	 
	    /**
	     * Help list adapter: each group is a section title from _listDataHeader, and its children
	     * are the JSON question objects in the matching array of _listDataChild.
	     */
	    private Context _context;
	    private List<String> _listDataHeader; 
	    private HashMap<String, JSONArray> _listDataChild;
	 
	    public AyudaAdapter(Context context, List<String> listDataHeader, HashMap<String, JSONArray> listChildData) {
	        this._context = context;
	        this._listDataHeader = listDataHeader;
	        this._listDataChild = listChildData;
	    }
	 
		public Object getChild(int groupPosition, int childPosititon) {
			
			JSONObject jsonObject = null; 
			
			try {
				// A child index past the array's end raises JSONException, which is logged and
				// gives null.
				jsonObject = this._listDataChild.get(this._listDataHeader.get(groupPosition)).getJSONObject(childPosititon);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return jsonObject;

		}
	 
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}
	 
	    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
	 
	    	final JSONObject childText = (JSONObject) getChild(groupPosition, childPosition);
	 
	    	// Rows are reused through convertView and only their texts are reset.
	    	if (convertView == null) {
	            LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            convertView = infalInflater.inflate(R.layout.item_ayuda, parent, false);
	        }
	        
	        TextView titulo = (TextView) convertView.findViewById(R.id.tituloAyuda);
	        TextView cuerpo = (TextView) convertView.findViewById(R.id.cuerpoAyuda);
	 
	        try {
				
	        	cuerpo.setText(childText.getString("answer"));
				titulo.setText(childText.getString("question"));
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
	        
	        return convertView;
	    }
	 
	    public int getChildrenCount(int groupPosition) {
	        // Number of questions in the section's array.
	        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).length();
	    }
	 
	    public Object getGroup(int groupPosition) {
	        return this._listDataHeader.get(groupPosition);
	    }
	 
	    public int getGroupCount() {
	        return this._listDataHeader.size();
	    }
	 
	    public long getGroupId(int groupPosition) {
	        return groupPosition;
	    }
	 
	    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
	        String headerTitle = (String) getGroup(groupPosition);
	        if (convertView == null) {
	            LayoutInflater infalInflater = (LayoutInflater) this._context .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            convertView = infalInflater.inflate(R.layout.item_titulo_ayuda, parent, false);
	
	        }
	 
	        TextView titulo = (TextView) convertView.findViewById(R.id.tituloAyuda);
	        titulo.setText(headerTitle.toUpperCase());

	        return convertView;
	    }
	 
	    public boolean hasStableIds() {
	        return false;
	    }
	 
	    public boolean isChildSelectable(int groupPosition, int childPosition) {
	        return true;
	    }
	 
	}
    
	//===========================================================
	// Adapter features
	//===========================================================
	 
	public class FeaturesAdapter extends BaseAdapter {
	  
	  /**
	   * Profile features list: each item is a feature JSON object with id, type, description and
	   * the selected flag added in actualizarCaracteristicasPerfil.
	   */
	  private final Context context;
	  private final List<JSONObject> values;
	  
	  public FeaturesAdapter(Context context, List<JSONObject> values) {
	    this.context = context;
	    this.values = values;
	  }
	  
	  public int getCount() {
		  return values.size();
	  }
	  
	  public Object getItem(int position) {
		return values.get(position);
	  }
	  
	  public long getItemId(int position) {
		long identificador = 0;
		
		try {
			// Numeric id of the feature; 0 when the id is missing or not a number.
			identificador = values.get(position).getLong("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	    return identificador;
	  }
	  
	  public View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
	    // A new row is inflated on every call; convertView is not reused.
	    View rowView = inflater.inflate(R.layout.item_feature, parent, false);
	    
	    JSONObject feature = values.get(position);
	    TextView textFeature = (TextView) rowView.findViewById(R.id.textFeature);
	    
		try {
			String texto = feature.getString("type");
			// The seven known types use the string resource named after the type, such as tarjeta;
			// any other type shows the server's description.
			if (!texto.equals("aeropuerto") && !texto.equals("animales") && !texto.equals("ecologico") && !texto.equals("mensajero") && !texto.equals("discapacitado") && !texto.equals("tarjeta") && !texto.equals("abonado")){
				textFeature.setText(feature.getString("description"));
			}
			else {
				textFeature.setText(getString(getResources().getIdentifier(texto,"string",getPackageName())));
			}
		    ImageView imageFeature = (ImageView) rowView.findViewById(R.id.imageFeature);
			// Selected features are shown in yellow with the on icon, others in white with the off
			// icon.
			if(feature.getBoolean("selected")){
				textFeature.setTextColor(getResources().getColor(R.color.yellow_color));
				imageFeature.setImageResource(R.drawable.feature_on);
			}
			else{
				textFeature.setTextColor(getResources().getColor(R.color.white_color));
				imageFeature.setImageResource(R.drawable.feature_off);
			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	    return rowView;
		
	  }
	}
	
  

	   //PLAY SOUND
    protected class SoundTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... params) {
			// params[0] is a raw resource id. Each run releases the previous player and replaces
			// the _mediaPlayer field with a new one.
			AssetFileDescriptor afd = MapaDriverActivity.this.getResources().openRawResourceFd(params[0]);

            try {
                if (_mediaPlayer != null) _mediaPlayer.release();
                _mediaPlayer = new MediaPlayer();
                _mediaPlayer.reset();
                _mediaPlayer.setDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(), afd.getDeclaredLength());
                _mediaPlayer.prepare();
                _mediaPlayer
                        .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                            public void onPrepared(MediaPlayer mp) {
                            	_mediaPlayer.seekTo(0);
                                _mediaPlayer.start();
                            }
                        });
                // The player holds the descriptor, offset and length once setDataSource returns,
                // so the asset descriptor is closed here.
                afd.close();
            } catch (Exception e) {

            }
            return null;
        }

    }
	
}
