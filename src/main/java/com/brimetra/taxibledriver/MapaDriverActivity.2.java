package com.brimetra.taxibledriver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brimetra.taxibledriver.alerts.AlertConfirmacionHandler;
import com.brimetra.taxibledriver.alerts.AlertHandler;
import com.brimetra.taxibledriver.api.GoogleMapsDistanceMatrixHandler;
import com.brimetra.taxibledriver.api.NetworkConnectivity;
import com.brimetra.taxibledriver.api.NetworkMonitorListener;
import com.brimetra.taxibledriver.api.TaxibleAPIClient;
import com.brimetra.taxibledriver.api.TaxibleJSONResponseHandler;
import com.brimetra.taxibledriver.api.TaxibleResponseHandler;
import com.brimetra.taxibledriver.location.MiLocationManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MapaDriverActivity extends FragmentActivity {

	/**
	 * Ride state shown in the bottom panels. ASIGNADO is the state that drives the live ETA
	 * updates on each fix.
	 */
	private enum EstadosCarrera {
		NINGUNO, PENDIENTE, ASIGNADO, ENCURSO
	};

	private LinearLayout _menu;
	private ImageView _botonMenu;
	private TextView _textViewSuperior;
	private ImageView _botonDisponible;
	private TextView _textoBotonDisponible;
	private Boolean _menuAbierto = false;
	private Boolean _disponible = false;
	private Animation _animaCerrar;
	private Animation _animaAbrir;

	private ImageView _botonGeolocalizacion;
	private Boolean _moviendoMapaAutomaticamente = false;

	private Animation _animaAparece;
	private Animation _animaDesaparece, _animaApareceR, _animaDesapareceR;
	private Animation _animaPanelAparece, _animaPanelDesaparece;
	/**
	 * True while a sub-screen is shown in place of the menu, which switches the menu button into
	 * back mode.
	 */
	private Boolean _volverAlMenu = false;
	private Boolean _activandoTaxista = false;
	/**
	 * This says which sub-screen is open: 1 is profile, 2 is rides, 3 is reservations and 4 is
	 * help. The back button reads it to know which view to hide.
	 */
	private int _mostrandoPantalla;

	private Typeface _fontBold;
	private Typeface _font;

	private MiLocationManager _locationManager;
	/**
	 * This is null until the first fix. The stop button and the camera listener both treat null as
	 * "position unknown".
	 */
	private LatLng _posicionTaxi;
	private Marker _markerTaxi;

	private GoogleMap _mapView;

	GoogleCloudMessaging gcm;

	private ImageView _botonInfo;

	private Boolean _lostConnection;

	// Paneles parte inferior apps
	private View _panelNuevaSolicitud, _panelInferior, _panelEnCurso,
			_panelImporte;

	private EstadosCarrera _mostrandoEstado = EstadosCarrera.NINGUNO;

	private int _noticiasNuevas;

	// Fin paneles parte inferior apps

	private ArrayList<JSONObject> _arrayReservas = new ArrayList<JSONObject>();

	/**
	 * Travelled distance in metres. It only grows while _midiendoDistancia is true.
	 */
	private float _distanciaRecorrida;
	private Boolean _midiendoDistancia = false;

	private View _editarPerfil;
	private View _carrerasDriver;
	private View _reservasDriver;
	private View _ayudaDriver;

	private View _seleccionarFoto;

	private String _prefijoSeleccionado;

	private CarrerasExpandableListAdapter _carrerasAdapter;
	private ReservasExpandableListAdapter _adapterReservas;

	private JSONArray _stops;
	/**
	 * Whenever _stopped is true, _currentStop holds the stop the driver is parked at.
	 */
	private Boolean _stopped = false;
	private JSONObject _currentStop;

	// Actualiza las noticias y se vuelve a programar cada 30 minutos
	Runnable _noticiasRunnable = new Runnable() {
		@Override
		public void run() {
			updateNews();
			Handler noticiasHandler = new Handler();
			// The delay is 1,800,000 ms, which is 30 minutes. Every run schedules the next one, so
			// each direct call to run() starts another independent repeating chain.
			noticiasHandler.postDelayed(_noticiasRunnable, 1800000L);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mapadriver);
		// Para que no apague la pantalla
		getWindow().addFlags(
				android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// GCM registration happens only when Play Services are available. Otherwise gcm stays
		// null.
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);
			registerInBackground();
		} else {
			Log.i("Map", "No valid Google Play Services APK found.");
		}

		_fontBold = Typeface.createFromAsset(getAssets(),
				"fonts/MuseoSans-500.ttf");
		_font = Typeface
				.createFromAsset(getAssets(), "fonts/MuseoSans-300.ttf");

		SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);

		// If the fragment or the map is missing, _mapView stays null. Map listeners are then never
		// attached, and every marker add is guarded against this.
		if (fragment != null) {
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

			_mapView.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

				@Override
				public void onCameraChange(CameraPosition position) {

					Log.d("Map", "Camera change");

					if (_posicionTaxi != null) {
						double diffLatitude = Math.abs(_posicionTaxi.latitude
								- position.target.latitude);
						double diffLongitude = Math.abs(_posicionTaxi.longitude
								- position.target.longitude);

						// The camera counts as moved away only when both latitude and longitude
						// differ from the taxi by more than 0.0001 degrees. A pan along just one
						// axis still counts as centred.
						if (diffLatitude > 0.0001f
								&& diffLongitude > 0.0001f) {
							// hemos movido la cámara
							Log.d("Map", "Camara alejada");
							if (_moviendoMapaAutomaticamente) {
								_moviendoMapaAutomaticamente = false;
								_botonGeolocalizacion
										.setImageResource(R.drawable.boton_geolocation_driver);
							}
						} else {
							// estamos cerca de _posicionTaxi
							Log.d("Map", "Camara centrada");
							// Panning back close to the taxi turns auto-follow on again and
							// recentres, so the follow state is driven by where the camera ends up
							// as well as by the button.
							if (!_moviendoMapaAutomaticamente) {
								_moviendoMapaAutomaticamente = true;
								_botonGeolocalizacion
										.setImageResource(R.drawable.boton_geolocation_driver_activado);

								moverCamaraAPosicionActual();
							}

						}
					} else {
						// With no fix yet there is nothing to follow, so auto-follow is switched
						// off.
						if (_moviendoMapaAutomaticamente) {
							_moviendoMapaAutomaticamente = false;
							_botonGeolocalizacion
									.setImageResource(R.drawable.boton_geolocation_driver);
						}
					}
				}

			});

			_mapView.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

				@Override
				public void onMapClick(LatLng point) {
					// A map tap closes the menu if it is open and brings back the reservations
					// badge.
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
		_locationManager
				.setOnLocationChangeListener(new MiLocationManager.OnLocationChangeListener() {

					@Override
					public void onChange(Location location) {

						// On the first fix the marker is placed and the camera is centred, and
						// nothing else happens. ETA refresh, distance measuring, position upload
						// and the stop check all run only from the second fix on.
						if (_posicionTaxi == null) {
							_posicionTaxi = new LatLng(location.getLatitude(),
									location.getLongitude());

							// The marker is removed and re-added on every fix instead of being
							// moved. _markerTaxi always refers to the latest marker, or stays null
							// when there is no map.
							if (_markerTaxi != null)
								_markerTaxi.remove();

							MarkerOptions markerOpt = new MarkerOptions();
							markerOpt.position(_posicionTaxi);
							markerOpt.icon(BitmapDescriptorFactory
									.fromBitmap(bitmapTaxi));
							// The anchor puts the point 27% in from the icon's left edge and on
							// its bottom edge onto the taxi's position.
							markerOpt.anchor(0.27f, 1.0f);
							if (_mapView != null)
								_markerTaxi = _mapView.addMarker(markerOpt);

							botonGeolocalizacionPulsado();

						} else {
							// The previous position has to be captured before _posicionTaxi is
							// overwritten, because the travelled-distance step further down
							// measures from it.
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

							// Later fixes move the camera only while auto-follow is on, so a
							// driver who has panned away is not pulled back.
							if (_moviendoMapaAutomaticamente)
								botonGeolocalizacionPulsado();

							// The ETA and distance to the passenger are refreshed on every fix,
							// but only while a ride is assigned.
							if (_mostrandoEstado == EstadosCarrera.ASIGNADO) {
								final TextView distanciaPasajero = (TextView) _panelInferior
										.findViewById(R.id.textoDistancia);
								final TextView textoTiempo = (TextView) _panelInferior
										.findViewById(R.id.textoTiempo);
								obtenerDistanceMatrix(new GoogleMapsDistanceMatrixHandler() {

									@Override
									public void onSuccess(int distancia,
											int tiempo) {
										// tiempo is in seconds. For example, 125 shows as "02:05".
										// Minutes are not capped, so 6000 s shows as "100:00".
										int minutos = tiempo / 60;
										int segundos = (tiempo % 60);
										textoTiempo.setText(String.format(
												"%02d:%02d", minutos, segundos));
										// distancia is in metres. For example, 2500 becomes "
										// 2.50 km.", padded to six characters.
										distanciaPasajero
												.setText(String.format(
														"%6.2f",
														((float) distancia) / 1000f)
														+ " km.");
									}
								});
							}

							if (_midiendoDistancia) {
								// Each fix adds the straight-line distance in metres from the
								// previous fix to this one. It only runs from the second fix on,
								// so the first fix after start adds nothing.
								Location coordTaxi = new Location("");
								coordTaxi.setLatitude(posicionAnterior.latitude);
								coordTaxi.setLongitude(posicionAnterior.longitude);

								float incremento = coordTaxi.distanceTo(location);

								_distanciaRecorrida += incremento;

								TextView textoDistanciaEnCurso = (TextView) findViewById(R.id.textoDistanciaEnCurso);
								// _distanciaRecorrida is in metres, so 1234.5 shows as "  1.23".
								textoDistanciaEnCurso.setText(String.format(
										"%6.2f", _distanciaRecorrida / 1000f));
							}

							// Positions are uploaded only while the driver is available.
							if (_disponible) {
								TaxibleAPIClient.enviarPosicionTaxista(
										_posicionTaxi.latitude,
										_posicionTaxi.longitude);
							}

							// While parked at a stop, moving more than 100 m from it removes the
							// stop on the server, clears the local stop state and tells the
							// driver. _currentStop is read without a null check, which relies on
							// _stopped and _currentStop always being set and cleared together.
							if (_stopped) {
								Location taxiCoords = new Location("");
								taxiCoords.setLatitude(_posicionTaxi.latitude);
								taxiCoords.setLongitude(_posicionTaxi.longitude);

								Location stopCoords = new Location("");
								try {
									stopCoords.setLatitude(_currentStop.getDouble("lat"));
									stopCoords.setLongitude(_currentStop.getDouble("lon"));

									float incremento = taxiCoords.distanceTo(stopCoords);

									// Distances from Location.distanceTo are in metres, so 100
									// means 100 m. The same limit applies when choosing a stop in
									// the stop button handler.
									if (incremento > 100) {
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

		// Updates start only after the listener is set, so the first fix reaches it.
		_locationManager.setLocationUpdates();

		_menu = (LinearLayout) findViewById(R.id.linearMenuDriver);
		_menu.setVisibility(View.GONE);

		TextView textoBotonMenu1 = (TextView) findViewById(R.id.textoBotonMenu1);
		textoBotonMenu1.setTypeface(_font);
		TextView textoBotonMenu2 = (TextView) findViewById(R.id.textoBotonMenu2);
		textoBotonMenu2.setTypeface(_font);
		TextView textoBotonMenu3 = (TextView) findViewById(R.id.textoBotonMenu3);
		textoBotonMenu3.setTypeface(_font);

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
				// When _volverAlMenu is true, a sub-screen is showing and this press returns to
				// the menu. _menuAbierto is left as it is, because sub-screens are only opened
				// from the open menu.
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
					// This only toggles when no sub-screen is showing. The reservations badge is
					// visible exactly when the menu is closed.
					_menuAbierto = !_menuAbierto;
				}
			}
		});

		_textViewSuperior = (TextView) findViewById(R.id.textViewSuperior);
		_textViewSuperior.setTypeface(_fontBold);
		_textViewSuperior.setText(getResources().getString(
				R.string.not_available));

		_disponible = false;

		_botonDisponible = (ImageView) findViewById(R.id.imagenBotonLibreOcupado);
		_textoBotonDisponible = (TextView) findViewById(R.id.textoBotonLibreOcupado);
		_textoBotonDisponible.setTypeface(_fontBold);

		obtenerDatosTaxista(true);


		// The availability button starts unclickable, with its text cleared and the spinner
		// running. Taps are ignored until something makes it clickable again.
		_botonDisponible.setClickable(false);
		_textoBotonDisponible.setText("");
		ImageView spinnerDisponible = (ImageView) findViewById(R.id.spinnerDisponible);
		spinnerDisponible.setVisibility(View.VISIBLE);
		// The spinner's background must be a frame animation drawable, otherwise this cast throws.
		AnimationDrawable frameAnimationSpinnerDisponible = ((AnimationDrawable) spinnerDisponible.getBackground());
		frameAnimationSpinnerDisponible.start();


		_botonDisponible.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("MapaDriver", "Boton disponible pulsado");

				// Cambiamos el estado del taxista
				if (_disponible) {
					// Going unavailable blocks further taps while the request is made. Going
					// available does not disable the button.
					_botonDisponible.setClickable(false);
					_textoBotonDisponible.setText("");

					ImageView spinnerDisponible = (ImageView) findViewById(R.id.spinnerDisponible);
					spinnerDisponible.setVisibility(View.VISIBLE);

					desactivarTaxista();
				} else {
					_textoBotonDisponible.setText("");

					ImageView spinnerDisponible = (ImageView) findViewById(R.id.spinnerDisponible);
					spinnerDisponible.setVisibility(View.VISIBLE);

					// This flag is what makes a reconnect retry activation.
					_activandoTaxista = true;

					activarTaxista();
				}
			}

		});

		_botonGeolocalizacion = (ImageView) findViewById(R.id.imagenBotonGeo);
		_botonGeolocalizacion.setImageResource(R.drawable.boton_geolocation_driver_activado);

		_botonGeolocalizacion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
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
				// The chooser overlay's listeners are attached again every time the photo is
				// tapped. Each option closes the overlay before acting.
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

						Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
						// The request code comes back with the result and tells a camera capture
						// apart from a gallery pick.
						startActivityForResult(cameraIntent, 1888);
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
						// The gallery pick uses a different request code from the camera capture,
						// so the two results can be told apart.
						startActivityForResult(intent, 1999);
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

				// Tapping the overlay's backdrop closes it, the same as cancel.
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
		bandera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MapaDriverActivity.this, PrefijosActivity.class);
				// This request code comes back with the prefix picker's result.
				// _prefijoSeleccionado is the prefix that gets sent when the profile is saved.
				startActivityForResult(intent, 700);
				overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);
			}
		});

		LinearLayout botonPerfilGuardar = (LinearLayout) _editarPerfil.findViewById(R.id.botonPerfilGuardar);

		botonPerfilGuardar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboardPerfil();

				// Every field is checked without stopping at the first empty one, so all empty
				// fields get their error icon in one pass. Each field's neutral icon is hidden and
				// either the ok or the error icon is shown.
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

				// The password is not validated. It is sent as typed, which may be empty.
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
					// The email format is checked only once every required field is non-empty.
					if (isEmailValid(textoPerfilEmail.getText().toString())) {
						// The profile and the features are sent as two independent requests. Each
						// one shows its own "saved" alert and reloads the driver data on success,
						// so when both succeed the driver sees two alerts.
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
										if (error != "nothing_to_change")
											mostrarAlert(
													getResources().getString(R.string.error),
													error, new AlertHandler() {
														@Override
														public void onClose() {
														}
													});
									}
								});

						// Builds the ids of the selected features joined by ", ", for example "3,
						// 7". Items whose JSON fails to parse are left out.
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
								if (error != "nothing_to_change")
									mostrarAlert(getResources().getString(R.string.error), error, new AlertHandler() {
										@Override
										public void onClose() {
										}
									});
							}
						});
					} else {
						mostrarAlert(getResources().getString(R.string.error), getResources().getString(R.string.not_valid_email),
								new AlertHandler() {
									@Override
									public void onClose() {
									}
								});

						// An invalid email overrides the ok icon set by the emptiness check above.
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

				// The rides list is refreshed every time the screen is opened.
				_carrerasAdapter.refresh();
			}
		});

		TextView textoTituloCarreras = (TextView) _carrerasDriver.findViewById(R.id.textoTituloCarreras);
		textoTituloCarreras.setTypeface(_font);

		// *************** RESERVAS ***************

		_reservasDriver = findViewById(R.id.includeReservas);

		ExpandableListView expandableViewReservas = (ExpandableListView) findViewById(R.id.expandableReservas);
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

				// The reservations list is rebuilt from whatever _arrayReservas holds at the
				// moment the screen opens.
				_adapterReservas.refresh(_arrayReservas);
			}
		});

		TextView textoTituloReservas = (TextView) _reservasDriver.findViewById(R.id.textoTituloReservas);
		textoTituloReservas.setTypeface(_font);

		LinearLayout numReservasMini = (LinearLayout) findViewById(R.id.NumReservasMini);
		numReservasMini.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The order matters. Opening the menu first leaves _menuAbierto true, so the back
				// button on the reservations screen returns to an open menu.
				_botonMenu.performClick();
				botonMenuReservas.performClick();
			}
		});


		// *************** AYUDA ***************

		_ayudaDriver = findViewById(R.id.includeAyuda);

		ImageView botonMenu3 = (ImageView) findViewById(R.id.botonMenu4);
		botonMenu3.setOnClickListener(new View.OnClickListener() {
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

		TextView textoTituloNoticias = (TextView) findViewById(R.id.textoTituloAyuda);
		textoTituloNoticias.setTypeface(_fontBold);

		LinearLayout botonSugerencia = (LinearLayout) findViewById(R.id.botonSugerencia);
		botonSugerencia.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"info@sugerencias.example"});
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sugerencia Taxible");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Describe tu sugerencia");
				startActivity(Intent.createChooser(emailIntent, "Send Email"));
			}
		});

		final ExpandableListView listview = (ExpandableListView) findViewById(R.id.listView);

		TaxibleAPIClient.getFaqs(new TaxibleJSONResponseHandler() {
			@Override
			public void onSuccess(JSONObject data) {

				List<String> listadoTitulos = new ArrayList<String>();
				HashMap<String, JSONArray> items = new HashMap<String, JSONArray>();

				try {
					// Section titles are kept in server order and mapped to their questions. If
					// parsing fails partway, the adapter is still built with the sections read so
					// far.
					JSONArray sections = data.getJSONObject("data").getJSONArray("sections");
					for (int i = 0; i < sections.length(); i++) {
						JSONObject section = sections.getJSONObject(i);
						listadoTitulos.add(section.getString("section"));
						// If two sections have the same title, the title is listed twice but the
						// map keeps only the later section's questions.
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
					String numNotifications = data.getString("data");

					LinearLayout notificationTickets = (LinearLayout) _ayudaDriver.findViewById(R.id.notificacionTickets);
					TextView textoNotificationTickets = (TextView) _ayudaDriver.findViewById(R.id.textoNotificationTickets);

					// The count arrives as a string in "data". A positive count shows the badge
					// with that number, and anything else hides it.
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

		// This call starts the news refresh chain. It runs once immediately and then every 30
		// minutes.
		_noticiasRunnable.run();

		// The monitor is configured and the listener is registered before monitoring starts, so
		// the first connectivity event is delivered.
		NetworkConnectivity.sharedNetworkConnectivity().configure(this);
		NetworkConnectivity.sharedNetworkConnectivity().addNetworkMonitorListener(new NetworkMonitorListener() {

			@Override
			public void connectionLost() {
				_lostConnection = true;
			}

			// After a loss has been recorded, a reconnect reloads the driver data and retries
			// activation if it was in progress.
			@Override
			public void connectionEstablished() {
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
				if (_stopped) {
					mostrarAlertConfirmacion(getString(R.string.stops_title), getString(R.string.stops_exit), getString(R.string.no), getString(R.string.yes), new AlertConfirmacionHandler() {
						@Override
						public void onCancel() {}

						@Override
						public void onAccept() {
							// Local stop state is cleared whatever happens with the removal
							// request, which has no callback here.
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
					if (_posicionTaxi == null) {
						mostrarAlert(getString(R.string.stops_title), getString(R.string.stops_error), new AlertHandler() {
							@Override
							public void onClose() {}
						});
					} else {
						// The value -1 marks that no stop has been measured yet. Any parsed stop
						// replaces it, and entries that fail to parse are skipped.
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

									// Keeps the nearest stop. When two stops are the same distance
									// away, the earlier one in _stops wins because the comparison
									// is strict.
									if (minDistance == -1 || distanceToStop < minDistance) {
										minDistance = distanceToStop;
										nearestStop = currentStop;
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							// A stop is offered only if at least one stop parsed and the nearest
							// one is under 100 m away. When minDistance is still -1, the empty
							// nearestStop is never used.
							if (minDistance != -1 && minDistance < 100) {
								// The anonymous handler below needs a final copy of the chosen
								// stop.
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
											// addStop takes no callback, so the button image and
											// _stopped/_currentStop change straight away without
											// waiting for the server. They change even if reading
											// "id" throws.
											try {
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


}
