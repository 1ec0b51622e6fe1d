package com.brimetra.taxibledriver;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brimetra.taxibledriver.alerts.AlertHandler;
import com.brimetra.taxibledriver.api.TaxibleAPIClient;
import com.brimetra.taxibledriver.api.TaxibleJSONResponseHandler;
import com.brimetra.taxibledriver.api.TaxibleResponseHandler;
import com.brimetra.taxibledriver.model.DatosTaxista;
import com.brimetra.taxibledriver.model.Iso2Phone;
import com.brimetra.taxibledriver.model.Journey;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapaDriverActivity extends FragmentActivity {

	/**
	 * An explicit reference to the activity, for use inside anonymous handlers where this refers
	 * to the handler.
	 */
	private MapaDriverActivity t = this;

	private Animation _animaPanelAparece, _animaPanelDesaparece;

	private GoogleMap _mapView;

	private String _prefijoSeleccionado;

	private Typeface _font, _fontBold;

	private DatosTaxista _taxista;

	private View _editarPerfil;

	private View _panelImporte;

	private JSONArray _stops;

	private JSONObject _currentStop;

	private ImageView _botonGeolocalizacion;

	private Journey _currentJourney;

	private Timer _timerTiempo;

	/**
	 * True while the driver is at a stop, with _currentStop holding that stop's JSON.
	 */
	private Boolean _stopped = false;

	private Boolean _midiendoDistancia = false;

	private float _distanciaRecorrida;
	
	private int _tiempo;

	
	/**
	 * Ids of reservations already shown to the driver. mostrarAlertSoltarReserva removes an id
	 * when its reservation is released.
	 */
	private ArrayList<String> _reservasYaMostradas = new ArrayList<String>();
	
	
	/**
	 * Ends the running journey on the driver side. It stops time and distance counting and opens
	 * the amount panel with a cleared field. The driver then closes the journey through Aceptar
	 * or, for non-corporate journeys, Cancelar.
	 */
	private void solicitudFinalizada(){
		
		System.out.println("Solicitud finalizada");
		
		ocultarPaneles();
		
		stopContadorTiempo();
		
		// Distance measuring stops here, so the distance sent with the amount no longer changes
		// while the driver types it.
		_midiendoDistancia = false;
		
		EditText editTextImporte = (EditText)_panelImporte.findViewById(R.id.editTextImporte);
		editTextImporte.setTypeface(_font);
		editTextImporte.setText("");
		

		// SHOW_FORCED opens the keyboard for the amount field without the driver tapping it.
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		
		editTextImporte.requestFocus();
				
		_botonGeolocalizacion.setVisibility(View.VISIBLE);
		
		_panelImporte.startAnimation(_animaPanelAparece);
		_panelImporte.setVisibility(View.VISIBLE);
		
		
		
		RelativeLayout botonCancelar = (RelativeLayout)_panelImporte.findViewById(R.id.botonCancelar);

		
		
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
		
		// Corporate journeys hide Cancelar, so such a journey can only be closed through Aceptar.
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
				
				// Empty or unparseable text leaves the amount at 0, the same value Cancelar sends.
				// Float.valueOf only accepts a dot as decimal separator, so "12,50" also ends up
				// as 0.
				float importeInt = 0;
				try{
					importeInt = Float.valueOf(editTextImporte.getText().toString());
				}catch(Exception exc){
					
				}
				
				importeIntroducido(importeInt);
			}
		
		});
		
		TextView textoBotonAceptar = (TextView)botonAceptar.findViewById(R.id.textoBotonAceptar);
		textoBotonAceptar.setTypeface(_fontBold);
		
		
		TextView simboloMoneda = (TextView)findViewById(R.id.simboloMoneda);
		simboloMoneda.setTypeface(_font);
		simboloMoneda.setText(_taxista.getSimboloMoneda());
		
	}
	
	
	/**
	 * Sends the completed journey, with distance, elapsed seconds and amount as strings.
	 */
	private void importeIntroducido(float importe){
		System.out.println("Importe introducido");
		// Distance is truncated, not rounded, before sending: 1234.9 becomes "1234". Time is sent
		// as the whole seconds counted by the timer.
		int dist = (int) _distanciaRecorrida;
		Log.d("journey", "Complete -> " + String.valueOf(dist) + " " + String.valueOf(_tiempo) + " " + String.valueOf(importe));
		mostrarLoading();
		TaxibleAPIClient.completeJourney(_currentJourney.getId(), String.valueOf(dist), String.valueOf(_tiempo), String.valueOf(importe), new TaxibleResponseHandler() {
			
			@Override
			public void onSuccess() {
				// The amount panel is hidden only after the server confirms. On error it stays
				// visible so the driver can submit again.
				ocultarPaneles();
				_panelImporte.startAnimation(_animaPanelDesaparece);
				_panelImporte.setVisibility(View.GONE);
				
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
	
	
	/**
	 * Starts a one-second clock in textoTiempoEnCurso that counts _tiempo up.
	 */
	private void startContadorTiempo(){
		final TextView textoTiempoEnCurso = (TextView)findViewById(R.id.textoTiempoEnCurso);
				
		textoTiempoEnCurso.setTypeface(_font);
		
		
		final Handler handler = new Handler();
		// Any running timer is cancelled first. With two live timers, each would increment _tiempo
		// and the clock would advance twice per second.
		if(_timerTiempo != null){
			_timerTiempo.cancel();
			_timerTiempo = null;
		}

		_timerTiempo = new Timer();
		
		// Cada segundo se muestra el tiempo transcurrido (mm:ss) y se incrementa
		_timerTiempo.schedule(new TimerTask() {
			public void run() {
				// The TimerTask runs on the Timer's own thread. Posting to the Handler created
				// above moves both the text update and the increment onto the thread that called
				// startContadorTiempo, and that thread needs a Looper.
				handler.post(new Runnable() {
					
					
					
					@SuppressLint("DefaultLocale")
					@Override
					public void run() {
						
						// The count is shown before it is incremented, so the first tick, which
						// fires at once, reads the current value. For example, _tiempo 125 shows
						// "02:05". _tiempo is not reset when the timer starts, so a restarted
						// timer continues from where it stopped.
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
	 * Does nothing when no timer is running.
	 */
	private void stopContadorTiempo(){
		
		if(_timerTiempo != null){
			_timerTiempo.cancel();
			_timerTiempo = null;
		}
		
	}
	

	/**
	 * Shows the confirmation view for starting a journey. mostrarAlertAceptarReserva uses the same
	 * view, and its button listeners are replaced on each call.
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
								// removeStop is sent without a response handler. If the stop has
								// no "id", the JSONException is logged and the local stop state
								// below is still cleared.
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
	
	
	public void mostrarAlertSoltarReserva(final String identificador) {
		System.out.println("Soltar reserva");
		// Release uses its own confirmation view, separate from the one for start and accept.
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
				
				// The id leaves the already-shown list before the request is sent, so it stays out
				// even if the release fails. A successful release then refreshes the reservations.
				_reservasYaMostradas.remove(identificador);

				mostrarLoading();
				
				TaxibleAPIClient.releaseReservation(identificador, new TaxibleResponseHandler() {
					
					@Override
					public void onSuccess() {
							
						ocultarLoading();
						Log.d("reservation", "released");
						try {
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
	 * Fetches the driver data, then fills the profile and loads stop markers for the driver's
	 * radio id.
	 */
	public void obtenerDatosTaxista(final Boolean activar){
		
		
		TaxibleAPIClient.obtenerDatosTaxista(new TaxibleJSONResponseHandler() {
			
			@Override
			public void onSuccess(JSONObject object) {
				
				try {
					// A missing "status" key throws a JSONException that is only logged, so the
					// object is then treated as valid driver data.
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
									// After re-login the data is fetched again with activar true,
									// whatever the original argument was. A failed login closes
									// the activity.
									obtenerDatosTaxista(true);
									
								}
								
								@Override
								public void onError(String errorString) {
									Log.d("api", "Error login: " + errorString);
									finish();
							
								}
							});

						}
						// Every failed status returns here. Only "not_logged" triggers a login
						// retry; other errors are dropped without notice.
						return;
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				
				
				_taxista = new DatosTaxista(object);
				ExpandableListView epView = (ExpandableListView) findViewById(R.id.expandable);
				// The adapter is rebuilt on every fetch so it uses the current currency symbol. t
				// is passed because this refers to the response handler here.
				_carrerasAdapter = new CarrerasExpandableListAdapter(t, _taxista.getSimboloMoneda());
				epView.setAdapter(_carrerasAdapter);
					
				
				
				// With activar true the driver is activated; otherwise only the driver's features
				// are uploaded.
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
							
							for(int i = 0; i < _stops.length(); i++){
								JSONObject stop = _stops.getJSONObject(i);
								Bitmap bitmapStop = BitmapFactory.decodeResource(getResources(), R.drawable.stop_marker);
								MarkerOptions options = new MarkerOptions();
								
								options.position(new LatLng(stop.getDouble("lat"), stop.getDouble("lon")));
								options.icon(BitmapDescriptorFactory.fromBitmap(bitmapStop));
								
								// Without a map, no markers are added, though _stops is still
								// stored. Existing markers are not removed here, so each fetch
								// adds one new marker per stop.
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
		

		// Nothing is filled until both the driver data and the profile view exist.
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
			for(String iso2 : phoneCodes.keySet()){
				
				String phonePrefix = Iso2Phone.getPhone(iso2);
				// The '+' is stripped before comparing with the driver's prefix: "+44" becomes
				// "44". An empty prefix never matches, so no flag is set.
				phonePrefix = phonePrefix.replace("+", "");
				
				if(phonePrefix.equals(_prefijoSeleccionado) && !phonePrefix.equals("")){
					
					Log.d("Prefijo", iso2 + phonePrefix);
					
					Resources res = getResources();
		            String mDrawableName = iso2.toLowerCase();
		            // A drawable named after each lowercase ISO code is required. getIdentifier
		            // returns 0 when it is missing, and getDrawable(0) then throws.
		            int resID = res.getIdentifier(mDrawableName , "drawable", getPackageName());
		            Drawable drawable = res.getDrawable(resID);
		            ImageView _banderita = (ImageView) _editarPerfil.findViewById(R.id.bandera);
		            
		            
		            _banderita.setImageDrawable(drawable);
					
					// Only the first matching country in map iteration order sets the flag. When
					// countries share a prefix, the flag shown depends on that order.
					break;
					
					
				}
			}
			if(_taxista != null && _taxista.getFoto() != null && !_taxista.getFoto().equals("")){
				ImageView fotoTaxista = (ImageView)findViewById(R.id.fotoTaxista);
	            new DownloadImageTask(fotoTaxista).execute(_taxista.getFoto());
			}
		}
	}
	private CarrerasExpandableListAdapter _carrerasAdapter;
	
	/**
	 * Loads a bitmap from the first URL on a background thread and sets it on the UI thread. Any
	 * failure yields null, which clears the image.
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
	        String urldisplay = urls[0];
	        Bitmap mIcon11 = null;
	        try {
	            InputStream in = new URL(urldisplay).openStream();
	            
	            mIcon11 = BitmapFactory.decodeStream(in);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        return mIcon11;
	    }

	    @Override
	    protected void onPostExecute(Bitmap result) {
	        bmImage.setImageBitmap(result);
			
	    }
	}
	

	
}
