package com.brimetra.taxibledriver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.brimetra.taxibledriver.alerts.AlertConfirmacionHandler;
import com.brimetra.taxibledriver.alerts.AlertHandler;
import com.brimetra.taxibledriver.api.TaxibleAPIClient;
import com.brimetra.taxibledriver.api.TaxibleResponseHandler;
import com.brimetra.taxibledriver.location.MiLocationManager;
import com.brimetra.taxibledriver.media.RoundedImageView;
import com.brimetra.taxibledriver.model.DatosTaxista;
import com.brimetra.taxibledriver.model.Iso2Phone;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MapaDriverActivity extends FragmentActivity {
	
	/**
	 * Outer-instance reference used by the inner tasks, for example SoundTask reads resources
	 * through it.
	 */
	private MapaDriverActivity t = this;
	
	private 			DatosTaxista 	_taxista;

	private 			ImageView 	_botonGeolocalizacion, _botonMenu;

	private 			View 		_editarPerfil;

	private 			GoogleMap 	_mapView;

	private 			Marker 		_markerTaxi, _markerPasajero;
	
	private 			String 		_prefijoSeleccionado;
	
	/**
	 * Decides whether onPause stops location updates.
	 */
	private 			Boolean 	_disponible = false;
	private 			Boolean 	_moviendoMapaAutomaticamente = false;
	private 			Boolean		_volverAlMenu = false;
	
	private 			MiLocationManager 	_locationManager;
	
	private    MediaPlayer _mediaPlayer;
	

	public void moverCamaraMostrarDosMarkers() {
		
		// The flag and the activated icon are set even when a marker or the map is missing and no
		// camera move follows.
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
			// Padding is a quarter of the shorter screen side. For example, a 1080x1920 display
			// gives menor = 1080 and padding = 270 px around the bounds that hold both markers.
			int padding = menor/4;
			
			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
			
			_mapView.animateCamera(cu);
		}
	}
	
	public void mostrarAlert(String titulo, String texto, final AlertHandler handler){

		// "network_error" and "not_logged" are exact keys. The first shows a banner that closes
		// when tapped, and the second shows nothing. In neither case is handler.onClose called.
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
		
			// Texts containing an underscore are treated as string resource names. If no resource
			// has that name (identifier 0), the raw text is shown as is.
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
			
			// Setting even a null listener makes this overlay clickable, so taps on it are
			// consumed and never reach the views underneath. Dismissal is only through the accept
			// button.
			alert.setOnClickListener(null);
		}
	}
	
	public void mostrarLoading() {
		
		RelativeLayout loading = (RelativeLayout)findViewById(R.id.includeLoading);
		loading.setVisibility(View.VISIBLE);
		// As with the alerts, the null listener makes the loading overlay swallow taps while it is
		// visible.
		loading.setOnClickListener(null);
		
		ImageView spinnerLoading = (ImageView)loading.findViewById(R.id.spinnerLoading);
		spinnerLoading.setVisibility(View.VISIBLE);
        // The spinner background must be an AnimationDrawable, or this cast throws.
        AnimationDrawable frameAnimation = (AnimationDrawable)spinnerLoading.getBackground();
        frameAnimation.start();
		
	}

	public void ocultarLoading() {
		
		RelativeLayout loading = (RelativeLayout)findViewById(R.id.includeLoading);
		loading.setVisibility(View.GONE);

	}
	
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
		
		// The null listener keeps taps from passing through the confirmation overlay. Only the two
		// buttons close it.
		alertConfirmacion.setOnClickListener(null);
	
	}
	
	public void cerrarSesion() {
		
		Log.d("map", "Logout");
		
		// regid is whatever registerInBackground last stored. It is still null if registration has
		// not finished.
		TaxibleAPIClient.deleteTokenPush(regid);
		
		TaxibleAPIClient.logout(new TaxibleResponseHandler() {
				
				public void onSuccess() {

					// Success and error both clear the stored credentials and stop location
					// updates, so a failed logout still ends the local session.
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

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	if (requestCode == 1888 && resultCode == RESULT_OK) {
            
    		// Request 1888 expects a bitmap in the "data" extra of the result.
    		Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
    		
    		if (thumbnail.getWidth()>=thumbnail.getHeight()){
        		// Center-crops the camera thumbnail to a square. For example, 320x240 gives x =
        		// 160 - 120 = 40 and a 240x240 crop starting at x = 40.
        		int x = thumbnail.getWidth()/2 - thumbnail.getHeight()/2;
        		thumbnail = Bitmap.createBitmap(thumbnail, x, 0, thumbnail.getHeight(), thumbnail.getHeight());
        	}
        	else {
        		int y = thumbnail.getHeight()/2 - thumbnail.getWidth()/2;
        		thumbnail = Bitmap.createBitmap(thumbnail, 0, y, thumbnail.getWidth(), thumbnail.getWidth());	
        	}
    		
    		RoundedImageView fotoTaxista = (RoundedImageView)_editarPerfil.findViewById(R.id.fotoTaxista);
    		fotoTaxista.setImageBitmap(thumbnail);
    		
    		// The permissive policy stays in force on this thread after the method returns, not
    		// only for the upload.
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
					// After a camera photo uploads, the profile is reloaded. The gallery path
					// below does nothing on success.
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
    	else if (requestCode == 1999 && resultCode == RESULT_OK) {

            try {

                if (data != null) {
                    if (data.getData() != null) {
                        
                    	InputStream stream = this.getContentResolver().openInputStream(data.getData());
                        Bitmap bitmap = BitmapFactory.decodeStream(stream);
                        int dstWidth = 200;
                        int dstHeight = 200;
                        
                        if (bitmap.getWidth()>=bitmap.getHeight()){
                    		// Same center crop before scaling. For example, 1000x800 gives x = 500
                    		// - 400 = 100, then 800x800, then 200x200 below.
                    		int x = bitmap.getWidth()/2 - bitmap.getHeight()/2;
                    		bitmap = Bitmap.createBitmap(bitmap, x, 0, bitmap.getHeight(), bitmap.getHeight());
                    	}
                    	else {
                    		int y = bitmap.getHeight()/2 - bitmap.getWidth()/2;
                    		bitmap = Bitmap.createBitmap(bitmap, 0, y, bitmap.getWidth(), bitmap.getWidth());	
                    	}
                        
                        // The false filter flag scales without bilinear filtering.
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
            } catch (IOException e) {
				e.printStackTrace();
			}

        }
    	else if (requestCode == 700 && resultCode == RESULT_OK) {
    		// Request 700 returns a country code in "elegido". Its lowercased form must name a
    		// drawable, for example "ES" becomes "es". getIdentifier returns 0 when none exists,
    		// and getDrawable then throws.
    		String codigo = data.getStringExtra("elegido");
    		// The dialing prefix is looked up from the same code that picks the flag.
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
	    // dialog with request code 9000. Otherwise the activity is finished.
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, this,9000).show();
	        } else {
	            Log.i("mapa", "This device is not supported.");
	            finish();
	        }
	        return false;
	    }
	    return true;
	}
    
    GoogleCloudMessaging gcm;
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    String regid;
    
    private void registerInBackground() {
        // Registration runs off the main thread because gcm.register blocks on the network.
        new AsyncTask<Void, Void, String>() {

    		@Override
            protected String doInBackground(Void... params) {
                // The message is only logged, and its text does not affect what is sent
                // afterwards.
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
                // Runs whether or not registration succeeded. After an IOException, regid keeps
                // the value it held before.
                TaxibleAPIClient.addTokenPush(regid);
            }
        	}.execute(null, null, null);
    }
    
	@Override
	public void onBackPressed() {
		// When _volverAlMenu is set, back acts like tapping the menu button. Otherwise the home
		// screen is opened and this activity stays in its task.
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
		// Updates are requested on every resume, including when onPause left them running because
		// the driver was available.
		_locationManager.setLocationUpdates();
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void finish() {
		super.finish();
	}
    
	private enum EstadosCarrera {
		NINGUNO, PENDIENTE, ASIGNADO, ENCURSO
	};
	
	//===========================================================
	// Adapter ayuda
	//===========================================================
	 
	public class AyudaAdapter extends BaseExpandableListAdapter {
	 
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
				// Returns null when the entry at this index is missing or is not a JSON object.
				jsonObject = this._listDataChild.get(this._listDataHeader.get(groupPosition)).getJSONObject(childPosititon);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return jsonObject;

		}
	 
		/**
		 * Ids are plain positions, which matches hasStableIds returning false.
		 */
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}
	 
	    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
	 
	    	final JSONObject childText = (JSONObject) getChild(groupPosition, childPosition);
	 
	    	if (convertView == null) {
	            LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            convertView = infalInflater.inflate(R.layout.item_ayuda, parent, false);
	        }
	        
	        TextView titulo = (TextView) convertView.findViewById(R.id.tituloAyuda);
	        TextView cuerpo = (TextView) convertView.findViewById(R.id.cuerpoAyuda);
	 
	        try {
				
	        	// If either key is missing, the exception is logged and the view keeps whatever
	        	// text it already had.
	        	cuerpo.setText(childText.getString("answer"));
				titulo.setText(childText.getString("question"));
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
	        
	        return convertView;
	    }
	 
	    public int getChildrenCount(int groupPosition) {
	        // Every header in the list must have an array in the map.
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
	        // Group headers are shown upper-cased.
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
	  
	  /**
	   * The id comes from the "id" field and is 0 when that field is missing.
	   */
	  public long getItemId(int position) {
		long identificador = 0;
		
		try {
			identificador = values.get(position).getLong("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	    return identificador;
	  }
	  
	  public View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
	    // A new row is inflated on every call, and convertView is not reused.
	    View rowView = inflater.inflate(R.layout.item_feature, parent, false);
	    
	    JSONObject feature = values.get(position);
	    TextView textFeature = (TextView) rowView.findViewById(R.id.textFeature);
	    
		try {
			String texto = feature.getString("type");
			if (texto!="aeropuerto" && texto!="animales" && texto!="ecologico" && texto!="mensajero" && texto!="discapacitado" && texto!="tarjeta" && texto!="abonado"){
				textFeature.setText(feature.getString("description"));
			}
			else {
				textFeature.setText(getString(getResources().getIdentifier(texto,"string",getPackageName())));
			}
		    ImageView imageFeature = (ImageView) rowView.findViewById(R.id.imageFeature);
			// Selected features get yellow text and the "on" image, and the rest get white text
			// and the "off" image.
			if(feature.getBoolean("selected")){
				textFeature.setTextColor(getResources().getColor(R.color.yellow_color));
				imageFeature.setImageResource(R.drawable.feature_on);
			}
			else{
				textFeature.setTextColor(getResources().getColor(R.color.white_color));
				imageFeature.setImageResource(R.drawable.feature_off);;
			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	    return rowView;
		
	  }
	}
	
	/**
	 * Loads a bitmap from a URL off the main thread and sets it on the given view afterwards.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	    private ImageView bmImage;

	    public DownloadImageTask(ImageView bmImage) {
	        this.bmImage = bmImage;
	    }

	    protected void onPreExecute() {
	    }

	    protected Bitmap doInBackground(String... urls) {
	        // Only the first URL is used.
	        String urldisplay = urls[0];
	        Bitmap mIcon11 = null;
	        try {
	            InputStream in = new URL(urldisplay).openStream();
	            mIcon11 = BitmapFactory.decodeStream(in);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        // Any failure yields null, which clears the target image in onPostExecute.
	        return mIcon11;
	    }

	    protected void onPostExecute(Bitmap result) {
	        bmImage.setImageBitmap(result);
	    }
	}
	
  

	   //PLAY SOUND
    protected class SoundTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... params) {
			// params[0] is a raw resource id. Each run replaces the _mediaPlayer field with a new
			// player.
			AssetFileDescriptor afd = t.getResources().openRawResourceFd(params[0]);

            try {
                _mediaPlayer = new MediaPlayer();
                _mediaPlayer.reset();
                _mediaPlayer.setDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(), afd.getDeclaredLength());
                _mediaPlayer.prepare();
                _mediaPlayer
                        .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                            public void onPrepared(MediaPlayer arg0) {
                            	_mediaPlayer.seekTo(0);;
                                _mediaPlayer.start();
                            }
                        });
                // Any exception in this block is swallowed, and no sound plays.
                afd.close();
            } catch (Exception e) {

            }
            return null;
        }

    }

}
