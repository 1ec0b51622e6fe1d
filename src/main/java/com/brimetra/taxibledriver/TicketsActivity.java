/*
 * Requests the driver's tickets once on creation and lists one row per object found under
 * data.tickets. The success callback builds the adapter over the collected objects. An error is
 * only logged and leaves the list empty. Closing the screen plays the exit animation.
 */
package com.brimetra.taxibledriver;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brimetra.taxibledriver.api.TaxibleAPIClient;
import com.brimetra.taxibledriver.api.TaxibleJSONResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The driver's support tickets, each with its title and, once solved, the solved mark.
 */
public class TicketsActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tickets);
		
		final Typeface font = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-300.ttf");
		final ListView lista = (ListView) findViewById(R.id.listView);
		
		// Unlike the news request, this call takes no context, because it saves no read mark in
		// the preferences.
		TaxibleAPIClient.getTickets(new TaxibleJSONResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				final List<JSONObject> tickets = new ArrayList<JSONObject>();
				// A JSONException from a missing key or a non-object element ends the copy there.
				// The tickets read up to that point are still shown.
				try {
					JSONArray elementos = response.getJSONObject("data").getJSONArray("tickets");
					for (int i = 0; i < elementos.length(); i++) {
						tickets.add(elementos.getJSONObject(i));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				lista.setAdapter(new ArrayAdapter<JSONObject>(TicketsActivity.this, R.layout.item_ticket, tickets) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View fila = convertView;
						if (fila == null) fila = getLayoutInflater().inflate(R.layout.item_ticket, parent, false);
						JSONObject ticket = tickets.get(position);
						TextView titulo = (TextView) fila.findViewById(R.id.tituloTicket);
						titulo.setText(ticket.optString("title"));
						titulo.setTypeface(font);
						TextView estado = (TextView) fila.findViewById(R.id.TextViewRelease);
						// The text is set on every bind and only the visibility changes. This
						// stops a recycled row from a solved ticket from keeping the mark on an
						// unsolved one. A missing solved field reads as false and hides the mark.
						estado.setText(R.string.ticket_solved);
						estado.setVisibility(ticket.optBoolean("solved") ? View.VISIBLE : View.GONE);
						return fila;
					}
				});
			}
			
			@Override
			public void onError(String error) {
				Log.e("Tickets", "Error: " + error);
			}
		});
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.animation_exit_enter, R.anim.animation_exit_leave);
	}
	
}
