/*
 * A plain mutable holder for one list row. It has eleven text fields and three flags, each with a
 * getter and setter and no checks. Distance, time and amount are kept as display text, not
 * numbers. Any formatting or arithmetic must happen before the setters are called, since nothing
 * here converts. A new instance has every text null and every flag false, so a row counts as an
 * accepted, non-corporate ride unless its flags are set.
 */
package com.brimetra.taxibledriver.model;

/**
 * One row of the rides or reservations lists. The adapters fill it with texts ready to show; esResumen
 * marks the month summary row of the rides list and pendiente a reservation not yet accepted.
 */
public class DatosCarrera {

	/**
	 * Every text field starts null. Readers must allow for fields the adapter never set.
	 */
	private String calle;
	private String localidad;
	private String distancia;
	private String fecha;
	private String dia;
	private String tiempo;
	private String pasajero;
	private String telefono;
	private String importe;
	/**
	 * The identifier is kept as text like the rest, so no numeric comparison happens on it here.
	 */
	private String identificador;
	private String enterpriseName;
	/**
	 * A summary row uses the same class as a ride row. Which texts a summary row carries is up to
	 * the adapter that fills it.
	 */
	private boolean esResumen;
	/**
	 * The corporate flag and enterpriseName are set separately. Nothing here keeps them consistent
	 * with each other.
	 */
	private boolean corporate;
	private boolean pendiente;

	public String getCalle() {
		return calle;
	}

	public void setCalle(String calle) {
		this.calle = calle;
	}

	public String getLocalidad() {
		return localidad;
	}

	public void setLocalidad(String localidad) {
		this.localidad = localidad;
	}

	public String getDistancia() {
		return distancia;
	}

	public void setDistancia(String distancia) {
		this.distancia = distancia;
	}

	public String getFecha() {
		return fecha;
	}

	public void setFecha(String fecha) {
		this.fecha = fecha;
	}

	public String getDia() {
		return dia;
	}

	public void setDia(String dia) {
		this.dia = dia;
	}

	public String getTiempo() {
		return tiempo;
	}

	public void setTiempo(String tiempo) {
		this.tiempo = tiempo;
	}

	public String getPasajero() {
		return pasajero;
	}

	public void setPasajero(String pasajero) {
		this.pasajero = pasajero;
	}

	public String getTelefono() {
		return telefono;
	}

	public void setTelefono(String telefono) {
		this.telefono = telefono;
	}

	public String getImporte() {
		return importe;
	}

	public void setImporte(String importe) {
		this.importe = importe;
	}

	public String getIdentificador() {
		return identificador;
	}

	public void setIdentificador(String identificador) {
		this.identificador = identificador;
	}

	public String getEnterpriseName() {
		return enterpriseName;
	}

	public void setEnterpriseName(String enterpriseName) {
		this.enterpriseName = enterpriseName;
	}

	/**
	 * The boolean getters use the get prefix rather than is, so callers and any tools that look
	 * for isX must use these names.
	 */
	public boolean getEsResumen() {
		return esResumen;
	}

	public void setEsResumen(boolean esResumen) {
		this.esResumen = esResumen;
	}

	public boolean getCorporate() {
		return corporate;
	}

	public void setCorporate(boolean corporate) {
		this.corporate = corporate;
	}

	public boolean getPendiente() {
		return pendiente;
	}

	public void setPendiente(boolean pendiente) {
		this.pendiente = pendiente;
	}

}
