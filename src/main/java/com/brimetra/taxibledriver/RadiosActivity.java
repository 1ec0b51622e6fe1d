/*
 * Shows the delegations with their cities in an expandable list and returns the tapped city to the
 * caller.
 */
package com.brimetra.taxibledriver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ExpandableListView;

/**
 * Radio picker: delegations, and under each its cities. A city tap returns its id in "elegido" and
 * its name in "ciudad" (request code 600 in Registro).
 */
public class RadiosActivity extends Activity implements RadioOnClickHandler {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_radios);
		
		ExpandableListView lista = (ExpandableListView) findViewById(R.id.listViewRadios);
		// The activity is passed twice: once as the context, and once as the click handler that
		// receives the city.
		lista.setAdapter(new RadiosExpandableListAdapter(this, this));
	}
	
	@Override
	public void onRadioClicked(String id, String city) {
		Intent resultado = new Intent();
		resultado.putExtra("elegido", id);
		resultado.putExtra("ciudad", city);
		// Finishing right after setResult delivers both extras together. Closing with back instead
		// leaves the default cancelled result with no data.
		setResult(RESULT_OK, resultado);
		finish();
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.animation_exit_enter, R.anim.animation_exit_leave);
	}
	
}
