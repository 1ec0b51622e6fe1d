/*
 * Wraps every server call of the app behind static methods. Each one posts form parameters to a
 * route under BASE_URL and turns the JSON reply into calls on one of three handler types. All
 * traffic goes through enviar, which keeps each pending HTTP handler referenced until it answers,
 * and a one-thread pool runs requests one after another. Ongoing updates use Escucha polls: the
 * driver poll started by activaTaxista, one for the current journey and one per reservation. Each
 * poll re-posts itself on the main thread until stopped, logout stops them all, and a poll passes
 * on data only when it differs from what it last delivered.
 */
package com.brimetra.taxibledriver.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.brimetra.taxibledriver.model.DatosTaxista;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Cliente del back-end. Todas las peticiones van por un único AsyncHttpClient, así la cookie de
 * sesión que da el login se envía en las siguientes; las respuestas llegan al hilo que llama (el
 * principal). Cada respuesta es {"status":"ok"|"failed","response":clave de error,"data":...}.
 */
public class TaxibleAPIClient {

	/** Dirección del servidor (por defecto, esta máquina); el arranque y los tests la cambian. */
	public static String BASE_URL = "http://localhost:8080/";

	/**
	 * The wait counts from the end of a response, not from the start of the request, so the polls
	 * of one Escucha never overlap.
	 */
	private static final int INTERVALO_ESCUCHA = 2000;
	private static final AsyncHttpClient _cliente = new AsyncHttpClient();
	/** loopj sólo guarda una referencia débil a cada respuesta: se retienen aquí hasta que llega. */
	private static final HashSet<AsyncHttpResponseHandler> _enCurso = new HashSet<AsyncHttpResponseHandler>();
	/**
	 * At most one driver poll and one current-journey poll exist at a time. Starting either one
	 * stops the poll held here first.
	 */
	private static Escucha _escuchaTaxista;
	private static Escucha _escuchaCarrera;
	/**
	 * Holds one poll per reservation id. Starting the same id again replaces and stops its old
	 * poll.
	 */
	private static final HashMap<String, Escucha> _escuchasReservas = new HashMap<String, Escucha>();

	static {
		// loopj 1.4.4 comparte un único HttpContext entre sus hilos: con dos peticiones a la vez, los
		// interceptores de una leen la conexión (ya liberada) de la otra y fallan. Van de una en una.
		_cliente.setThreadPool((ThreadPoolExecutor) Executors.newFixedThreadPool(1));
	}

	//===========================================================
	// SESIÓN, CUENTA Y REGISTRO
	//===========================================================

	public static void login(String user, String pass, TaxibleResponseHandler handler) {
		// With a TaxibleResponseHandler only the outcome is reported: onSuccess gets no data, and
		// a status other than ok becomes onError with the server's response key.
		enviar("login", parametros("email", user, "password", pass), handler, false);
	}

	public static void logout(TaxibleResponseHandler handler) {
		// Every poll is stopped before the request is sent, even if logout then fails. This way no
		// poll keeps asking under a closed session and reporting not_logged.
		parar(_escuchaTaxista);
		parar(_escuchaCarrera);
		for (Escucha escucha : _escuchasReservas.values()) parar(escucha);
		_escuchasReservas.clear();
		enviar("logout", null, handler, false);
	}

	public static void restablecerPassword(String email, TaxibleResponseHandler handler) {
		enviar("password/reset", parametros("email", email), handler, false);
	}

	public static void addTicket(String email, String asunto, String descripcion, TaxibleResponseHandler handler) {
		enviar("tickets/add", parametros("email", email, "title", asunto, "description", descripcion), handler, false);
	}

	public static void addDriver(String nif, String licencia, String nombre, String apellidos, String movil, String email,
			String password, String direccion, String codigoPostal, String localidad, String provincia, String matricula,
			String marca, String modelo, String prefijo, String radio, String androidId, TaxibleResponseHandler handler) {
		// Sends the same fields as editDriver, plus radio_id and device.
		enviar("driver/register", parametros("nif", nif, "license_number", licencia, "name", nombre, "surname", apellidos,
				"phone", movil, "email", email, "password", password, "address", direccion, "postal_code", codigoPostal,
				"locality", localidad, "province", provincia, "plate", matricula, "brand", marca, "model", modelo,
				"prefix", prefijo, "radio_id", radio, "device", androidId), handler, false);
	}

	public static void listDelegations(TaxibleJSONArrayResponseHandler handler) {
		enviar("delegations", null, handler, false);
	}

	public static void listCities(String delegationId, TaxibleJSONArrayResponseHandler handler) {
		enviar("cities", parametros("delegation", delegationId), handler, false);
	}

	//===========================================================
	// PUSH
	//===========================================================

	public static void addTokenPush(String regId) {
		// Fire-and-forget. With a null handler neither the success nor the error branch matches
		// any handler type, so the outcome reaches no one.
		enviar("push/add", parametros("token", regId), null, false);
	}

	public static void deleteTokenPush(String regId) {
		enviar("push/delete", parametros("token", regId), null, false);
	}

	//===========================================================
	// PERFIL Y CARACTERÍSTICAS
	//===========================================================

	/** La respuesta llega entera a onSuccess, también con status "failed" (p.ej. "not_logged"). */
	public static void obtenerDatosTaxista(TaxibleJSONResponseHandler handler) {
		// completa set to true skips the status check, so the caller must read status itself. Only
		// an unparseable body or an HTTP failure becomes onError here.
		enviar("driver", null, handler, true);
	}

	public static void editDriver(String nif, String licencia, String nombre, String apellidos, String movil, String email,
			String password, String direccion, String codigoPostal, String localidad, String provincia, String matricula,
			String marca, String modelo, String prefijo, TaxibleResponseHandler handler) {
		enviar("driver/edit", parametros("nif", nif, "license_number", licencia, "name", nombre, "surname", apellidos,
				"phone", movil, "email", email, "password", password, "address", direccion, "postal_code", codigoPostal,
				"locality", localidad, "province", provincia, "plate", matricula, "brand", marca, "model", modelo,
				"prefix", prefijo), handler, false);
	}

	/** featureIds: ids separados por ", " (p.ej. "3, 7"). */
	public static void editFeatures(String featureIds, TaxibleResponseHandler handler) {
		enviar("driver/features", parametros("features", featureIds), handler, false);
	}

	public static void obtenerCaracteristicasRadio(String radioId, TaxibleJSONResponseHandler handler) {
		enviar("radio/features", parametros("radio", radioId), handler, false);
	}

	/** Publica las características del taxista para el reparto de carreras. */
	public static void uploadFeaturesDriver(DatosTaxista taxista) {
		// Joins the keys of the features object with ", " in the object's iteration order. For
		// example, keys 3 and 7 give "3, 7", and an empty object sends an empty value.
		StringBuilder ids = new StringBuilder();
		Iterator<String> claves = taxista.getFeatures().keys();
		while (claves.hasNext()) ids.append(ids.length() > 0 ? ", " : "").append(claves.next());
		enviar("driver/online_features", parametros("features", ids.toString()), null, false);
	}

	/** La foto (PNG) viaja en base64; el servidor la guarda y la sirve desde la URL del perfil. */
	public static void uploadProfilePhoto(InputStream foto, String identificador, String fotoActual, TaxibleResponseHandler handler) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[8192];
			// Reads the stream to its end in 8192-byte chunks. The stream is never closed here, so
			// it stays the caller's to close.
			for (int leidos; (leidos = foto.read(buffer)) != -1; ) bytes.write(buffer, 0, leidos);
		} catch (IOException e) {
			// A read failure is reported under its own key, and no request is sent.
			handler.onError("upload_photo_failed");
			return;
		}
		// NO_WRAP keeps the base64 text on a single line, with no line breaks inside the form
		// value.
		enviar("driver/photo", parametros("id", identificador, "current", fotoActual,
				"photo", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)), handler, false);
	}

	//===========================================================
	// DISPONIBILIDAD Y POSICIÓN
	//===========================================================

	/**
	 * Activa al taxista y, si se activa, escucha sus datos: su propio estado (otro dispositivo
	 * conectado u ocupado con su cuenta, no disponible, sesión cerrada), sus invitaciones a carreras
	 * (id de carrera -> estado) y sus reservas (id -> estado).
	 */
	public static void activaTaxista(DatosTaxista taxista, double lat, double lon, final TaxibleDriverListenerHandler eventos,
			final TaxibleResponseHandler resultado, final TaxibleInvitationsListenerHandler invitaciones,
			final TaxibleInvitationsListenerHandler reservas) {
		// Any earlier driver poll is stopped first, so a repeated activation does not leave two
		// polls reporting the same events.
		parar(_escuchaTaxista);
		enviar("driver/activate", parametros("lat", String.valueOf(lat), "lon", String.valueOf(lon)), new TaxibleJSONResponseHandler() {
			@Override
			public void onSuccess(JSONObject json) {
				// The connection value returned by this activation is captured for the poll. Each
				// poll compares the driver's current connection against it.
				final String conexion = json.optJSONObject("data").optString("connection");
				// The result callback runs before the poll is created, so it always fires before
				// any driver, invitation or reservation event.
				resultado.onSuccess();
				_escuchaTaxista = new Escucha("driver/listen", null) {
					// These hold the last invitation and reservation maps delivered. They start
					// null, so the first successful poll always reports both, even when they are
					// empty.
					HashMap _ultimasInvitaciones, _ultimasReservas;

					@Override
					void recibido(JSONObject data) throws JSONException {
						HashMap<String, Object> taxista = aMapa(data.getJSONObject("driver"));
						// The checks below run only when the driver block differs from the
						// previous poll's. _ultimo is updated before them, so each change is
						// judged once.
						if (!taxista.equals(_ultimo)) {
							_ultimo = taxista;
							// A connection other than this activation's ends polling for good. The
							// return also skips the invitations and reservations of that last
							// poll.
							if (!conexion.equals(taxista.get("connection"))) {
								parar();
								if ("busy".equals(taxista.get("status"))) eventos.onOtherDriverBusy();
								else eventos.onOtherDriverConnected();
								return;
							}
							// not_available likewise stops polling before onNotAvailable fires, so
							// no further events follow it.
							if ("not_available".equals(taxista.get("status"))) {
								parar();
								eventos.onNotAvailable();
								return;
							}
						}
						// Each section is converted to a map and compared as a whole, so an added,
						// removed or changed entry delivers the full new map. A missing key
						// throws, which run catches, and the next poll is still scheduled.
						HashMap<String, Object> nuevas = aMapa(data.getJSONObject("invitations"));
						if (!nuevas.equals(_ultimasInvitaciones)) {
							_ultimasInvitaciones = nuevas;
							invitaciones.onDataChanged(nuevas);
						}
						HashMap<String, Object> nuevasReservas = aMapa(data.getJSONObject("reservations"));
						if (!nuevasReservas.equals(_ultimasReservas)) {
							_ultimasReservas = nuevasReservas;
							reservas.onDataChanged(nuevasReservas);
						}
					}

					@Override
					void fallo(String error) {
						// Only not_logged ends the poll and signals a logout. Network errors and
						// other keys are ignored, and polling resumes after the interval.
						if (error.equals("not_logged")) {
							parar();
							eventos.onLogout();
						}
					}
				};
				// run sends the first poll right away, and each response then schedules the next
				// one.
				_escuchaTaxista.run();
			}

			@Override
			public void onError(String error) {
				// When activation fails no new poll is created, and the one stopped above stays
				// stopped.
				resultado.onError(error);
			}
		}, false);
	}

	public static void desactivaTaxista(TaxibleResponseHandler handler) {
		// The poll is stopped and cleared before the request, whatever the deactivation result
		// turns out to be.
		parar(_escuchaTaxista);
		_escuchaTaxista = null;
		enviar("driver/deactivate", null, handler, false);
	}

	public static void enviarPosicionTaxista(double lat, double lon) {
		enviar("driver/position", parametros("lat", String.valueOf(lat), "lon", String.valueOf(lon)), null, false);
	}

	//===========================================================
	// CARRERA ACTUAL
	//===========================================================

	public static void pendingJourneys(TaxibleJSONResponseHandler handler) {
		enviar("journeys/pending", null, handler, false);
	}

	public static void getJourneyData(String journeyId, TaxibleJSONResponseHandler handler) {
		enviar("journey", parametros("id", journeyId), handler, false);
	}

	/** Sustituye a la escucha anterior de la carrera actual. */
	public static void startListeningCurrentJourney(Context context, String journeyId, TaxibleJourneyListenerHandler handler) {
		parar(_escuchaCarrera);
		_escuchaCarrera = escucharCarrera(journeyId, handler);
	}

	public static void stopListeningCurrentJourney() {
		parar(_escuchaCarrera);
		_escuchaCarrera = null;
	}

	public static void removeInvitationWithId(String journeyId) {
		enviar("journey/invitation/remove", parametros("id", journeyId), null, false);
	}

	public static void acceptJourney(String journeyId, TaxibleResponseHandler handler) {
		enviar("journey/accept", parametros("id", journeyId), handler, false);
	}

	public static void declineJourney(String journeyId, TaxibleResponseHandler handler) {
		enviar("journey/decline", parametros("id", journeyId), handler, false);
	}

	public static void sendNoticeArrived(String journeyId, TaxibleResponseHandler handler) {
		enviar("journey/arrived", parametros("id", journeyId), handler, false);
	}

	public static void cancelJourney(String journeyId, TaxibleResponseHandler handler) {
		enviar("journey/cancel", parametros("id", journeyId), handler, false);
	}

	public static void pickedJourney(String journeyId, TaxibleResponseHandler handler) {
		enviar("journey/picked", parametros("id", journeyId), handler, false);
	}

	/** distance en metros, duration en segundos, price el importe. */
	public static void completeJourney(String journeyId, String distance, String duration, String price, TaxibleResponseHandler handler) {
		enviar("journey/complete", parametros("id", journeyId, "distance", distance, "duration", duration, "price", price), handler, false);
	}

	//===========================================================
	// RESERVAS
	//===========================================================

	public static void startListeningReservationWithId(String journeyId, TaxibleJourneyListenerHandler handler) {
		// remove returns the poll stored for this id, or null, which parar ignores. Stopping it
		// before storing the new one ensures a reservation never has two polls.
		parar(_escuchasReservas.remove(journeyId));
		_escuchasReservas.put(journeyId, escucharCarrera(journeyId, handler));
	}

	public static void stopListeningReservationWithId(String journeyId) {
		// An id with no poll is a no-op.
		parar(_escuchasReservas.remove(journeyId));
	}

	public static void removeInitiateForJourney(String journeyId) {
		enviar("journey/initiate/remove", parametros("id", journeyId), null, false);
	}

	public static void acceptReservation(String id, TaxibleResponseHandler handler) {
		enviar("reservation/accept", parametros("id", id), handler, false);
	}

	public static void startReservation(String id, TaxibleResponseHandler handler) {
		enviar("reservation/start", parametros("id", id), handler, false);
	}

	public static void releaseReservation(String id, TaxibleResponseHandler handler) {
		enviar("reservation/release", parametros("id", id), handler, false);
	}

	//===========================================================
	// PARADAS
	//===========================================================

	public static void getStops(String radioId, TaxibleJSONResponseHandler handler) {
		enviar("stops", parametros("radio", radioId), handler, false);
	}

	public static void addStop(String stopId) {
		enviar("stops/join", parametros("id", stopId), null, false);
	}

	public static void removeStop(String stopId) {
		enviar("stops/leave", parametros("id", stopId), null, false);
	}

	//===========================================================
	// HISTÓRICO, AYUDA, INCIDENCIAS Y NOTICIAS
	//===========================================================

	public static void obtenerHistoricoTaxista(TaxibleJSONResponseHandler handler) {
		enviar("history", null, handler, false);
	}

	public static void obtenerHistoricoTaxistaMonthYear(int month, int year, TaxibleJSONResponseHandler handler) {
		enviar("history/month", parametros("month", String.valueOf(month), "year", String.valueOf(year)), handler, false);
	}

	public static void getFaqs(TaxibleJSONResponseHandler handler) {
		enviar("faqs", null, handler, false);
	}

	public static void ticketsNotifications(TaxibleJSONResponseHandler handler) {
		enviar("tickets/notifications", null, handler, false);
	}

	public static void getTickets(TaxibleJSONResponseHandler handler) {
		enviar("tickets", null, handler, false);
	}

	/**
	 * "nuevas" cuenta las noticias posteriores a la última consulta, cuya marca se guarda en las
	 * preferencias del contexto.
	 */
	public static void getNews(Context context, final TaxibleJSONResponseHandler handler) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// The mark saved by the last successful call is sent as since. Before any success, the
		// getString default is sent.
		enviar("news", parametros("since", settings.getString("news_mark", "")), new TaxibleJSONResponseHandler() {
			@Override
			public void onSuccess(JSONObject json) {
				// The new mark is written synchronously with commit before the caller's handler
				// runs. If data is present but has no mark, optString stores an empty value.
				settings.edit().putString("news_mark", json.optJSONObject("data").optString("mark")).commit();
				handler.onSuccess(json);
			}

			@Override
			public void onError(String error) {
				handler.onError(error);
			}
		}, false);
	}

	//===========================================================
	// PETICIONES Y ESCUCHAS
	//===========================================================

	/** Pares clave, valor; los valores null no se envían. */
	private static RequestParams parametros(String... claveValor) {
		RequestParams params = new RequestParams();
		// Items are read two at a time, so callers must always pass whole pairs. For example,
		// ("id", "5") gives id=5.
		for (int i = 0; i < claveValor.length; i += 2) params.put(claveValor[i], claveValor[i + 1]);
		return params;
	}

	/**
	 * Envía la petición y pasa la respuesta al handler según su tipo: "ok" a onSuccess, "failed" a
	 * onError con la clave de error (o entera a onSuccess si "completa"). Sin respuesta válida,
	 * onError("network_error").
	 */
	private static void enviar(String ruta, RequestParams params, final Object handler, final boolean completa) {
		AsyncHttpResponseHandler respuestaHttp = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String respuesta) {
				// Removing the handler from _enCurso on either outcome releases the strong
				// reference taken when the request was sent.
				_enCurso.remove(this);
				JSONObject json;
				try {
					// Any body that is not a JSON object is reported as network_error, the same as
					// an HTTP failure.
					json = new JSONObject(respuesta);
				} catch (Exception e) {
					error(handler, "network_error");
					return;
				}
				// Without completa, any status other than ok is an error. Its key comes from
				// response, or network_error when the server gives none. With a null handler no
				// branch matches and nothing happens.
				if (!completa && !json.optString("status").equals("ok")) {
					error(handler, json.optString("response", "network_error"));
				} else if (handler instanceof TaxibleResponseHandler) {
					((TaxibleResponseHandler) handler).onSuccess();
				} else if (handler instanceof TaxibleJSONResponseHandler) {
					((TaxibleJSONResponseHandler) handler).onSuccess(json);
				} else if (handler instanceof TaxibleJSONArrayResponseHandler) {
					// Array handlers always get a JSONArray: when data is missing or is not an
					// array, they get an empty one instead of null.
					JSONArray data = json.optJSONArray("data");
					((TaxibleJSONArrayResponseHandler) handler).onSuccess(data != null ? data : new JSONArray());
				}
			}

			@Override
			public void onFailure(Throwable e, String respuesta) {
				_enCurso.remove(this);
				error(handler, "network_error");
			}
		};
		// The handler is registered before post, so it stays strongly reachable for the whole
		// request.
		_enCurso.add(respuestaHttp);
		// Every call is a POST to BASE_URL plus the route. BASE_URL is read when the request is
		// sent, so changing it affects only later requests.
		_cliente.post(BASE_URL + ruta, params, respuestaHttp);
	}

	/**
	 * A null or unrecognized handler type is skipped silently.
	 */
	private static void error(Object handler, String error) {
		if (handler instanceof TaxibleResponseHandler) ((TaxibleResponseHandler) handler).onError(error);
		else if (handler instanceof TaxibleJSONResponseHandler) ((TaxibleJSONResponseHandler) handler).onError(error);
		else if (handler instanceof TaxibleJSONArrayResponseHandler) ((TaxibleJSONArrayResponseHandler) handler).onError(error);
	}

	/** Objetos JSON como HashMap, los anidados también. */
	private static HashMap<String, Object> aMapa(JSONObject json) throws JSONException {
		HashMap<String, Object> mapa = new HashMap<String, Object>();
		Iterator<String> claves = json.keys();
		while (claves.hasNext()) {
			String clave = claves.next();
			Object valor = json.get(clave);
			// Nested objects become nested HashMaps, so equals on the result compares their
			// contents key by key. Other values are kept as they are.
			mapa.put(clave, valor instanceof JSONObject ? aMapa((JSONObject) valor) : valor);
		}
		return mapa;
	}

	private static Escucha escucharCarrera(String journeyId, final TaxibleJourneyListenerHandler handler) {
		Escucha escucha = new Escucha("journey/listen", journeyId) {
			@Override
			void recibido(JSONObject data) throws JSONException {
				HashMap<String, Object> carrera = aMapa(data.getJSONObject("journey"));
				// Only a changed journey map is delivered. The first poll always delivers, because
				// _ultimo starts null.
				if (!carrera.equals(_ultimo)) {
					_ultimo = carrera;
					handler.onDataChanged(carrera);
				}
			}
		};
		// Polling begins before the caller stores the returned Escucha. The reply arrives later,
		// through the client's callback.
		escucha.run();
		return escucha;
	}

	private static void parar(Escucha escucha) {
		// Tolerates null, so callers can pass a field or a map lookup that may be empty.
		if (escucha != null) escucha.parar();
	}

	/** Consulta el servidor cada INTERVALO_ESCUCHA ms (en el hilo principal) hasta que se para. */
	private abstract static class Escucha implements Runnable {
		/**
		 * Bound to the main looper, so every re-poll is posted to the main thread.
		 */
		private final Handler _handler = new Handler(Looper.getMainLooper());
		private final String _ruta;
		private final RequestParams _params;
		/**
		 * Set to false by parar. Every response checks it, because a request already in flight
		 * still completes after parar.
		 */
		private boolean _activa = true;
		/**
		 * The last data delivered, which subclasses compare against to skip unchanged polls. It
		 * starts null.
		 */
		HashMap _ultimo;

		Escucha(String ruta, String id) {
			_ruta = ruta;
			// The driver poll passes a null id, so its requests carry no parameters.
			_params = parametros("id", id);
		}

		@Override
		public void run() {
			enviar(_ruta, _params, new TaxibleJSONResponseHandler() {
				@Override
				public void onSuccess(JSONObject json) {
					// A response that arrives after parar is dropped and schedules nothing.
					if (!_activa) return;
					try {
						// A malformed payload is only logged, and the poll still reschedules, so
						// one bad response does not end polling.
						recibido(json.getJSONObject("data"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// _activa is checked again because recibido may have called parar. Only while
					// the poll is still active is the next one scheduled.
					if (_activa) _handler.postDelayed(Escucha.this, INTERVALO_ESCUCHA);
				}

				@Override
				public void onError(String error) {
					if (!_activa) return;
					fallo(error);
					// The same recheck applies here, since fallo may call parar, as the driver
					// poll does on not_logged.
					if (_activa) _handler.postDelayed(Escucha.this, INTERVALO_ESCUCHA);
				}
			}, false);
		}

		void parar() {
			_activa = false;
			// removeCallbacks drops a poll already waiting in the queue. Together with _activa,
			// this ends the loop whether parar lands between polls or during a request.
			_handler.removeCallbacks(this);
		}

		abstract void recibido(JSONObject data) throws JSONException;

		/**
		 * By default errors are ignored, and the caller reschedules the poll after the interval.
		 */
		void fallo(String error) {
		}
	}
}
