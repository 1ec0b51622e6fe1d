/*
 * Builds the list of country codes from Iso2Phone, sorts it by the country name in the device's
 * language, and lets the user pick one. Each row shows a flag drawable looked up by the lowercase
 * code, the localized name and the dialling prefix. A tap puts the code in the result intent and
 * closes the screen, so the caller receives it in onActivityResult.
 */
package com.brimetra.taxibledriver;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brimetra.taxibledriver.model.Iso2Phone;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Prefix picker: the countries of Iso2Phone by name, with flag and dialling prefix. A tap returns
 * the country code in "elegido" (request code 700 in Registro and the profile).
 */
public class PrefijosActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prefijos);
		
		final Typeface font = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-300.ttf");
		final List<String> codigos = new ArrayList<String>(Iso2Phone.getAll().keySet());
		// The default locale's collator orders names with accents and case as that language
		// expects. An accented initial therefore sorts next to its base letter instead of after
		// every plain one.
		final Collator collator = Collator.getInstance();
		Collections.sort(codigos, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				return collator.compare(nombrePais(lhs), nombrePais(rhs));
			}
		});
		
		ListView lista = (ListView) findViewById(R.id.listViewPrefijos);
		lista.setAdapter(new ArrayAdapter<String>(this, R.layout.item_prefijo, codigos) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View fila = convertView;
				if (fila == null) fila = getLayoutInflater().inflate(R.layout.item_prefijo, parent, false);
				String codigo = codigos.get(position);
				ImageView bandera = (ImageView) fila.findViewById(R.id.bandera);
				// The drawable is looked up by name at run time. For example, code "GB" looks for
				// a drawable named "gb", and getIdentifier returns 0 when the package has none by
				// that name.
				bandera.setImageResource(getResources().getIdentifier(codigo.toLowerCase(), "drawable", getPackageName()));
				TextView pais = (TextView) fila.findViewById(R.id.textPais);
				pais.setText(nombrePais(codigo));
				pais.setTypeface(font);
				TextView prefijo = (TextView) fila.findViewById(R.id.textPrefijo);
				prefijo.setText(Iso2Phone.getPhone(codigo));
				prefijo.setTypeface(font);
				return fila;
			}
		});
		
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent resultado = new Intent();
				resultado.putExtra("elegido", codigos.get(position));
				setResult(RESULT_OK, resultado);
				finish();
			}
		});
	}
	
	private String nombrePais(String codigo) {
		// A locale with an empty language and only the country code gives the country's display
		// name in the device's current language.
		return new Locale("", codigo).getDisplayCountry();
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.animation_exit_enter, R.anim.animation_exit_leave);
	}
	
}
