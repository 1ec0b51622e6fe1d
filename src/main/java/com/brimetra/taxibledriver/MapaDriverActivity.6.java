package com.brimetra.taxibledriver;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.google.android.gms.maps.model.LatLng;
import com.brimetra.taxibledriver.alerts.AlertHandler;
import com.brimetra.taxibledriver.api.TaxibleAPIClient;
import com.brimetra.taxibledriver.api.TaxibleDriverListenerHandler;
import com.brimetra.taxibledriver.api.TaxibleInvitationsListenerHandler;
import com.brimetra.taxibledriver.api.TaxibleJSONResponseHandler;
import com.brimetra.taxibledriver.api.TaxibleResponseHandler;
import com.brimetra.taxibledriver.model.DatosTaxista;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapaDriverActivity extends FragmentActivity {

    private LatLng _posicionTaxi;
    private TextView _textViewSuperior;
    private ImageView _botonDisponible;
    private TextView _textoBotonDisponible;
    private Typeface _font;
    private DatosTaxista _taxista;
    private Boolean _disponible = false;                            // Flag que indica si el taxista está o no disponible
    /**
     * Cleared on every outcome of activarTaxista, including the branch where driver or position is
     * missing.
     */
    private Boolean _activandoTaxista = false;                      // Estamos en proceso de activación del taxista
    private View _editarPerfil;
    /**
     * Journey objects fetched for this driver, kept unique by "id" through the check in the
     * journeys listener.
     */
    private ArrayList<JSONObject> _arrayReservas = new ArrayList<JSONObject>();

    /**
     * Asigna las fuentes a los textos del perfil del taxi
     */
    public void setFontsPerfilTaxista(){
        // _editarPerfil must already hold the profile view. Each of these ids must exist in it, or
        // findViewById returns null and setTypeface throws.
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
        // The hide call is made once for every profile field, so the keyboard is dismissed
        // whichever field was being edited.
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
        // The callback runs later and uses _editarPerfil and _taxista, so both must still be set
        // when the response arrives.
        TaxibleAPIClient.obtenerCaracteristicasRadio(_taxista.getRadioId(), new TaxibleJSONResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                Log.d("Profile", "Features: " + json.toString());
                List<JSONObject> caracteristicas = new ArrayList<JSONObject>();

                // Logic to know that taxi driver has what features
                try {
                    // A JSONException stops the loop but still falls through. The list then shows
                    // only the features parsed before the failure.
                    JSONObject json_data = json.getJSONObject("data");
                    JSONArray arrayCaracteristicas = json_data.getJSONArray("features");
                    for (int i = 0; i < arrayCaracteristicas.length(); i++){
                        JSONObject caracteristicaJson = arrayCaracteristicas.getJSONObject(i);
                        // A feature counts as selected when its "id" string is a key of the
                        // driver's features object. The flag is written into the response objects
                        // themselves, and the adapter and click handler then read and change those
                        // same objects.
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
                // Row height is taken as 48dp, converted to pixels and truncated to int. For
                // example, at a display density of 2.0 that is 96 px, so 5 features give a list
                // 480 px tall. The list is sized to show every row, so a row layout taller than
                // 48dp would be cut off.
                final int scale = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                        getResources().getDisplayMetrics());
                // An empty or unparsable features array gives a height of 0, which hides the list.
                int height = caracteristicas.size() * scale;

                params.height = height;

                listview.setLayoutParams(params);
                listview.requestLayout();

                final FeaturesAdapter adapter = new FeaturesAdapter(MapaDriverActivity.this, caracteristicas);
                listview.setAdapter(adapter);

                listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                        // The click toggles "selected" on the adapter's own object and redraws the
                        // list. Nothing is sent to the server here. getBoolean cannot fail on a
                        // missing key, because every item got "selected" above.
                        JSONObject selectedItem = (JSONObject) listview.getItemAtPosition(arg2);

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
                // On error, the feature list keeps whatever adapter it had before.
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
        // Both the driver data and the position are needed for activation. Otherwise the code
        // falls back to the reset branch below.
        if (_taxista != null && _posicionTaxi != null) {

            TaxibleAPIClient.activaTaxista(_taxista, _posicionTaxi.latitude, _posicionTaxi.longitude, new TaxibleDriverListenerHandler() {
                @Override
                public void onOtherDriverConnected() {
                    // These info alerts leave availability, the button and _activandoTaxista
                    // unchanged.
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
                    // This is the same not-available reset as in onError and the null branch. It
                    // keeps _disponible, the button image, both texts, clickability and the
                    // spinner in step. A change to one copy should be made to all.
                    _botonDisponible.setImageDrawable(getResources().getDrawable(R.drawable.boton_ocupado));
                    _textoBotonDisponible.setText(getResources().getString(R.string.not_available));      // Cambia el texto
                    _textViewSuperior.setText(getResources().getString(R.string.not_available));      // Cambia el texto
                    _botonDisponible.setAdjustViewBounds(true);
                    // _disponible and _activandoTaxista must be cleared together here, so the
                    // button is usable again and shows the right state.
                    _disponible = false;
                    _botonDisponible.setClickable(true);
                    _activandoTaxista = false;
                    ImageView spinnerDisponible = (ImageView) findViewById(R.id.spinnerDisponible);
                    spinnerDisponible.setVisibility(View.GONE);
                }

                @Override
                public void onLogout() {
                    // A logout notice from the listener ends the session through cerrarSesion.
                    cerrarSesion();
                }
            }, new TaxibleResponseHandler() {
                @Override
                public void onSuccess() {
                    // On success the UI is updated first. After that, the driver's features are
                    // uploaded and pending journeys are requested, so both happen only after a
                    // confirmed activation.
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
                    // One getJourneyData request is made per journey key. Responses may arrive in
                    // any order, so _arrayReservas keeps arrival order, not key order.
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
                                    Boolean insertada = false;
                                    // The duplicate check compares "id" strings at the moment each
                                    // response arrives. A journey reported again in a later change
                                    // event is therefore stored, listened to and redrawn only
                                    // once.
                                    for(int i = 0; i < _arrayReservas.size(); i++){
                                        JSONObject reservaAInsertar = _arrayReservas.get(i);
                                        if (reservaAInsertar.getString("id").equals(journeyJson.getString("id")))
                                            insertada = true;
                                    }
                                    if(!insertada){
                                        // Metemos la reserva si no la teníamos ya
                                        _arrayReservas.add(journeyJson);
                                        // The journey is added to _arrayReservas before
                                        // actualizarReservas runs, so the refresh already includes
                                        // it.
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
            if (_taxista == null){
                // When both are null, only the driver data is requested and no position alert is
                // shown.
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
        // Both outcomes leave the driver shown as not available, even when the server call fails.
        // This path does not touch _activandoTaxista.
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
}
