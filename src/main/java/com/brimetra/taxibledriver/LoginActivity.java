/*
 * Drives the driver sign-in screen: it styles the views, tries an automatic sign-in when stored
 * credentials exist, validates the typed email and password, and calls TaxibleAPIClient.login,
 * whose callbacks store credentials and open MapaDriverActivity, or else show an error panel. The
 * loading state lives in view visibility and clickability: the Entrar click hides its label, shows
 * the spinner and disables the button, and both login callbacks undo that. Alerts are panels
 * inside the layout, shown by mostrarAlerta and mostrarAlertaInicioSesion. When MapaDriverActivity
 * returns, onActivityResult clears the form and hides the autologin overlay.
 */
package com.brimetra.taxibledriver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.brimetra.taxibledriver.alerts.AlertHandler;
import com.brimetra.taxibledriver.alerts.AlertInicioSesionHandler;
import com.brimetra.taxibledriver.api.TaxibleAPIClient;
import com.brimetra.taxibledriver.api.TaxibleResponseHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		Crashlytics.start(this); //Iniciar Crashytics
		
		setContentView(R.layout.activity_login);
		
		// The three weights are loaded once here and reused: 700 for the title and the Entrar
		// label, 500 for ordinary labels, 300 for the input fields.
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-500.ttf"); 
		Typeface fontBold = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-700.ttf");
		Typeface fontLight = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-300.ttf");
		
		//Login automatico
		ImageView imageViewAutoLogin = (ImageView) findViewById(R.id.imageViewAutoLogin);
		ImageView spinnerAutoLogin = (ImageView) findViewById(R.id.spinnerAutoLogin);
		
		// These keys are written by onSuccess after a manual sign-in; a missing key reads as the
		// empty default, which counts as having no stored credentials.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String user = settings.getString("user", "");
		String pass = settings.getString("pass", "");
		
		// Both values must be non-empty to try autologin; for example, a stored user with an empty
		// pass skips it and leaves the form for manual entry.
		if(!user.equals("") && !pass.equals("")){
			imageViewAutoLogin.setVisibility(View.VISIBLE);
			spinnerAutoLogin.setVisibility(View.VISIBLE);
			
			// The spinner's background must be an AnimationDrawable or this cast throws
			// ClassCastException; starting it runs the frame animation while the request is
			// pending.
			AnimationDrawable frameAnimation = (AnimationDrawable) spinnerAutoLogin.getBackground();
			frameAnimation.start();
			
			Log.d("Login", "Iniciar sesión automáticamente");
			// Called before the remaining views are styled and given listeners; the form fields
			// are still empty here, so onSuccess will not overwrite the stored pair.
			login(user, pass);
		}
		else{
			Log.d("Login", "No se ha podido realizar el login automatico");
		}
		
				
		TextView titulo = (TextView) findViewById(R.id.tituloTaxible);
		titulo.setTypeface(fontBold);
		TextView subtitulo = (TextView) findViewById(R.id.subtituloTaxista);
		subtitulo.setTypeface(font);
		
		EditText editEmail = (EditText) findViewById(R.id.editTextEmail);
		editEmail.setTypeface(fontLight);
		
		EditText editPassword = (EditText) findViewById(R.id.editTextPassword);
		editPassword.setTypeface(fontLight);
		
		
		TextView entrar = (TextView) findViewById(R.id.textViewEntrar);
		entrar.setTypeface(fontBold);
		
		TextView olvidaste = (TextView) findViewById(R.id.textViewOlvidaste);
		olvidaste.setTypeface(font);
		
		TextView registrate = (TextView) findViewById(R.id.textViewRegistrate1);
		registrate.setTypeface(font);
		
		TextView registrate2 = (TextView) findViewById(R.id.textViewRegistrate2);
		registrate2.setTypeface(font);
		
		TextView pasajero = (TextView) findViewById(R.id.textViewPasajero);
		pasajero.setTypeface(font);
		
		
		LinearLayout botonEntrar = (LinearLayout) findViewById(R.id.botonEntrar);
		// Flow on click: hide the keyboard, check each field for emptiness, then check the email
		// format, and only then lock the button and call login.
		botonEntrar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d("Login", "Boton entrar pulsado");
				
				EditText editEmail = (EditText) findViewById(R.id.editTextEmail);
				EditText editPassword = (EditText) findViewById(R.id.editTextPassword);
				
				//Ocultar el teclado
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				// Both fields share one window, but the call is made for each field's token.
				imm.hideSoftInputFromWindow(editEmail.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(editPassword.getWindowToken(), 0);
				
								
				Boolean todoOk = true;
				
				//Comprobar el email
				if(editEmail.getText().toString().equals("")){
					todoOk = false;
					
					((ImageView) findViewById(R.id.imageEmail)).setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageEmailOk)).setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageEmailError)).setVisibility(View.VISIBLE);
				}
				else{
					((ImageView) findViewById(R.id.imageEmail)).setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageEmailOk)).setVisibility(View.VISIBLE);
					((ImageView) findViewById(R.id.imageEmailError)).setVisibility(View.GONE);
				}
				
				
				//Comprobar la contraseña
				if(editPassword.getText().toString().equals("")){
					todoOk = false;
					
					((ImageView) findViewById(R.id.imagePassword)).setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imagePasswordOk)).setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imagePasswordError)).setVisibility(View.VISIBLE);
				}
				else{
					((ImageView) findViewById(R.id.imagePassword)).setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imagePasswordOk)).setVisibility(View.VISIBLE);
					((ImageView) findViewById(R.id.imagePasswordError)).setVisibility(View.GONE);
				}
			

				
				// The format check runs only when both fields are filled; an empty field gets the
				// user_and_password alert instead.
				if(todoOk){
					//Comprobar el formato del email
					if( isEmailValid( editEmail.getText().toString() ) ){
						//Mostrar indicador de carga y ocultar el texto entrar
						ProgressBar spinner = (ProgressBar) findViewById(R.id.spinner);
						// Spinner shown and label hidden as a pair; the login callbacks reverse
						// both.
						spinner.setVisibility(View.VISIBLE);
						TextView entrar = (TextView) findViewById(R.id.textViewEntrar);
						entrar.setVisibility(View.GONE);
						
						LinearLayout botonEntrar = (LinearLayout) findViewById(R.id.botonEntrar);
						// Disabling the button blocks a second request while one is pending; only
						// the onSuccess and onError callbacks in login make it clickable again.
						botonEntrar.setClickable(false);
						
						
						// Values are passed as typed, with no trimming, so a trailing space in the
						// email fails isEmailValid before this point is reached.
						login(editEmail.getText().toString(), editPassword.getText().toString());					
					}
					else{
						// Reached for a filled but badly formed email such as "driver@host", which
						// has no dot; the email icon is set back to error even though the
						// emptiness check had set it to ok.
						mostrarAlerta(getResources().getString(R.string.error), 
								getResources().getString(R.string.email_wrong), 
								new AlertHandler() {
							
							// Nothing else to do on close; mostrarAlerta has already hidden the
							// panel.
							@Override
							public void onClose() {
								
							}
						});
						
						((ImageView) findViewById(R.id.imageEmail)).setVisibility(View.GONE);
						((ImageView) findViewById(R.id.imageEmailOk)).setVisibility(View.GONE);
						((ImageView) findViewById(R.id.imageEmailError)).setVisibility(View.VISIBLE);
					}
				}
				else{
					mostrarAlerta(getResources().getString(R.string.error), 
							getResources().getString(R.string.user_and_password), 
							new AlertHandler() {
						
						@Override
						public void onClose() {
							
						}
					});
				}
				
			}
		});
		
		//Pasar a la pantalla registrate
		LinearLayout botonRegistrate = (LinearLayout) findViewById(R.id.botonRegistrate);
		botonRegistrate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Plain startActivity with no result, so coming back here does not clear the form.
				Intent intent = new Intent(LoginActivity.this, RegistroActivity.class);
		        startActivity(intent);
		        
		        //Animacion de cambio de pantalla
		        overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);
			}
		});
		
		//Botón olvidaste
		LinearLayout botonOlvidaste = (LinearLayout) findViewById(R.id.botonOlvidaste);
		botonOlvidaste.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same screen the login error panel's reset button opens.
				Intent intent = new Intent(LoginActivity.this, RecuperaActivity.class);
		        startActivity(intent);
		        
		        //Animacion de cambio de pantalla
		        overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);
			}
		});
		
		//Boton ser pasajero
		LinearLayout botonPasajero = (LinearLayout) findViewById(R.id.botonPasajero);
		botonPasajero.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//Pasar a la aplicacion de pasajero en la playstore
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.brimetra.taxible"));
				// Opens the passenger app's store page through whichever app handles the
				// ACTION_VIEW link.
				startActivity(browserIntent);
			}
		});
		
	}
	
	/**
	 * Shared by autologin and the Entrar button; the callbacks undo the UI state of both,
	 * whichever one started the request.
	 */
	public void login(String user, String pass){
		
		TaxibleAPIClient.login(user, pass, new TaxibleResponseHandler() {

			@Override
			public void onSuccess() {
				Log.d("Login", "success");
				
				//No mostrar el indicador de carga y mostrar el texto entrar
				ProgressBar spinner = (ProgressBar) findViewById(R.id.spinner);
				// Undoes the loading state set by the Entrar click; after autologin this state was
				// never set, so these calls change nothing.
				spinner.setVisibility(View.GONE);
				TextView entrar = (TextView) findViewById(R.id.textViewEntrar);
				entrar.setVisibility(View.VISIBLE);
				LinearLayout botonEntrar = (LinearLayout) findViewById(R.id.botonEntrar);
				botonEntrar.setClickable(true);
				
				//Guardamos las credenciales de acceso
				//Autologin, si ya habia un inicio de sesion y se crea una nueva no guarda nada
				EditText editEmail = (EditText) findViewById(R.id.editTextEmail);
				EditText editPassword = (EditText) findViewById(R.id.editTextPassword);
				if( !editEmail.getText().toString().equals("") && !editPassword.getText().toString().equals("") ){
					Log.d("Login", "Guardamos las credenciales de acceso");
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("user", editEmail.getText().toString());
					editor.putString("pass", editPassword.getText().toString());
					// commit writes before returning, so the credentials are stored before the map
					// screen is opened.
					editor.commit();
				}
				
				
				Intent intent = new Intent(LoginActivity.this, MapaDriverActivity.class);
				// Request code 1 brings control back to onActivityResult, which resets the form
				// whatever the code or result.
				startActivityForResult(intent, 1);
		        
		        //Animacion de cambio de pantalla
		        overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);
			}

			@Override
			public void onError(String errorString) {
				Log.d("Login", "error: "+errorString);
				
				//Ocultar el indicador de autologin
				ImageView imageViewAutoLogin = (ImageView) findViewById(R.id.imageViewAutoLogin);
				ImageView spinnerAutoLogin = (ImageView) findViewById(R.id.spinnerAutoLogin);
				// Hiding the overlay after a failed autologin reveals the form so the user can
				// type credentials.
				imageViewAutoLogin.setVisibility(View.GONE);
				spinnerAutoLogin.setVisibility(View.GONE);
				
				
				//Si habia un error no mostrar el indicador de carga y mostrar el texto entrar
				ProgressBar spinner = (ProgressBar) findViewById(R.id.spinner);
				spinner.setVisibility(View.GONE);
				TextView entrar = (TextView) findViewById(R.id.textViewEntrar);
				entrar.setVisibility(View.VISIBLE);
				LinearLayout botonEntrar = (LinearLayout) findViewById(R.id.botonEntrar);
				botonEntrar.setClickable(true);
				
				
				
				// errorString may be the sentinel "network_error" or a string resource name;
				// mostrarAlertaInicioSesion handles both.
				mostrarAlertaInicioSesion(errorString,
						new AlertInicioSesionHandler() {

					// The panel is already hidden, so the user can edit the fields and press
					// Entrar again.
					@Override
					public void onVolverIntentar() {
									
					}

					@Override
					public void onRestablecer() {
						Intent intent = new Intent(LoginActivity.this, RecuperaActivity.class);
				        startActivity(intent);
				        
				        //Animacion de cambio de pantalla
				        overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);
					};
				});
				
			}
			
		});
	}
	
	
	public void mostrarAlerta(String tituloAlerta, String textoAlerta, final AlertHandler handler) {
		
		// The sentinel shows the network panel, which hides itself on tap; handler.onClose is
		// never called on this path.
		if(textoAlerta.equals("network_error")){
			//Mostrar alerta error red
			final LinearLayout alertaNetwork = (LinearLayout) findViewById(R.id.include_alerta_network);
			alertaNetwork.setVisibility(View.VISIBLE);
			alertaNetwork.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					alertaNetwork.setVisibility(View.GONE);
				}
			});
		}
		else{
		
			// Text with an underscore is treated as a resource name: "email_wrong" is looked up as
			// string/email_wrong in this package.
			if(textoAlerta.contains("_")){
				//Obtener el string localizado
				int stringID = getResources().getIdentifier("string/"+textoAlerta, null, getPackageName());
				
				// getIdentifier returns 0 when no such resource exists; the raw text is then shown
				// as it is.
				if(stringID != 0){
					textoAlerta = getResources().getString(stringID);
				}
			}
			
			
			// The weights differ from onCreate: 300 for body text, 500 for the title and button.
			Typeface font = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-300.ttf"); 
			Typeface fontBold = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-500.ttf");
			
			LinearLayout alerta = (LinearLayout) findViewById(R.id.include_alerta);
			TextView titulo = (TextView) alerta.findViewById(R.id.tituloAlerta);
			TextView texto = (TextView) alerta.findViewById(R.id.textoAlerta);
			titulo.setText(tituloAlerta);
			titulo.setTypeface(fontBold);
			texto.setText(textoAlerta);
			texto.setTypeface(font);
			
			TextView textoBotonAceptar = (TextView) alerta.findViewById(R.id.textoBotonAceptar);
			textoBotonAceptar.setText( getResources().getString(R.string.accept) );
			textoBotonAceptar.setTypeface(fontBold);
			
			
			alerta.setVisibility(View.VISIBLE);
			
			LinearLayout botonAceptar = (LinearLayout) alerta.findViewById(R.id.botonAceptarAlerta);
			// setOnClickListener replaces any earlier listener, so only the handler from the
			// latest call runs when the panel is closed.
			botonAceptar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((LinearLayout) findViewById(R.id.include_alerta)).setVisibility(View.GONE);
					handler.onClose();
				}
			});
			
		}
		
	}
	
	
	/**
	 * Resolves text the same way as mostrarAlerta, but uses a fixed title and offers two buttons,
	 * each of which hides the panel before calling its handler method.
	 */
	public void mostrarAlertaInicioSesion(String text, final AlertInicioSesionHandler handler){
		
		if(text.equals("network_error")){
			//Mostrar alerta error red
			final LinearLayout alertaNetwork = (LinearLayout) findViewById(R.id.include_alerta_network);
			alertaNetwork.setVisibility(View.VISIBLE);
			
			alertaNetwork.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					alertaNetwork.setVisibility(View.GONE);
				}
			});
		}
		else{
			if(text.contains("_")){
				//Obtener el string localizado
				int stringID = getResources().getIdentifier("string/"+text, null, getPackageName());
				if(stringID != 0){
					text = getResources().getString(stringID);
				}
			}
			
			
			
			Typeface font = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-300.ttf"); 
			Typeface fontBold = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-500.ttf");
			
			// Panel separate from the include_alerta panel, so both could be visible at once.
			LinearLayout alerta = (LinearLayout) findViewById(R.id.include_alerta_inicio_sesion);
			TextView titulo = (TextView) alerta.findViewById(R.id.tituloAlerta);
			TextView texto = (TextView) alerta.findViewById(R.id.textoAlerta);
			titulo.setText(getResources().getString(R.string.login_failed_title));
			titulo.setTypeface(fontBold);
			texto.setText(text);
			texto.setTypeface(font);
			
			TextView textoBotonVolverIntentar = (TextView) alerta.findViewById(R.id.textoBotonVolverIntentar);
			textoBotonVolverIntentar.setText( getResources().getString(R.string.try_again));
			textoBotonVolverIntentar.setTypeface(fontBold);
			
			TextView textoBotonRestablecer = (TextView) alerta.findViewById(R.id.textoBotonRestablecer);
			textoBotonRestablecer.setText( getResources().getString(R.string.reset_password));
			textoBotonRestablecer.setTypeface(fontBold);
			
			
			alerta.setVisibility(View.VISIBLE);
			
			LinearLayout botonVolverIntentar = (LinearLayout) alerta.findViewById(R.id.botonVolverIntentar);
			botonVolverIntentar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((LinearLayout) findViewById(R.id.include_alerta_inicio_sesion)).setVisibility(View.GONE);
					// Panel hidden before the handler runs, so a handler that opens another screen
					// leaves no panel behind.
					handler.onVolverIntentar();
				}
			});
			
			LinearLayout botonRestablecer = (LinearLayout) alerta.findViewById(R.id.botonRestablecer);
			botonRestablecer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((LinearLayout) findViewById(R.id.include_alerta_inicio_sesion)).setVisibility(View.GONE);
					handler.onRestablecer();
				}
			});
		}
		
	}
	
	
	/*
	 * metodo callback cuando se destruye la actividad MapaDriverActivity
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Resets the screen after MapaDriverActivity finishes: the autologin overlay is hidden,
		// the fields are emptied and the icons go back to neutral, so a later sign-in starts from
		// a blank form.
		super.onActivityResult(requestCode, resultCode, data);
		
		//Ocultar y limpiar los textos
		//Ocultar el indicador de autologin
		ImageView imageViewAutoLogin = (ImageView) findViewById(R.id.imageViewAutoLogin);
		ImageView spinnerAutoLogin = (ImageView) findViewById(R.id.spinnerAutoLogin);
		imageViewAutoLogin.setVisibility(View.GONE);
		spinnerAutoLogin.setVisibility(View.GONE);
		
		((EditText) findViewById(R.id.editTextEmail)).setText("");
		((EditText) findViewById(R.id.editTextPassword)).setText("");
		
		((ImageView) findViewById(R.id.imageEmail)).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.imageEmailOk)).setVisibility(View.GONE);
		((ImageView) findViewById(R.id.imageEmailError)).setVisibility(View.GONE);
		((ImageView) findViewById(R.id.imagePassword)).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.imagePasswordOk)).setVisibility(View.GONE);
		((ImageView) findViewById(R.id.imagePasswordError)).setVisibility(View.GONE);
	}
	
	
	/*
	 * Comprueba si el email tiene un formato valido
	 * @param email String el email a checkear
	 * @return boolean true si tiene formato valido false si no
	 */
	public static boolean isEmailValid(String email) {
		boolean isValid = false;

		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
		CharSequence inputStr = email;

		// The pattern is compiled again on every call; matches() requires the whole string to fit,
		// not just a part of it.
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}
	
	
}
