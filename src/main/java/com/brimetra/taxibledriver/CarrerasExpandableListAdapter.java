/*
 * Shows a driver's ride history as an expandable list with one group per month. refresh() swaps in
 * empty lists, asks the server for the months that have rides, and adds a label and an empty child
 * list for each month. It then sends one request per month. Each answer fills that month's list
 * with ride rows in server order, adds a final summary row with the month's totals, and redraws
 * the view. meses and carreras are parallel, so index i of one belongs with index i of the other.
 * getChildView picks the ride layout or the summary layout from each row's summary flag.
 */
package com.brimetra.taxibledriver;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimetra.taxibledriver.api.TaxibleAPIClient;
import com.brimetra.taxibledriver.api.TaxibleJSONResponseHandler;
import com.brimetra.taxibledriver.model.DatosCarrera;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarrerasExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Group labels, each the month name in upper case followed by the year; meses.get(i) labels
     * carreras.get(i).
     */
    private ArrayList<String> meses = new ArrayList<String>();
    /**
     * Child rows per group. refresh() replaces this list with a new object instead of clearing it,
     * which lets in-flight callbacks detect by identity that their load is stale.
     */
    List<List<DatosCarrera>> carreras = new ArrayList<List<DatosCarrera>>();
    /**
     * Alias for this, needed inside the anonymous response handlers, where this would mean the
     * handler.
     */
    private final CarrerasExpandableListAdapter adapter = this;
    private Activity activity;
    /**
     * Appended after every money amount, both on each ride row and in the monthly total.
     */
    private String currency_symbol;
    /**
     * The first load starts at once, so the list shows no groups until the month request answers.
     */
    public CarrerasExpandableListAdapter(Activity activity, String currency_symbol)
    {
        this.activity=activity;
        this.currency_symbol=currency_symbol;
        refresh();
    }

    public void refresh()
    {
        Log.d("Carreras","Refresh carreras");
        meses = new ArrayList<>();
        carreras = new ArrayList<>();
        // This load's lists: its answers are dropped once another refresh() has replaced them.
        final List<List<DatosCarrera>> carrerasCarga = carreras;
        // Redraws right away so the old groups disappear before any answer arrives.
        notifyDataSetChanged();
        TaxibleAPIClient.obtenerHistoricoTaxista(new TaxibleJSONResponseHandler(){
            @Override
            public void onSuccess(JSONObject response) {
                if (carreras != carrerasCarga) return;
                try {
                    JSONArray elementos = response.getJSONArray("data");
                    for (int i = 0; i < elementos.length(); i++) {
                        JSONObject row = elementos.getJSONObject(i);
                        int month = row.getInt("month");
                        int year = row.getInt("year");
                        // The server's month is 1-based and getMonths() is 0-based, so month 3
                        // reads index 2; names follow the default locale.
                        String nombreMes=new DateFormatSymbols().getMonths()[month-1];
                        meses.add(nombreMes.toUpperCase()+" "+year);
                        // The empty child list is added before its request is sent, so index num
                        // already exists whatever order the month answers come back in.
                        carreras.add(new ArrayList<DatosCarrera>());
                        // Copy of the loop index that the handler captures; it fixes which group
                        // this month's rides go into.
                        final int num = i;
                        TaxibleAPIClient.obtenerHistoricoTaxistaMonthYear(month, year, new TaxibleJSONResponseHandler() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                try {
                                    JSONArray elementos = response.getJSONArray("data");
                                    int totalTiempo = 0;
                                    float totalImporte = 0;
                                    float totalKilometros = 0;
                                    for (int i = 0; i < elementos.length(); i++) {
                                        JSONObject row = elementos.getJSONObject(i);
                                        DatosCarrera dato = new DatosCarrera();
                                        dato.setCalle(row.getString("origin"));
                                        // Distance arrives in metres and is shown in km with width
                                        // 6: 12345 becomes 12.345, printed as " 12.35 km.".
                                        dato.setDistancia(String.format("%6.2f km.", row.getDouble("distance") / 1000));
                                        totalKilometros += row.getDouble("distance") / 1000;

                                        // If date_depart does not parse, the ride keeps no date
                                        // text but is still added.
                                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        try {
                                            Date dateDepart = format.parse(row.getString("date_depart"));
                                            SimpleDateFormat dayg = new SimpleDateFormat("d");
                                            String dia = dayg.format(dateDepart);
                                            SimpleDateFormat hourg = new SimpleDateFormat("HH:mm");
                                            String hour = hourg.format(dateDepart);
                                            // For a departure on day 5 at 14:30 this gives
                                            // day_at_time1, "5", day_at_time2, "14:30", joined by
                                            // spaces.
                                            dato.setFecha(activity.getResources().getString(R.string.day_at_time1) + " " + dia + " " + activity.getResources().getString(R.string.day_at_time2) + " " + hour);
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }

                                        // Duration is in seconds and is shown as minutes:seconds
                                        // with no hour part, so 3725 gives min 62, seg 5 and
                                        // "62:05".
                                        int tiempo = row.getInt("duration");
                                        int seg = tiempo % 60;
                                        int min = tiempo / 60;
                                        dato.setTiempo(String.format("%02d:%02d", min, seg));
                                        totalTiempo += tiempo;


                                        dato.setPasajero(activity.getResources().getString(R.string.journey_passenger)+" "+row.getString("passenger"));
                                        dato.setTelefono(activity.getResources().getString(R.string.journey_phone) + " " + row.getString("phone") + " " +activity.getResources().getString(R.string.journey_amount)+ " " +String.format("%6.2f ", row.getDouble("price"))+currency_symbol);
                                        // Totals add up the raw values, not the rounded strings,
                                        // so the monthly sum can differ slightly from the sum of
                                        // the shown amounts.
                                        totalImporte += row.getDouble("price");
                                        dato.setEsResumen(false);
                                        // If refresh() has replaced the lists since this request
                                        // started, group num belongs to another load. In that case
                                        // the ride rows and the summary row are dropped.
                                        if (carreras == carrerasCarga)
                                            carreras.get(num).add(dato);

                                    }

                                    // Added after the loop, so the summary row is the last child
                                    // of each month whose request succeeded. A month whose request
                                    // fails keeps an empty group.
                                    DatosCarrera dato = new DatosCarrera();
                                    dato.setEsResumen(true);
                                    int seg = totalTiempo % 60;
                                    int min = totalTiempo / 60;
                                    // Same minutes:seconds split as for each ride, applied to the
                                    // month's total seconds.
                                    dato.setTiempo(String.format("\u231A  %s %02d:%02d",  activity.getResources().getString(R.string.total_time),min, seg));
                                    dato.setDistancia(String.format("%s %6.2f %s",  activity.getResources().getString(R.string.distance_and_amount1),totalKilometros,activity.getResources().getString(R.string.km)));
                                    dato.setImporte(String.format("%s %6.2f ",activity.getResources().getString(R.string.distance_and_amount2), totalImporte)+currency_symbol);
                                    if (carreras == carrerasCarga)
                                        carreras.get(num).add(dato);

                                    // Redraws once per month answer, so groups fill in one at a
                                    // time as their requests return.
                                    adapter.notifyDataSetChanged();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }


                            }

                            @Override
                            public void onError(String error) {
                                Log.e("Carreras", "Error: " + error);
                            }
                        });
                    }

                    // Redraws after all month labels are added, so the headers appear before any
                    // rides arrive.
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String error) {
                Log.e("Carreras", "Error: " + error);
            }
        });

    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // No bounds check here, unlike getChildrenCount.
        return carreras.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        // Returns 0 instead of throwing when groupPosition has no list.
        int result = 0;
        try{
            result = carreras.get(groupPosition).size();
        }catch(Exception e){
        }
        return result;
    }

    /**
     * Builds a row 64 px high with white text, left-aligned and vertically centred, with a 36 px
     * left inset.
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
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        View rowparent;
        // The summary flag chooses the layout. convertView is ignored, so every call inflates a
        // new row.
        if (!carreras.get(groupPosition).get(childPosition).getEsResumen()) {
            rowparent = View.inflate(activity, R.layout.item_carrera, null);

            TextView numero = (TextView) rowparent.findViewById(R.id.textViewNumero);
            // Numbering is 1-based and zero-padded to two digits: childPosition 0 shows "#01". The
            // summary row is last, so it does not shift these numbers.
            numero.setText("#"+String.format("%02d",childPosition+1));

            final LinearLayout carrera = (LinearLayout) rowparent.findViewById(R.id.linearItemCarrera);
            final LinearLayout detalle = (LinearLayout) rowparent.findViewById(R.id.linearItemDetalle);
            final ImageView flechaCarrera = (ImageView) rowparent.findViewById(R.id.flechaCarrera);

            TextView textViewCarrera1 = (TextView) rowparent.findViewById(R.id.textViewCarrera1);
            textViewCarrera1.setText(carreras.get(groupPosition).get(childPosition).getFecha()+" "+carreras.get(groupPosition).get(childPosition).getDistancia()+"  ⌚ "+carreras.get(groupPosition).get(childPosition).getTiempo());
            TextView textViewCarrera2 = (TextView) rowparent.findViewById(R.id.textViewCarrera2);
            textViewCarrera2.setText(carreras.get(groupPosition).get(childPosition).getCalle());

            TextView textViewDetalle1 = (TextView) rowparent.findViewById(R.id.textViewDetalle1);
            textViewDetalle1.setText(carreras.get(groupPosition).get(childPosition).getPasajero());
            TextView textViewDetalle2 = (TextView) rowparent.findViewById(R.id.textViewDetalle2);
            textViewDetalle2.setText(carreras.get(groupPosition).get(childPosition).getTelefono());

            // Tapping the ride header shows or hides the detail section and switches the arrow to
            // match. This state lives only in the inflated view, so it resets whenever the row is
            // rebuilt.
            carrera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (detalle.getVisibility() == View.VISIBLE){
                        detalle.setVisibility(View.GONE);
                        flechaCarrera.setImageDrawable(activity.getResources().getDrawable(R.drawable.flecha_abajo_gris));
                    }
                    else
                    {
                        detalle.setVisibility(View.VISIBLE);
                        flechaCarrera.setImageDrawable(activity.getResources().getDrawable(R.drawable.flecha_cerrar_gris));
                    }
                }
            });

        }
        else
        {
            rowparent = View.inflate(activity, R.layout.item_carrera_resumen, null);
            TextView textViewResumen1 = (TextView) rowparent.findViewById(R.id.textViewResumen1);
            // Distance, amount and time totals, in the text formats built in refresh().
            textViewResumen1.setText(carreras.get(groupPosition).get(childPosition).getDistancia());
            TextView textViewResumen2 = (TextView) rowparent.findViewById(R.id.textViewResumen2);
            textViewResumen2.setText(carreras.get(groupPosition).get(childPosition).getImporte());
            TextView textViewResumen3 = (TextView) rowparent.findViewById(R.id.textViewResumen3);
            textViewResumen3.setText(carreras.get(groupPosition).get(childPosition).getTiempo());

        }

        return rowparent;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return meses.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return meses.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,  View convertView, ViewGroup parent) {

        View rowparent = View.inflate(activity, R.layout.item_mes, null);
        TextView mes = (TextView) rowparent.findViewById(R.id.textViewMes);
        mes.setText(meses.get(groupPosition));
        // The typeface is loaded from the assets again on each call.
        mes.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/MuseoSans-300.ttf"));


        ImageView flecha= (ImageView) rowparent.findViewById(R.id.flechaMes);

        // The arrow follows the expanded state that the list passes in.
        if (isExpanded) {
            flecha.setImageDrawable(activity.getResources().getDrawable(R.drawable.flecha_cerrar));

        }
        else
            flecha.setImageDrawable(activity.getResources().getDrawable(R.drawable.flecha_abajo_blanca));

        return rowparent;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        // The ids are the positions themselves, which can point to different data after refresh()
        // replaces the lists.
        return true;
    }
}
