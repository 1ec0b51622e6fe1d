/*
 * Feeds an expandable list whose groups are delegation JSON objects and whose children are the
 * city JSON objects of each delegation. refresh empties both lists and asks the API for
 * delegations. For each delegation it appends the group to paises and an empty child list to
 * ciudades at the same index, then requests that delegation's cities and fills the slot when they
 * arrive. The list is redrawn after the delegation loop and again after each city reply, so groups
 * can appear before their cities. Tapping a city row passes its id and name to the
 * RadioOnClickHandler.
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
import android.widget.TextView;

import com.brimetra.taxibledriver.api.TaxibleAPIClient;
import com.brimetra.taxibledriver.api.TaxibleJSONArrayResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadiosExpandableListAdapter extends BaseExpandableListAdapter {
	
	private Activity activity;
	/**
	 * Index i of paises is the group whose cities sit at index i of ciudades. refresh replaces
	 * both lists with new ones rather than clearing them.
	 */
	private ArrayList<JSONObject> paises = new ArrayList<JSONObject>();
	List<List<JSONObject>> ciudades = new ArrayList<List<JSONObject>>();
	private RadioOnClickHandler radioOnClick;
	
	/**
	 * Lets the anonymous API callbacks inside refresh call notifyDataSetChanged on this adapter.
	 */
	private final RadiosExpandableListAdapter adapter = this;
	
	public RadiosExpandableListAdapter(Activity act, RadioOnClickHandler radioOnClick) {
		activity = act;
		this.radioOnClick = radioOnClick;
		refresh();
	}
	
	/**
	 * The constructor calls this, so loading starts as soon as the adapter exists. Calling it
	 * again reloads everything from the API.
	 */
	public void refresh() {
		Log.d("Radios", "Refresh radios");
		paises = new ArrayList<JSONObject>();
		ciudades = new ArrayList<List<JSONObject>>();
		// Notifies at once, so the list shows empty while the delegation request is pending.
		notifyDataSetChanged();
		
		TaxibleAPIClient.listDelegations(new TaxibleJSONArrayResponseHandler() {
			
			@Override
			public void onSuccess(JSONArray object) {
				for (int i = 0; i < object.length(); i++){
					try {
						JSONObject delegation = object.getJSONObject(i);
						paises.add(delegation);
						// The empty placeholder is added before the cities request. This way
						// getChildrenCount and the later set at final_i find an entry at this
						// index.
						ciudades.add(new ArrayList<JSONObject>());
						// A final copy of i, because the inner anonymous callback can only capture
						// final locals.
						final int final_i = i;
						
						TaxibleAPIClient.listCities(delegation.getString("id"), new TaxibleJSONArrayResponseHandler() {
							@Override
							public void onSuccess(JSONArray object) {
								ArrayList<JSONObject> list = new ArrayList<JSONObject>();
								for (int j = 0; j < object.length(); j++){
									try {
										list.add(object.getJSONObject(j));
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								// Replaces the whole slot rather than appending, so one reply
								// holds that group's complete city list, and redraws the list.
								ciudades.set(final_i, list);
								adapter.notifyDataSetChanged();
							}
							
							@Override
							public void onError(String errorString) {
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				adapter.notifyDataSetChanged();
			}
			
			@Override
			public void onError(String errorString) {
			}
		});
	}
    public Object getChild(int groupPosition, int childPosition) {
    	return ciudades.get(groupPosition).get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public int getChildrenCount(int groupPosition) {
    	int i = 0;
    	// An index with no list makes get throw, and the empty catch turns that into a count of
    	// zero.
    	try {
    		i = ciudades.get(groupPosition).size();
    	} catch (Exception e){}
        return i;
    }

 
    /**
     * Builds a full-width TextView 64 pixels high, with white, left-aligned, vertically centred
     * text and 36 pixels of left padding.
     */
    public TextView getGenericView() {
        // Layout parameters for the ExpandableListView
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 64);
        TextView textView = new TextView(activity);
        textView.setLayoutParams(lp);
        // Center the text vertically
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        textView.setTextColor(Color.parseColor("#FFFFFF"));
        textView.setPadding(36, 0, 0, 0);
        return textView;
    }

    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
    	// Inflates a fresh row on every call, ignoring convertView, and also loads the typeface
    	// from assets on every call.
    	View rowparent= View.inflate(activity, R.layout.item_radio, null);
        TextView txt = (TextView) rowparent.findViewById(R.id.textViewCiudadRadio);
        try {
			txt.setText(ciudades.get(groupPosition).get(childPosition).getString("city"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        Typeface font = Typeface.createFromAsset(activity.getAssets(), "fonts/MuseoSans-300.ttf");
		txt.setTypeface(font);
        
        // The listener looks the city up again by group and child position when clicked, and
        // passes its "id" and "city" strings to radioOnClick.
        rowparent.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					Log.d("Radio", ciudades.get(groupPosition).get(childPosition).getString("city"));
					radioOnClick.onRadioClicked(ciudades.get(groupPosition).get(childPosition).getString("id"), ciudades.get(groupPosition).get(childPosition).getString("city"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
        
        return rowparent;
    }

    public Object getGroup(int groupPosition) {
        return paises.get(groupPosition);
    }

    public int getGroupCount() {
        return paises.size();
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    	View rowparent= View.inflate(activity, R.layout.item_country, null);
    	TextView country = (TextView) rowparent.findViewById(R.id.textViewCountry);
    	try {
			country.setText(paises.get(groupPosition).getString("delegation"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
    	
    	Typeface font = Typeface.createFromAsset(activity.getAssets(), "fonts/MuseoSans-300.ttf");
    	country.setTypeface(font);
    	
    	ImageView flecha = (ImageView) rowparent.findViewById(R.id.flechaCountry);
    	// The arrow image follows the expanded state: flecha_cerrar_gris when open,
    	// flecha_abajo_gris when closed.
    	if (isExpanded){
    		flecha.setImageDrawable(activity.getResources().getDrawable(R.drawable.flecha_cerrar_gris));
    	} else {
    		flecha.setImageDrawable(activity.getResources().getDrawable(R.drawable.flecha_abajo_gris));
    	} 
    	
    	try {
    		ImageView bandera;
    		
    		// Flag drawable named after the country code
    		String drawable = "drawable/" + paises.get(groupPosition).getString("country_code").toLowerCase();
    		Log.d("Drawable", drawable);
    		bandera = (ImageView) rowparent.findViewById(R.id.bandera);
    		// getIdentifier returns 0 when no drawable has that name, and getDrawable then throws.
    		// The catch below leaves the flag unset but still returns the row. For example, a
    		// country_code of "ES" resolves to drawable/es.
    		bandera.setImageDrawable(activity.getResources().getDrawable(activity.getResources().getIdentifier(drawable, null, activity.getPackageName())));
    		
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	return rowparent;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Ids are the positions themselves, as returned by getGroupId and getChildId.
     */
    public boolean hasStableIds() {
        return true;
    }

}
