package com.brimetra.taxibledriver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brimetra.taxibledriver.alerts.AlertHandler;
import com.brimetra.taxibledriver.api.GoogleMapsDistanceMatrixHandler;
import com.brimetra.taxibledriver.api.TaxibleAPIClient;
import com.brimetra.taxibledriver.api.TaxibleJSONResponseHandler;
import com.brimetra.taxibledriver.api.TaxibleResponseHandler;
import com.brimetra.taxibledriver.media.SoundService;
import com.brimetra.taxibledriver.model.Journey;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Driver map screen. At most one of the request, assigned and in-progress panels is shown at a
 * time, as tracked by _mostrandoEstado.
 */
public class MapaDriverActivity extends FragmentActivity {
	private JSONObject _currentStop;

	private Animation _animaPanelAparece;
	private Animation _animaPanelDesaparece;
	private GoogleMap _mapView;
	private ImageView _botonMenu;
	private ImageView _botonDisponible;
	private ImageView _botonGeolocalizacion;

	private Journey _currentJourney;
	private Boolean _menuAbierto = false;
	private Boolean _volverAlMenu = false;
	private Boolean _stopped = false;
	private Boolean _midiendoDistancia = false;

	private Marker _markerPasajero;
	private LatLng _posicionTaxi;

	private View _panelInferior;
	private View _panelEnCurso;

	private Typeface _font;
	private Typeface _fontBold;

	private enum EstadosCarrera {
		NINGUNO, PENDIENTE, ASIGNADO, ENCURSO
	}
	/**
	 * Records which bottom panel is currently shown, so that ocultarPaneles knows what to hide.
	 */
	private EstadosCarrera _mostrandoEstado = EstadosCarrera.NINGUNO;

	private View _panelNuevaSolicitud;

	/**
	 * This is the unread-news total shown in the badge. updateNews only ever adds to it.
	 */
	private int _noticiasNuevas;

	// Email Validation
	public static boolean isEmailValid(final String email) {
		boolean isValid = false;

		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
		CharSequence inputStr = email;

		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}

    public void updateNews () {
        TaxibleAPIClient.getNews(this, new TaxibleJSONResponseHandler() {

            @Override
            public void onSuccess(JSONObject responseObject) {
                try {
                    // If "nuevas" is missing or not a number, the JSONException leaves the counter
                    // and badge as they were.
                    int numNoticiasNuevas = responseObject.getInt("nuevas");
                    // The counter keeps adding up across calls. The badge shows the running total
                    // (for example 2 earlier plus 3 now shows 5), but the sound plays only when
                    // this response itself reports new items.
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

	private void obtenerDistanceMatrix(final GoogleMapsDistanceMatrixHandler matrixHandler) {
		AsyncHttpClient client = new AsyncHttpClient();
		// Both _posicionTaxi and _currentJourney must be non-null before this is called. The
		// coordinates are added to the URL using their default double text form.
		String url = "http://maps.googleapis.com/maps/api/distancematrix/json?origins="
				+ this._posicionTaxi.latitude + "," + this._posicionTaxi.longitude
				+ "&destinations=" + this._currentJourney.getLatitude() + ","
				+ this._currentJourney.getLongitude() + "&mode=car&language=es-ES&sensor=true";
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				JSONObject json;

				try {
					json = new JSONObject(response);
					JSONArray rowsFull = (JSONArray) json.getJSONArray("rows");
					JSONArray rows = (JSONArray) ((JSONObject) rowsFull.get(0)).getJSONArray("elements");
					JSONObject elements = (JSONObject) rows.get(0);

					// Only the first row's first element is read, which matches the single origin
					// and single destination in the request. In this API, distance values are in
					// metres and duration values are in seconds.
					int distancia = Integer.valueOf(elements.getJSONObject("distance").get("value").toString());
					int duracion = Integer.valueOf(elements.getJSONObject("duration").get("value").toString());
					// The handler is called only when parsing succeeds. If an element has no
					// distance or duration, or the request fails, the banner keeps its initial
					// text.
					matrixHandler.onSuccess(distancia, duracion);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * The map buttons are hidden while the new-request panel covers the screen and shown again by
	 * ocultarPaneles.
	 */
	private void hideButtons() {
		this._botonGeolocalizacion.setVisibility(View.GONE);
		this._botonDisponible.setVisibility(View.GONE);
	}

	private void showButtons() {
		this._botonGeolocalizacion.setVisibility(View.VISIBLE);
		this._botonDisponible.setVisibility(View.VISIBLE);
	}

	private void ocultarPaneles () {
		// Only the panel that matches the current state is animated out. The ENCURSO case also
		// stops distance measuring and the timer.
		if (_mostrandoEstado == EstadosCarrera.PENDIENTE) {
			LinearLayout aviso = (LinearLayout) findViewById(R.id.avisoNuevaSolicitud);
			aviso.setVisibility(View.GONE);

			this._panelNuevaSolicitud.startAnimation(this._animaPanelDesaparece);
			this._panelNuevaSolicitud.setVisibility(View.GONE);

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
		
		// These steps run in every state, including NINGUNO, so calling this with nothing shown
		// still hides loading, restores the buttons and recentres the camera.
		ocultarLoading();
		showButtons();
		moverCamaraAPosicionActual();
		_mostrandoEstado = EstadosCarrera.NINGUNO;
	}

	private void mostrarPanelPendiente() {
		Log.d("ui", "Show pending");
		// The guard keeps repeated calls during the same pending request from rebuilding the panel
		// and adding a second passenger marker. With no current journey there is nothing to show,
		// so the call does nothing.
		if (_mostrandoEstado != EstadosCarrera.PENDIENTE && _currentJourney != null) {
			Log.d("ui", "Show pending ok");

			ocultarPaneles();
			// ocultarPaneles ends by resetting _mostrandoEstado to NINGUNO, so the state has to be
			// set to PENDIENTE after that call; swapping the two lines would leave the state as
			// NINGUNO while the panel is visible.
			_mostrandoEstado = EstadosCarrera.PENDIENTE;
			
			if (_volverAlMenu) {
				_botonMenu.performClick();
				_botonMenu.performClick();
			} else if (_menuAbierto) {
				_botonMenu.performClick();
			}

            // The sound keeps running until accept, decline or ocultarPaneles stops the service.
            startService(new Intent(this, SoundService.class));

			TextView textoDireccionPasajero = (TextView) this._panelNuevaSolicitud
					.findViewById(R.id.textoDireccionPasajero);
			textoDireccionPasajero.setText(_currentJourney.getAddress().toUpperCase());
			textoDireccionPasajero.setTypeface(Typeface.createFromAsset(getAssets(),
					"fonts/MuseoSans-700.ttf"));

			TextView textoMunicipio = (TextView) this._panelNuevaSolicitud
					.findViewById(R.id.textoMunicipio);
			// For corporate journeys the enterprise name is added after the locality.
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
			// All five icons are cleared first so that icons from an earlier request never remain.
			// Only the first five features are shown; any beyond that are ignored.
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
			
			// Each slot is filled on its own. An unknown type gets the generic icon, and a
			// malformed entry leaves only its own slot blank.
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
			
			LatLng posicionPasajero = new LatLng(_currentJourney.getLatitude(),
					_currentJourney.getLongitude());
			Bitmap bitmapPasajero = BitmapFactory.decodeResource(getResources(),
						R.drawable.ic_pasajero_pidiendo);
			MarkerOptions options = new MarkerOptions();
			options.position(posicionPasajero);
			options.icon(BitmapDescriptorFactory.fromBitmap(bitmapPasajero));
			// The anchor puts the bottom-centre of the icon on the passenger's coordinate.
			options.anchor((float) 0.5, (float) 1);
			// The marker is kept so that ocultarPaneles can remove it when the panel closes.
			_markerPasajero = _mapView.addMarker(options);

			LinearLayout panelPasajero = (LinearLayout) this._panelNuevaSolicitud
					.findViewById(R.id.panelPasajero);
			LinearLayout panelOrigen = (LinearLayout) this._panelNuevaSolicitud
					.findViewById(R.id.panelOrigen);
			panelOrigen.setVisibility(View.VISIBLE);
			panelPasajero.setVisibility(View.VISIBLE);
			moverCamaraMostrarPasajero();
			hideButtons();
			// The other two panels are hidden explicitly so that only one bottom panel is visible
			// at a time.
			this._panelNuevaSolicitud.startAnimation(this._animaPanelAparece);
			this._panelNuevaSolicitud.setVisibility(View.VISIBLE);
			this._panelInferior.setVisibility(View.GONE);
			this._panelEnCurso.setVisibility(View.GONE);

			RelativeLayout botonAceptar = (RelativeLayout) this._panelNuevaSolicitud
					.findViewById(R.id.botonAceptar);
			botonAceptar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mostrarLoading();
					
					// The alert sound stops as soon as the driver answers, before the server
					// replies.
					stopService(new Intent(MapaDriverActivity.this, SoundService.class));
					
					TaxibleAPIClient.acceptJourney(_currentJourney.getId(),
							new TaxibleResponseHandler() {

								@Override
								public void onSuccess() {
									Log.d("journey", "accepted");

									// If the driver was on a stop when accepting, the stop is
									// removed on the server and the stop button goes back to its
									// idle image. This runs only after the server confirms the
									// acceptance.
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
									// On failure the loading indicator is hidden and the request
									// panel stays open, so the driver can press accept again.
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
									ocultarPaneles();
									// The journey is cleared after the panels are hidden. From
									// then on, mostrarPanelPendiente does nothing until a new
									// journey is assigned.
									_currentJourney = null;
									TaxibleAPIClient.stopListeningCurrentJourney();
								}

								@Override
								public void onError(String errorString) {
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
			// This placeholder text is replaced once the distance to the passenger is known.
			textViewNuevaSolicitud.setText("¡NUEVA SOLICITUD!");
			
			obtenerDistanceMatrix(new GoogleMapsDistanceMatrixHandler() {
				
				@Override
				public void onSuccess(int distance, int time) {
					Log.d("distance", "Meters: " + distance + ", Time: " + time);
					
					// Below 1000 the raw metre count is shown, for example 850.
					if (distance < 1000) {
						textViewNuevaSolicitud.setText(getResources().getString(R.string.new_request_at_meters1) + " " + distance + " " + getResources().getString(R.string.new_request_at_meters2));
					} else {
						// Distances of 1000 m or more are shown in kilometres with at most two
						// decimals, using the default locale's separator. For example, 2500
						// becomes 2.5 and 1000 becomes 1.
						double distanceDouble = (double) distance / 1000;
						DecimalFormat df = new DecimalFormat();
						df.setMaximumFractionDigits(2);
						
						textViewNuevaSolicitud.setText(getResources().getString(R.string.new_request_at_km1) + " " + df.format(distanceDouble) + " " + getResources().getString(R.string.new_request_at_km2));
					}
				}
				
			});


		}
	}
}
