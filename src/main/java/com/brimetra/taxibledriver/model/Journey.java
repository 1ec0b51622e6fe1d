/*
 * Builds an immutable journey from one JSON object in the constructor and exposes the values
 * through plain getters. Required keys are read with get calls and throw JSONException when
 * absent, so no half-built Journey exists. Optional keys use opt calls or isNull and fall back to
 * false, "", an empty array or null. Both dates pass through fecha, which gives null when a date
 * is absent or unreadable.
 */
package com.brimetra.taxibledriver.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Una carrera (o reserva) tal como la da el back-end en data.journey.
 */
public class Journey {

	private final String id;
	private final String status;
	private final double latitude;
	private final double longitude;
	private final String address;
	private final String locality;
	private final boolean corporate;
	private final String enterpriseName;
	private final String passengerName;
	private final String passengerPhone;
	private final String numPassengers;
	private final JSONArray features;
	private final String indications;
	private final Date datePicked;
	private final Date dateLocal;

	public Journey(JSONObject journey) throws JSONException {
		// Required: id, status, origin with lat, lon, address and locality, and user with name. A
		// missing one throws.
		id = journey.getString("id");
		status = journey.getString("status");
		JSONObject origin = journey.getJSONObject("origin");
		latitude = origin.getDouble("lat");
		longitude = origin.getDouble("lon");
		address = origin.getString("address");
		locality = origin.getString("locality");
		// optBoolean gives false when "corporate" is absent.
		corporate = journey.optBoolean("corporate");
		JSONObject enterprise = journey.optJSONObject("enterprise");
		// enterpriseName is null with no enterprise object, but "" when the object exists without
		// a name.
		enterpriseName = enterprise != null ? enterprise.optString("name") : null;
		JSONObject user = journey.getJSONObject("user");
		// A missing surname gives the name plus a trailing space, for example "Ana ".
		passengerName = user.getString("name") + " " + user.optString("surname");
		passengerPhone = user.optString("phone");
		// The passenger count is kept as text, and is "" when absent.
		numPassengers = journey.optString("passengers");
		JSONArray lista = journey.optJSONArray("features");
		features = lista != null ? lista : new JSONArray();
		// null when the key is absent or JSON null, unlike the phone and passenger count, which
		// fall back to "".
		indications = journey.isNull("indications") ? null : journey.optString("indications");
		datePicked = fecha(journey, "date_picked");
		dateLocal = fecha(journey, "date_local");
	}

	private static Date fecha(JSONObject journey, String clave) {
		try {
			// The format is "yyyy-MM-dd HH:mm:ss", for example "2024-05-03 08:20:00", read in the
			// device's default time zone. A new formatter per call keeps formatter state out of
			// this object.
			return journey.isNull(clave) ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(journey.optString(clave));
		} catch (ParseException e) {
			// An unreadable date becomes null, the same as a missing one, so callers cannot tell
			// the two apart.
			return null;
		}
	}

	public String getId() {
		return id;
	}

	public String getStatus() {
		return status;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getAddress() {
		return address;
	}

	public String getLocality() {
		return locality;
	}

	public boolean getCorporate() {
		return corporate;
	}

	public String getEnterpriseName() {
		return enterpriseName;
	}

	public String getPassengerName() {
		return passengerName;
	}

	public String getPassengerPhone() {
		return passengerPhone;
	}

	public String getNumPassengers() {
		return numPassengers;
	}

	public JSONArray getFeatures() {
		return features;
	}

	public String getIndications() {
		return indications;
	}

	public Date getDatePicked() {
		return datePicked;
	}

	public Date getDateLocal() {
		return dateLocal;
	}
}
