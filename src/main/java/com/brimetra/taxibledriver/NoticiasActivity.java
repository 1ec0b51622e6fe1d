/*
 * Requests the news once when the screen is created and shows one list row per news object. The
 * request goes through TaxibleAPIClient.getNews. Its success callback collects the JSON objects
 * under data.news and builds an adapter over them. On error only a log line is written and the
 * list stays empty. Leaving the screen plays the exit animation.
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
 * The news the server has for drivers: title, date and text of each.
 */
public class NoticiasActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_noticias);
		
		// The typeface is loaded once and captured by the adapter, so every row reuses it instead
		// of reading the asset for each row.
		final Typeface font = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-300.ttf");
		final ListView lista = (ListView) findViewById(R.id.contenidoAyudaDriver);
		
		TaxibleAPIClient.getNews(this, new TaxibleJSONResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				final List<JSONObject> noticias = new ArrayList<JSONObject>();
				// A missing data or news key, or an element that is not an object, throws and
				// stops the copy at that point. The rows already collected are still shown, so a
				// bad payload gives a shorter or empty list rather than a crash.
				try {
					JSONArray elementos = response.getJSONObject("data").getJSONArray("news");
					for (int i = 0; i < elementos.length(); i++) {
						noticias.add(elementos.getJSONObject(i));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				lista.setAdapter(new ArrayAdapter<JSONObject>(NoticiasActivity.this, R.layout.item_noticia, noticias) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View fila = convertView;
						// Rows are recycled: a view that scrolled out is reused, and its three
						// texts are always reset, so no stale news shows through.
						if (fila == null) fila = getLayoutInflater().inflate(R.layout.item_noticia, parent, false);
						JSONObject noticia = noticias.get(position);
						TextView titulo = (TextView) fila.findViewById(R.id.tituloNoticia);
						titulo.setText(noticia.optString("title"));
						TextView fecha = (TextView) fila.findViewById(R.id.fechaNoticia);
						fecha.setText(noticia.optString("date"));
						TextView cuerpo = (TextView) fila.findViewById(R.id.cuerpoNoticia);
						cuerpo.setText(noticia.optString("body"));
						cuerpo.setTypeface(font);
						return fila;
					}
				});
			}
			
			@Override
			public void onError(String error) {
				Log.e("Noticias", "Error: " + error);
			}
		});
	}
	
	@Override
	public void finish() {
		super.finish();
		// This runs after super.finish so the custom transition replaces the default one. It
		// applies on every way out, since the default back handling also calls finish.
		overridePendingTransition(R.anim.animation_exit_enter, R.anim.animation_exit_leave);
	}
	
}
