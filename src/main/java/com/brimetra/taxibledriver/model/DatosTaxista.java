/*
 * Holds the driver object taken from a whole response and reads each field through dato. A missing
 * key or a JSON null gives null, and any other value is returned as text. Building never throws,
 * even when data or driver is missing. getFeatures is the only getter that returns an object, and
 * it never returns null.
 */
package com.brimetra.taxibledriver.model;

import org.json.JSONObject;

/**
 * Datos del taxista, leídos de la respuesta entera de obtenerDatosTaxista ({"data":{"driver":{...}}}).
 * Los getters devuelven null cuando el dato no viene.
 */
public class DatosTaxista {

	private final JSONObject taxista;

	public DatosTaxista(JSONObject respuesta) {
		JSONObject data = respuesta.optJSONObject("data");
		JSONObject driver = data != null ? data.optJSONObject("driver") : null;
		// A missing data or driver object falls back to an empty object, so every getter later
		// returns null instead of throwing.
		taxista = driver != null ? driver : new JSONObject();
	}

	private String dato(String clave) {
		// isNull is true both for an absent key and for a JSON null. Any other value goes through
		// optString, so a numeric id such as 42 comes back as "42".
		return taxista.isNull(clave) ? null : taxista.optString(clave);
	}

	public String getIdentificador() {
		return dato("id");
	}

	/** Clave de las invitaciones ("l" + licencia). */
	public String getLicencia() {
		return dato("license");
	}

	/** Número de licencia que se muestra en el perfil. */
	public String getNumLicencia() {
		return dato("license_number");
	}

	public String getNombre() {
		return dato("name");
	}

	public String getApellidos() {
		return dato("surname");
	}

	public String getTelefono() {
		return dato("phone");
	}

	/** Prefijo telefónico sin "+". */
	public String getPrefijo() {
		String prefijo = dato("prefix");
		// Every "+" is removed, not just a leading one, so "+34" becomes "34".
		return prefijo != null ? prefijo.replace("+", "") : null;
	}

	public String getEmail() {
		return dato("email");
	}

	public String getDireccion() {
		return dato("address");
	}

	public String getCodigoPostal() {
		return dato("postal_code");
	}

	public String getLocalidad() {
		return dato("locality");
	}

	public String getProvincia() {
		return dato("province");
	}

	public String getMatricula() {
		return dato("plate");
	}

	public String getMarca() {
		return dato("brand");
	}

	public String getModelo() {
		return dato("model");
	}

	public String getFoto() {
		return dato("photo");
	}

	public String getSimboloMoneda() {
		return dato("currency_symbol");
	}

	public String getRadioId() {
		return dato("radio_id");
	}

	/** Características del taxista, con el id de cada una como clave. */
	public JSONObject getFeatures() {
		JSONObject features = taxista.optJSONObject("features");
		// With no features object, an empty one is returned, so callers can iterate without a null
		// check.
		return features != null ? features : new JSONObject();
	}
}
