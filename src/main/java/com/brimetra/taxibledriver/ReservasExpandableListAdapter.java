/*
 * Feeds an expandable list of a driver's trip bookings, built from a list of JSON booking objects.
 * refresh sorts the bookings by departure time and rebuilds two parallel lists: group labels and,
 * for each label, the rows under it. Bookings with status "reserved" go into a single leading
 * "PENDIENTES" group. Bookings with status "accepted" are split into one group per calendar day.
 * Each row's buttons call back into the hosting activity with the booking id, so the adapter must
 * be built with a MapaDriverActivity.
 */
package com.brimetra.taxibledriver;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimetra.taxibledriver.model.DatosCarrera;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class ReservasExpandableListAdapter extends BaseExpandableListAdapter {
      
	/**
	 * Inflates views and starts call intents, and is cast to MapaDriverActivity when a row button
	 * is clicked, so any other Activity type fails with ClassCastException on click.
	 */
	private Activity activity;
	/**
	 * Group labels. Entry i labels reservas.get(i); refresh always adds a label and its row list
	 * together, so both lists have the same length.
	 */
	private ArrayList<String> diasConReserva = new ArrayList<String>();
	
	/**
	 * One row list per group, in the same order as diasConReserva.
	 */
	List<List<DatosCarrera>> reservas = new ArrayList<List<DatosCarrera>>();
	
    public ReservasExpandableListAdapter(Activity pActivity) {
        activity = pActivity;
    }
  
    /**
     * Sorts the given list in place and returns that same list. A missing or unparsable
     * date_depart leaves that side compared as the epoch, so such entries sort first.
     */
    static public ArrayList sortArray(ArrayList array){
        //Sorting
        Collections.sort(array, new Comparator<JSONObject>() {
             // Elements must be JSONObject, or the cast in the comparator throws
             // ClassCastException during the sort. A new SimpleDateFormat is built per comparison,
             // using the device's default time zone.
             public int compare(JSONObject lhs, JSONObject rhs) {
                 Date datelid= new Date(0);
                 Date daterid = new Date(0);
                 try {
                     String lid = lhs.getString("date_depart");
                     datelid = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(lid);
                 } catch (Exception e) {
                     e.printStackTrace();
                 }
                 try {
                     String rid = rhs.getString("date_depart");
                     daterid = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(rid);
                 } catch (Exception e) {
                     e.printStackTrace();
                 }

                 return datelid.compareTo(daterid);

             }
        });
        return array;
    }

    /**
     * Rebuilds both lists from scratch on each call. An exception inside one booking only skips
     * that booking, but a group opened before the failure stays, possibly empty.
     */
    public void refresh(ArrayList pedidosArray){
    	diasConReserva = new ArrayList<String>();
    	reservas = new ArrayList<List<DatosCarrera>>();
        // Sorts the caller's list in place, so the caller sees it reordered too.
        pedidosArray=sortArray(pedidosArray);
        
    	String fechaAnterior="";
        // Makes sure the "PENDIENTES" group is created once, only when the first reserved booking
        // is found, so no empty pending group appears.
        Boolean hayPendientes = false;
        for(int i=0;i<pedidosArray.size();i++){
            try {
                JSONObject reserva = (JSONObject) pedidosArray.get(i);
                String status = reserva.getString("status");
                if(status.equals("reserved")) {
                    if (!hayPendientes){
                        hayPendientes=true;
                        diasConReserva.add("PENDIENTES");
                        reservas.add(new ArrayList<DatosCarrera>());
                    }
                    DatosCarrera datos = new DatosCarrera();
                    datos.setCalle(reserva.getJSONObject("origin").getString("address"));
                    datos.setLocalidad(reserva.getJSONObject("origin").getString("locality"));
                    datos.setPasajero(reserva.getJSONObject("user").getString("name") + " " + reserva.getJSONObject("user").getString("surname"));
                    datos.setTelefono(reserva.getJSONObject("user").getString("phone"));
                    // Parsing the full timestamp and reformatting it splits one value into a day
                    // ("yyyy-MM-dd") and a time ("HH:mm"). For example, a 09:05:30 departure gives
                    // the time "09:05".
                    String fecha_reserva=reserva.getString("date_depart");
                    Date date_reserva=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(fecha_reserva);
                    String dia =new SimpleDateFormat("yyyy-MM-dd").format(date_reserva);
                    String hora =new SimpleDateFormat("HH:mm").format(date_reserva);
                    datos.setFecha(hora);
                    datos.setDia(dia);
                    datos.setIdentificador(reserva.getString("id"));
                    datos.setCorporate(reserva.getBoolean("corporate"));
                    if (datos.getCorporate()){
                        datos.setEnterpriseName(reserva.getJSONObject("enterprise").getString("name"));
                    }
                    datos.setPendiente(true);
                    // The last group is always "PENDIENTES" here, because this first pass never
                    // adds any other group.
                    reservas.get(reservas.size()-1).add(datos);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    	// Runs after the pending pass, so when pending bookings exist they are group 0 and the day
    	// groups follow.
    	for(int i=0;i<pedidosArray.size();i++){
    		try {
	    		JSONObject reserva = (JSONObject) pedidosArray.get(i);
	    		String status=reserva.getString("status");
                if(status.equals("accepted")){
                    String fecha_reserva=reserva.getString("date_depart");
                    Date date_reserva=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(fecha_reserva);
                    String dia =new SimpleDateFormat("yyyy-MM-dd").format(date_reserva);
                    // Works only because the list is sorted: accepted bookings for the same day
                    // come one after another, so comparing with the previous day is enough to open
                    // a new group. fechaAnterior starts empty, so the first accepted booking
                    // always opens a group.
                    if(!dia.equals(fechaAnterior)){
                        // Today and tomorrow are worked out at refresh time. A label such as "HOY"
                        // stays as it is until the next refresh, even after midnight.
                        Date now = new Date();
                        String hoy=new SimpleDateFormat("yyyy-MM-dd").format(now);
                        Calendar c = Calendar.getInstance();
                        c.setTime(now);
                        c.add(Calendar.DATE, 1);
                        Date tomorrow = c.getTime();
                        String manana=new SimpleDateFormat("yyyy-MM-dd").format(tomorrow);
                        // For example, two accepted bookings today at 09:00 and 18:30 and one
                        // three days later give the groups "HOY" [09:00, 18:30] and then the plain
                        // "yyyy-MM-dd" label for the later one.
                        if(dia.equals(hoy)){
                            diasConReserva.add("HOY");
                        }else{
                            if(dia.equals(manana)){
                                diasConReserva.add("MAÑANA");
                            }else{
                                diasConReserva.add(dia);
                            }
                        }
                        fechaAnterior=dia;
                        reservas.add(new ArrayList<DatosCarrera>());
                    }
                    String hora =new SimpleDateFormat("HH:mm").format(date_reserva);
                    DatosCarrera datos = new DatosCarrera();
                    datos.setCalle(reserva.getJSONObject("origin").getString("address"));
                    datos.setLocalidad(reserva.getJSONObject("origin").getString("locality"));
                    datos.setPasajero(reserva.getJSONObject("user").getString("name") + " " + reserva.getJSONObject("user").getString("surname"));
                    datos.setTelefono(reserva.getJSONObject("user").getString("phone"));
                    datos.setFecha(hora);
                    datos.setDia(dia);
                    datos.setCorporate(reserva.getBoolean("corporate"));
                    if (datos.getCorporate()){
                        datos.setEnterpriseName(reserva.getJSONObject("enterprise").getString("name"));
                    }
                    datos.setIdentificador(reserva.getString("id"));
                    datos.setPendiente(false);
                    reservas.get(reservas.size()-1).add(datos);
                }
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
        
        System.out.println("Dias con reserva -> "+ diasConReserva);
    	// Tells the ExpandableListView to ask again for counts and views from the new lists.
    	notifyDataSetChanged();
    }

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Unlike getChildrenCount, this does not catch a bad position and throws
		// IndexOutOfBoundsException.
		return reservas.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
        // An out-of-range group position is caught and reported as having no children instead of
        // throwing.
        int res = 0;
		try {
			res = reservas.get(groupPosition).size();
        } catch (Exception e) {}
		return res;
	}

	  /**
	   * Builds a plain white-text row. The height of 64 and left padding of 36 are raw pixels, not
	   * density-independent units.
	   */
	  public TextView getGenericView() {
	        // Layout parameters for the ExpandableListView
	        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
	                ViewGroup.LayoutParams.MATCH_PARENT, 64);
	 
	        TextView textView = new TextView(activity);
	        textView.setLayoutParams(lp);
	        // Center the text vertically
	        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
	        textView.setTextColor(Color.parseColor("#FFFFFF"));
	        // Set the text starting position
	        textView.setPadding(36, 0, 0, 0);
	        return textView;
	    }
	
	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			// convertView is ignored, so every call inflates a new row.
			final View rowparent= View.inflate(activity, R.layout.item_reserva, null);
		
			TextView horaReserva=(TextView) rowparent.findViewById(R.id.textViewHoraReserva);
			horaReserva.setText(reservas.get(groupPosition).get(childPosition).getFecha());
			
			TextView diaReserva=(TextView) rowparent.findViewById(R.id.textViewFechaReserva);
			diaReserva.setText(reservas.get(groupPosition).get(childPosition).getDia());
			
			TextView direccion=(TextView) rowparent.findViewById(R.id.textViewDireccionReserva);
			direccion.setText(reservas.get(groupPosition).get(childPosition).getCalle());
			
			TextView localidad=(TextView) rowparent.findViewById(R.id.textViewLocalidadReserva);
            if (reservas.get(groupPosition).get(childPosition).getCorporate()){
                localidad.setText(reservas.get(groupPosition).get(childPosition).getLocalidad()+"     Empresa: "+reservas.get(groupPosition).get(childPosition).getEnterpriseName());
            } else{
                localidad.setText(reservas.get(groupPosition).get(childPosition).getLocalidad());
            }

            TextView nombrePasajero=(TextView) rowparent.findViewById(R.id.nombrePasajero);
            nombrePasajero.setText(reservas.get(groupPosition).get(childPosition).getPasajero());

            LinearLayout botonLlamar = (LinearLayout)rowparent.findViewById(R.id.botonLlamar);
            // The listeners read reservas by position when clicked, not when the row is bound.
            // After a refresh, the same positions point at the new data.
            botonLlamar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ACTION_CALL dials straight away instead of opening the dialer, which Android
                    // allows only when the app holds the CALL_PHONE permission.
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:"+reservas.get(groupPosition).get(childPosition).getTelefono()));
                    activity.startActivity(callIntent);
                }
            });

            LinearLayout botonSoltar = (LinearLayout)rowparent.findViewById(R.id.botonSoltar);
            botonSoltar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MapaDriverActivity)activity).mostrarAlertSoltarReserva(reservas.get(groupPosition).get(childPosition).getIdentificador());
                }
            });

            // Pending rows show only the accept button. Accepted rows show the release button and
            // the start-trip button. Each branch sets every button's visibility because the row
            // comes freshly inflated from the layout.
            if (reservas.get(groupPosition).get(childPosition).getPendiente()){
                botonSoltar.setVisibility(View.GONE);
               LinearLayout boton = (LinearLayout)rowparent.findViewById(R.id.botonItemReservaPendiente);
                boton.setVisibility(View.VISIBLE);
                LinearLayout boton2 = (LinearLayout)rowparent.findViewById(R.id.botonItemReservaAceptada);
                boton2.setVisibility(View.GONE);
                boton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MapaDriverActivity)activity).mostrarAlertAceptarReserva(reservas.get(groupPosition).get(childPosition).getIdentificador());
                    }
                });
            } else{
                botonSoltar.setVisibility(View.VISIBLE);
                LinearLayout boton = (LinearLayout)rowparent.findViewById(R.id.botonItemReservaPendiente);
                boton.setVisibility(View.GONE);
                LinearLayout boton2 = (LinearLayout)rowparent.findViewById(R.id.botonItemReservaAceptada);
                boton2.setVisibility(View.VISIBLE);
                boton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MapaDriverActivity)activity).mostrarAlertIniciarCarrera(reservas.get(groupPosition).get(childPosition).getIdentificador());
                    }
                });
            }
			
		return rowparent;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return diasConReserva.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return diasConReserva.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// The day label, so a group keeps its id (and its expanded state) when groups shift.
		return diasConReserva.get(groupPosition).hashCode();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A new header view is inflated on each call, like the child rows.
		View rowparent= View.inflate(activity, R.layout.item_mes, null);
		
		TextView mes=(TextView) rowparent.findViewById(R.id.textViewMes);
		mes.setText(diasConReserva.get(groupPosition));

		ImageView flecha=(ImageView) rowparent.findViewById(R.id.flechaMes);
		// The arrow image follows the expanded state passed in by the list, so it is redrawn every
		// time a group opens or closes.
		if(isExpanded){
			flecha.setImageDrawable(activity.getResources().getDrawable(R.drawable.flecha_cerrar));
		}else{
			flecha.setImageDrawable(activity.getResources().getDrawable(R.drawable.flecha_abajo_blanca));
		}
		
		return rowparent;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Rows react only through their buttons' own click listeners, not through the list's item
		// selection.
		return false;
	}

	@Override
	public boolean hasStableIds() {
		// Group ids come from the label hash. Child ids are just the position inside the group.
		return true;
	}

}
