package com.brimetra.taxibledriver;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brimetra.taxibledriver.alerts.AlertConfirmacionHandler;
import com.brimetra.taxibledriver.alerts.AlertHandler;
import com.brimetra.taxibledriver.api.GoogleMapsDistanceMatrixHandler;
import com.brimetra.taxibledriver.api.TaxibleAPIClient;
import com.brimetra.taxibledriver.api.TaxibleResponseHandler;
import com.brimetra.taxibledriver.model.Journey;
import java.util.concurrent.TimeUnit;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that shows the driver's current journey on the map. _mostrandoEstado records which
 * panel is showing, and each panel method returns early when its state is already set, so repeat
 * calls add no extra markers or listeners.
 */
public class MapaDriverActivity extends FragmentActivity{
	private enum EstadosCarrera { NINGUNO, PENDIENTE, ASIGNADO, ENCURSO }	
	private Journey _currentJourney;
	private GoogleMap _mapView;	
	private Marker _markerPasajero;
	private View _panelInferior;
	private View _panelEnCurso;
	
	private Animation _animaPanelAparece;
	private Typeface _font;
	private Typeface _fontBold;
	private ImageView _botonGeolocalizacion;
	private ImageView _botonMenu;
		
	private float _distanciaRecorrida;
	private int _tiempo;
	
	private Boolean _menuAbierto = false;
	private Boolean _volverAlMenu = false;
	private Boolean _midiendoDistancia = false;
	
	// Estados de la carrera en el mapa
		
	private EstadosCarrera _mostrandoEstado = EstadosCarrera.NINGUNO;
	
	//*****************************************************/
	// CARRERA: ASIGNADO
	
	void mostrarPanelAsignado() {
		System.out.println("Mostrar panel asignado");
		
		// Evitar repetir
		if (_mostrandoEstado == EstadosCarrera.ASIGNADO) return;
		
		// something went wrong
		if (_currentJourney == null) return;
		
		// State is set only after the null check, so a call with no journey leaves the state
		// unchanged and a later call can still show the panel.
		ocultarPaneles();
		_mostrandoEstado = EstadosCarrera.ASIGNADO;
		
		// When _volverAlMenu is set the menu button is clicked twice, and the close-only branch
		// below is skipped even if _menuAbierto is true.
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
		// Anchors the icon's bottom-centre on the passenger's position.
		options.anchor(0.5f, 1f);
		// The marker is kept so mostrarPanelEnCurso can remove it. A new marker is added on every
		// entry into ASIGNADO.
		_markerPasajero = _mapView.addMarker(options);
		
		moverCamaraMostrarDosMarkers();
	
		_panelInferior.startAnimation(_animaPanelAparece);
		_panelInferior.setVisibility(View.VISIBLE);
		//Dirección
		TextView textoDireccionPasajero = (TextView) _panelInferior.findViewById(R.id.textoDireccionPasajero);
		// getAddress, getLocality and getPassengerName must be non-null here, because toUpperCase
		// is called on each.
		textoDireccionPasajero.setText(_currentJourney.getAddress().toUpperCase());
		textoDireccionPasajero.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-700.ttf"));	
		//Localidad y empresa si corresponde
		TextView textoLocalidadPasajero = (TextView) _panelInferior.findViewById(R.id.textoLocalidadPasajero);
		if (_currentJourney.getCorporate()) {		
			// The enterprise name is appended only for corporate journeys.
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
		// The distance and time are cleared so the previous journey's values are not shown while
		// the distance matrix request is pending.
		distanciaPasajero.setText("");
		final TextView textoTiempo = (TextView) _panelInferior.findViewById(R.id.textoTiempo);
		textoTiempo.setTypeface(_font);
		textoTiempo.setText("");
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
		// Resource 0 clears the image, so slots past the feature count stay empty instead of
		// keeping a previous journey's icons.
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
		// Slot i shows feature i, and only the first five features get a slot. A type not listed
		// falls back to the generic icon. A JSONException, such as a missing "type", leaves that
		// slot empty and the later slots are still filled.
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
		
		// The observations row is shown only for non-null, non-empty indications. Otherwise it is
		// collapsed and its text cleared.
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
				// ACTION_CALL places the call without a dialer step and needs the CALL_PHONE
				// permission. The phone number is read from _currentJourney when the button is
				// clicked, not when the panel is built.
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
		ImageView botonGeo = (ImageView) _panelInferior.findViewById(R.id.botonGeoPanelInferior);
		botonGeo.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View arg0) {
					botonGeolocalizacionPulsado();
			}				
		});
		
		
		TextView textoAvisoLlegada = (TextView) findViewById(R.id.textoAvisoLlegada);
		textoAvisoLlegada.setTypeface(_fontBold);
		
		//Botones cancelar y recogido
		LinearLayout botones1 = (LinearLayout) _panelInferior.findViewById(R.id.botonesRechazarAceptar);
		// In this state the reject/accept pair is hidden and the cancel/picked pair is shown in
		// its place.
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
								
								// On success this handler only logs. Nothing here hides the
								// loading indicator or changes the panel.
								mostrarLoading();
								
								TaxibleAPIClient.cancelJourney(_currentJourney.getId(), new TaxibleResponseHandler() {									
									@Override
									public void onSuccess() {
										Log.d("journey", "canceled");
									}
									
									@Override
									public void onError(String errorString) {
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
								mostrarLoading();								
								TaxibleAPIClient.pickedJourney(_currentJourney.getId(), new TaxibleResponseHandler() {									
									@Override
									public void onSuccess() {
										Log.d("journey", "picked");
								}
							
							@Override
							public void onError(String errorString) {
								// On error the loading indicator is hidden before the alert is
								// shown.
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
					// The arrival notice is sent at once, without a confirmation or a loading
					// indicator. Each tap sends another request.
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
		
		// Same order as in ASIGNADO: the other panels are hidden and the state is set only once a
		// journey exists.
		ocultarPaneles();
		_mostrandoEstado = EstadosCarrera.ENCURSO;
		
		hideButtons();
		
		// The marker is null if ASIGNADO was never shown, for example when the app opens on a
		// journey already in progress.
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
			public void onClick(View arg0) {
					botonGeolocalizacionPulsado();
			}				
		});	
		
		//Tiempo
		_tiempo = 0;
		
		// Resumes the counter from the time already spent since pickup. Example: picked at
		// 10:00:00 and local at 10:05:30 gives 330000 ms, so the counter starts at 330 s. If
		// either date is null it starts at 0. toSeconds truncates, so 1500 ms counts as 1 s.
		if (_currentJourney.getDatePicked() != null && _currentJourney.getDateLocal() != null) {
			long diffInMs = _currentJourney.getDateLocal().getTime()-_currentJourney.getDatePicked().getTime();
			long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMs);		
			_tiempo+=diffInSec;
		}
		
		// Started after _tiempo is set, so the counter begins from the resumed value.
		startContadorTiempo();
		
		// Distancia
		_midiendoDistancia = true;
		// Unlike the time, the distance always restarts from zero on entering this state and is
		// not taken from the journey. It shows as "  0.00", a km value padded to width 6.
		_distanciaRecorrida = 0;
		TextView textoDistanciaEnCurso = (TextView) findViewById(R.id.textoDistanciaEnCurso);
		textoDistanciaEnCurso.setText(String.format("%6.2f", _distanciaRecorrida/1000f));
		textoDistanciaEnCurso.setTypeface(_fontBold);
		
	
		RelativeLayout botonFinalizar = (RelativeLayout) _panelEnCurso.findViewById(R.id.botonFinalizar);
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
	
	
}
