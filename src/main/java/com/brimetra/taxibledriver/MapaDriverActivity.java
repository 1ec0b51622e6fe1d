package com.brimetra.taxibledriver;

import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.brimetra.taxibledriver.location.MiLocationManager;
import com.brimetra.taxibledriver.model.DatosTaxista;
import com.brimetra.taxibledriver.model.Journey;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapaDriverActivity extends FragmentActivity  {

	private enum EstadosCarrera {
	 NINGUNO, PENDIENTE, ASIGNADO, ENCURSO 
	};

	static final String TAG = "Map";
	
	private GoogleMap _mapView;

	private LinearLayout _menu;

	private JSONObject _currentStop;
	
	private CarrerasExpandableListAdapter _carrerasAdapter;

	private View _seleccionarFoto;

	private View _carrerasDriver;
	
	private View _reservasDriver;
	
	private View _editarPerfil;

	private View _ayudaDriver;
	
	private ImageView _botonMenu;

	private TextView _textViewSuperior;

	private ImageView _botonDisponible;
	private TextView _textoBotonDisponible;
	
	private Boolean _menuAbierto = false;
	private Boolean _disponible = false;
	private Boolean _moviendoMapaAutomaticamente = false;
	private Boolean _volverAlMenu = false;
    /**
     * Holds the same instance as this, so the anonymous runnable below can call the activity's
     * methods through it.
     */
    private MapaDriverActivity t = this;

	private Marker _markerPasajero;
	private Marker _markerTaxi;

	private Animation _animaAbrir;
	private Animation _animaCerrar;

	private View _panelImporte;

	private View _panelEnCurso;

	private ImageView _botonInfo;

	private float _distanciaRecorrida;

	private LatLng _posicionTaxi;

	private Animation _animaDesaparece;
	private Animation _animaDesapareceR;
	
	private Animation _animaAparece;
	private Animation _animaApareceR;
	
	private int _mostrandoPantalla;
	private Typeface _font;

	/**
	 * Starts at 0; incrementAndGet hands out distinct values even across threads.
	 */
	AtomicInteger msgId = new AtomicInteger();

	private Boolean _stopped = false;

	private Boolean _midiendoDistancia = false;
	
	private JSONArray _stops;

	private ArrayList<JSONObject> _arrayReservas = new ArrayList<JSONObject>();
	
	private EstadosCarrera _mostrandoEstado = EstadosCarrera.NINGUNO;

	private View _panelInferior;
	
	private ArrayList<String> _reservasYaMostradas = new ArrayList<String>();
	
	private ReservasExpandableListAdapter _adapterReservas;
	
	private Boolean _mostrandoAlertReserva = false;

	private View _panelNuevaSolicitud;
	
	
	private ImageView _botonGeolocalizacion;

	private Journey _currentJourney;
	/**
	 * Has no initializer, so it starts as null; unboxing it before it is assigned throws
	 * NullPointerException, unlike the Boolean fields above that start as false.
	 */
	private Boolean _lostConnection;
	
	private MediaPlayer _mediaPlayer;
	
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";

    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    
    
    GoogleCloudMessaging gcm;
    String regid;
    private Boolean _activandoTaxista = false;
    
	private int _noticiasNuevas;

	private String _prefijoSeleccionado;

	/**
	 * These request codes differ from each other and from PLAY_SERVICES_RESOLUTION_REQUEST, and
	 * all fit in the lower 16 bits that FragmentActivity accepts.
	 */
	private static final int CAMERA_REQUEST = 1888;
	private static final int ALBUM_REQUEST = 1999;
	
	// Refreshes the news and reschedules itself every 30 minutes
	Runnable _noticiasRunnable = new Runnable() { 
		   public void run() { 
			   t.updateNews();
			   final Handler noticiasHandler = new Handler ();
			   
			   // Reposts this same runnable after 1,800,000 ms, the same 30 minutes as
			   // INTERVAL_NOTICIAS, so each run schedules the next; the new Handler binds to the
			   // looper of whichever thread runs this.
			   noticiasHandler.postDelayed (_noticiasRunnable,1800000);
		   }  
		}; 
 
 private Typeface _fontBold;
 private final static int INTERVAL_NOTICIAS = 1000 * 60 * 30; //30 minutos
 private static final float DEFAULT_ZOOM = 16f;
 private Animation _animaPanelAparece;
 private Animation _animaPanelDesaparece;

 private Timer _timerTiempo;
private int _tiempo;

private MiLocationManager _locationManager;

private DatosTaxista _taxista;
	
}
