package com.brimetra.taxibledriver;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.brimetra.taxibledriver.alerts.AlertConfirmacionHandler;
import com.brimetra.taxibledriver.alerts.AlertHandler;
import com.brimetra.taxibledriver.api.TaxibleAPIClient;
import com.brimetra.taxibledriver.api.TaxibleJSONResponseHandler;
import com.brimetra.taxibledriver.api.TaxibleJourneyListenerHandler;
import com.brimetra.taxibledriver.api.TaxibleResponseHandler;
import com.brimetra.taxibledriver.model.DatosTaxista;
import com.brimetra.taxibledriver.model.Journey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapaDriverActivity extends FragmentActivity {
	
	/**
	 * Which ride panel is on screen; the location button reads it to choose where to point the
	 * camera.
	 */
	private enum EstadosCarrera {
	    NINGUNO, PENDIENTE, ASIGNADO, ENCURSO;
	}
	
	private DatosTaxista _taxista;
	
	private EstadosCarrera _mostrandoEstado = EstadosCarrera.NINGUNO;
	
	private Journey _currentJourney = null;
	
	private ImageView _botonGeolocalizacion;
	private GoogleMap _mapView;
	private Marker _markerPasajero;
	private LinearLayout _menu;
	private LatLng _posicionTaxi;
	private Boolean _moviendoMapaAutomaticamente = false;
	private MapaDriverActivity t = this;
	
	private ArrayList<JSONObject> _arrayReservas = new ArrayList<JSONObject>();
	private ReservasExpandableListAdapter _adapterReservas;
	/**
	 * Ids of reservations whose alert has already been raised. Nothing here clears it, so each id
	 * alerts at most once while this activity lives.
	 */
	private ArrayList<String> _reservasYaMostradas = new ArrayList<String>();
	/**
	 * True while the reservation alert is visible, so only one reservation alert is shown at a
	 * time.
	 */
	private Boolean _mostrandoAlertReserva = false;
	
	/**
	 * Refreshes the reservation list and the pending and accepted counters, and raises the alert
	 * for at most one newly seen "reserved" reservation per call.
	 */
	public void actualizarReservas () throws JSONException{
		int numPendientes = 0, numAceptadas = 0;
		_adapterReservas.refresh(_arrayReservas);
		
		Log.d("Reservas", "Array: " + _arrayReservas.toString());
		
		int i = 0;
		while (i < _arrayReservas.size()) {
			JSONObject reserva = _arrayReservas.get(i);
			String estado = reserva.getString("status");
			// Any status other than "reserved" counts as accepted.
			if (estado.equals("reserved")) numPendientes += 1;
			else numAceptadas += 1;
			// While an alert is up, new reservations are still counted but get no alert. They stay
			// eligible for a later call, because their id is only recorded once an alert is shown.
			if(_mostrandoAlertReserva==false) {
				if(   reserva.getString("status").equals("reserved")  ){
					String identificador = reserva.getString("id");
					Log.d("reservas", "¿Ya se ha mostrado la reserva con id "+reserva.getString("id")+" (estado "+reserva.getString("status")+")?");
					Log.d("reservas", "Reservas ya mostradas: "+_reservasYaMostradas.toString());
					if(_reservasYaMostradas.contains(identificador) == false) {
						//AQUI MOSTRAR EL ALERT DE LA RESERVA
						_mostrandoAlertReserva = true;
						// The id is recorded when the alert opens, so closing it by button or
						// timeout never brings it back.
						_reservasYaMostradas.add(identificador);
						//reproducir sonido
						MediaPlayer mMediaPlayer = new MediaPlayer();
						mMediaPlayer = MediaPlayer.create(t, R.raw.sonido_reserva);
						mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						mMediaPlayer.setLooping(false);
						mMediaPlayer.start();
						
						final View alertReserva = findViewById(R.id.includeAlertaReserva);
						alertReserva.setVisibility(View.VISIBLE);
						TextView titulo=(TextView)(alertReserva.findViewById(R.id.textViewTitulo));
						titulo.setText(getResources().getString(R.string.reservation_request));
						
						TextView texto = (TextView)(alertReserva.findViewById(R.id.textViewDescripcion));
				        String fecha_recogida = reserva.getString("date_depart");
				        try {
							// Turns "yyyy-MM-dd HH:mm:ss" into "HH:mmH - WEEKDAY, d de MONTH de
							// yyyy". Day and month names follow the device's default locale. If
							// parsing fails, the raw string is shown unchanged.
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
				        // Hides the alert and frees the slot after 30000 ms if the driver does not
				        // answer.
				        handler.postDelayed(run, 30000);

						
				        LinearLayout botonOk = (LinearLayout)alertReserva.findViewById(R.id.botonAceptarReserva);
						botonOk.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Drops the pending timeout so it cannot fire after the alert has
								// been answered.
								handler.removeCallbacks(run); 
								alertReserva.setVisibility(View.GONE);
								_mostrandoAlertReserva=false;
								
								try {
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
								alertReserva.setVisibility(View.GONE);
								_mostrandoAlertReserva=false;
								
							}
						});
					}
				}
			}
			
			i++;
		}
		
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
  	 * Follows one reservation's live data and keeps its entry in _arrayReservas in step with it.
  	 * It stops listening once the entry leaves the list.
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
  				// Each snapshot is scanned whole. The last "status" seen wins, and my invitation
  				// is the key "l" followed by my licence.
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
  							if (key2.equals("l" + _taxista.getLicencia())) {
  								invitationStatus = (String)(invitations.get(key2));
  								break;
  							}
  						}
  					} else if (key.equals("initiate")) {
  						// Show alert notification
  						TaxibleAPIClient.removeInitiateForJourney(journeyId);
  						// Start prompt for a reservation that is about to begin. On accept, the
  						// reservation is started on the server.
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
  				// Branch order matters. A cancellation is handled before my invitation status, and
  				// "onway" before the plain journey status.
  				if (status.equals("canceled")) {
  					for (int i = 0; i < _arrayReservas.size(); ++i) {
  						JSONObject reserva = _arrayReservas.get(i);
  						try {
  							if (reserva.getString("id").equals(journeyId)) {
  								// The driver is only told about a cancellation if they had
  								// accepted that reservation.
  								if (reserva.getString("status").equals("accepted")) {
  									mostrarAlert(getResources().getString(R.string.info), getResources().getString(R.string.reservation_with_date_canceled1) + " " + reserva.getString("date_depart") + " " + getResources().getString(R.string.reservation_with_date_canceled2), new AlertHandler() {
										
										@Override
										public void onClose() {
											
										}
									});
  								}
  								// Removing while iterating is safe here only because the loop
  								// returns straight after.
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
  					// My invitation went "onway": the reservation leaves the list and becomes the
  					// current journey.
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
  								reserva.put("status", "reserved");
  								actualizarReservas();
  								return;
  							}
  						} catch (JSONException e) {
  							e.printStackTrace();
  						}
  					}
  				} else if (status.equals("accepted")) {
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
  								// Another driver took it. The alert is hidden as well, in case it
  								// was showing this reservation.
  								if (reserva.getString("id").equals(journeyId)) {
  									_arrayReservas.remove(i);
  									TaxibleAPIClient.stopListeningReservationWithId(journeyId);
  									findViewById(R.id.includeAlertaReserva).setVisibility(View.GONE);
  	  								_mostrandoAlertReserva = false;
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
	 * Sorts pending journeys into reservations and the current journey.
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
						// Once a current journey is found, every later entry is treated as a
						// reservation whatever its status. For statuses [reserved, assigned,
						// pending], the first is a reservation, the second the current journey,
						// and the third a reservation.
						if (currentJourneyFound || status.equals("reserved") || status.equals("accepted")) {
							// Reservation
							// Check if already added
							Boolean found = false;
							// Matched by id, so repeated calls neither add nor listen twice.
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
	 * Follows the current journey's live data and decides whether to show it, end it, or hand it
	 * to another driver.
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
				// Snapshots that do not change the known status are ignored. With no current
				// journey, every snapshot is processed.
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
	 * Loads the journey and chooses the panel: pending, assigned or onway, or picked. Any other
	 * status clears the current journey and hides the panels.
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
		// PENDIENTE frames the passenger, ASIGNADO frames both markers, and anything else follows
		// the taxi.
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
		// The flag is set even when the map or the taxi position is missing.
		this._moviendoMapaAutomaticamente=true;
		
		if (_botonGeolocalizacion != null) _botonGeolocalizacion.setImageResource(R.drawable.boton_geolocation_driver_activado);
		
		if(this._mapView != null){
			if(this._mapView.getCameraPosition()!=null && this._posicionTaxi!=null){
				float zoom=this._mapView.getCameraPosition().zoom;
				
				// Zoom never drops below 16. For example, 12 becomes 16 and 18 stays 18.
				if(zoom<16) zoom=16;
				CameraPosition camUpd1 = new CameraPosition.Builder().target(this._posicionTaxi).zoom(zoom).build();
				CameraUpdate camUpd3 =  CameraUpdateFactory.newCameraPosition(camUpd1);
				
				this._mapView.animateCamera(camUpd3);
			} else { //por si acaso, no deberia darse
				// With no taxi position the camera does not move.
				if(this._posicionTaxi!=null){
					CameraPosition camUpd1 = new CameraPosition.Builder().target(this._posicionTaxi).zoom(16).build();
					CameraUpdate camUpd3 =  CameraUpdateFactory.newCameraPosition(camUpd1);
					this._mapView.animateCamera(camUpd3);
				}
			}
		}
	}     

	//Mueve la camara a la posicion del pasajero.
	//Situar la camara al mismo nivel de zoom con el que esta, salvo que este muy lejano que entonces se usa el 16
	public void moverCamaraMostrarPasajero(){
		if(this._mapView != null){
			// Expects _markerPasajero to be set; only its position and the camera position are
			// checked.
			if(this._mapView.getCameraPosition()!=null && this._markerPasajero.getPosition() !=null){
				float zoom=this._mapView.getCameraPosition().zoom;

				if(zoom<16) zoom=16;
				CameraPosition camUpd1 = new CameraPosition.Builder().target(this._markerPasajero.getPosition()).zoom(zoom).build();
				CameraUpdate camUpd3 =  CameraUpdateFactory.newCameraPosition(camUpd1);

				this._mapView.animateCamera(camUpd3);
			} else { //por si acaso, no deberia darse
				if(this._markerPasajero.getPosition() !=null){
					CameraPosition camUpd1 = new CameraPosition.Builder().target(this._markerPasajero.getPosition()).zoom(16).build();
					CameraUpdate camUpd3 =  CameraUpdateFactory.newCameraPosition(camUpd1);
					this._mapView.animateCamera(camUpd3);
				}
			}
		}
	}     
}
