/*
 * Runs the driver sign-up screen: it collects fourteen text fields, a phone prefix and a chosen
 * radio id, checks them, and sends them to TaxibleAPIClient.addDriver along with the device's
 * ANDROID_ID. The prefix starts from the device locale, and the radio starts empty. Two picker
 * screens can change them through onActivityResult, using request code 700 for the prefix and 600
 * for the radio. The register handler reads both fields when it runs. Messages appear in overlays
 * inside this layout through mostrarAlerta, whose AlertHandler lets callers act when the general
 * alert is closed.
 */
package com.brimetra.taxibledriver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brimetra.taxibledriver.alerts.AlertHandler;
import com.brimetra.taxibledriver.api.TaxibleAPIClient;
import com.brimetra.taxibledriver.api.TaxibleResponseHandler;
import com.brimetra.taxibledriver.model.Iso2Phone;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All state lives in the two String fields below. Every view is looked up again with findViewById
 * each time it is needed, so no view references are kept between calls.
 */
public class RegistroActivity extends Activity {
	/**
	 * Phone prefix sent with the registration. onCreate fills it from the locale country, and a
	 * 700 result from the flag picker replaces it.
	 */
	String prefijo = "";
	/**
	 * Id of the chosen radio. The empty string means none is chosen yet, and the register handler
	 * refuses to submit until a 600 result from the radio picker sets it.
	 */
	String radio = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before setTextfields and the listeners below, because all of them
		// find their views in it.
		setContentView(R.layout.activity_registro);
		
		setTextfields();
		
		// Uses the default locale's country code, for example "ES" for es_ES, as the key for
		// Iso2Phone, so the prefix matches the device region until the user picks a flag.
		Locale locale = Locale.getDefault();
		prefijo = Iso2Phone.getPhone(locale.getCountry());
		Log.d("registro", "prefijo: " +prefijo);
		
		//listener sobre la bandera
		ImageView bandera = (ImageView) findViewById(R.id.bandera);
		// The flag opens the prefix picker. Request code 700 must match the first branch of
		// onActivityResult, or the chosen prefix and flag image are never applied.
		bandera.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		    	Intent intent = new Intent(RegistroActivity.this, PrefijosActivity.class);
		    	startActivityForResult(intent, 700);
		    	// Called right after starting the picker so the custom enter animation replaces
		    	// the default transition.
		    	overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);
		    	
		    }
		});
		
		//listener del botón de la radio
		LinearLayout botonRadios = (LinearLayout) findViewById(R.id.botonRadios);
		// The radio button opens the radio picker with request code 600, which onActivityResult
		// uses to fill the radio field and the city label.
		botonRadios.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		    	Intent intent = new Intent(RegistroActivity.this, RadiosActivity.class);
		    	startActivityForResult(intent, 600);
		    	overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);
		    	
		    }
		});
		
		//listener del botón sólo para clientes
		LinearLayout botonPasajero = (LinearLayout) findViewById(R.id.botonPasajero);
		// Passengers are not registered here. This button hands an ACTION_VIEW intent for the
		// passenger app's store page to whatever app handles the link.
		botonPasajero.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		    	//abrir la página de descarga
		        String urlPubli = "https://play.google.com/store/apps/details?id=com.brimetra.taxible";
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlPubli));
				RegistroActivity.this.startActivity(browserIntent);
		    }
		});
		
		//listener del botón iniciar sesión
		LinearLayout botonIniciarSesion = (LinearLayout) findViewById(R.id.botonIniciarSesion);
		// Signing in means leaving this screen. The keyboard is hidden first so it does not stay
		// on screen over the previous activity, and the overridden finish plays the exit
		// animation.
		botonIniciarSesion.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		    	hideKeyboard();
	            finish();
		    }
		});
		
		//listener del botón condiciones de uso
		LinearLayout botonCondiciones = (LinearLayout) findViewById(R.id.botonCondiciones);
		// Opens the terms-of-use web page in an external app through ACTION_VIEW, leaving this
		// screen and its input intact.
		botonCondiciones.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		    	//abrir la web de condiciones
		        String urlPubli = "http://www.condiciones-app.example";
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlPubli));
				RegistroActivity.this.startActivity(browserIntent);
		    }
		});
		
		//listener del botón registrarse
		LinearLayout botonRegistrar = (LinearLayout) findViewById(R.id.botonRegistrar);
		// Validates in two passes. First, every one of the fourteen fields is checked for
		// emptiness, and no check stops early, so each field shows its own Ok or Error icon. Then
		// one alert is chosen in a fixed order: empty fields, then a missing radio, then a
		// malformed email. Only when none of these apply is addDriver called.
		botonRegistrar.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		    	hideKeyboard();
	            // Starts true and can only be set to false, so it ends true only if all fourteen
	            // fields are non-empty.
	            Boolean todoOk = true;
		    	//comprobar fields rellenados
	            
	            EditText nif = (EditText) findViewById(R.id.editTextNif);
	            // Each field has three icons: a neutral default, Ok and Error. The default is
	            // hidden first, then exactly one of Ok or Error is shown. The same pattern repeats
	            // for every field below.
	            ImageView imageNif = (ImageView) findViewById(R.id.imageNif);
	            imageNif.setVisibility(View.GONE);
	            // Only an empty string counts as missing. The text is not trimmed, so a value of
	            // only spaces passes as filled in.
	            if (nif.getText().toString().equals("")) {
	            	todoOk = false;
	            	ImageView imageNifError = (ImageView) findViewById(R.id.imageNifError);
		            imageNifError.setVisibility(View.VISIBLE);
		            ImageView imageNifOk = (ImageView) findViewById(R.id.imageNifOk);
		            imageNifOk.setVisibility(View.GONE);
	            }
	            else {
	            	ImageView imageNifOk = (ImageView) findViewById(R.id.imageNifOk);
		            imageNifOk.setVisibility(View.VISIBLE);
		            ImageView imageNifError = (ImageView) findViewById(R.id.imageNifError);
		            imageNifError.setVisibility(View.GONE);
	            }
		    	
	            EditText licencia = (EditText) findViewById(R.id.editTextLicencia);
	            ImageView imageLicencia = (ImageView) findViewById(R.id.imageLicencia);
	            imageLicencia.setVisibility(View.GONE);
	            if (licencia.getText().toString().equals("")) {
	            	todoOk = false;
	            	ImageView imageLicenciaError = (ImageView) findViewById(R.id.imageLicenciaError);
		            imageLicenciaError.setVisibility(View.VISIBLE);
		            ImageView imageLicenciaOk = (ImageView) findViewById(R.id.imageLicenciaOk);
		            imageLicenciaOk.setVisibility(View.GONE);
	            }
	            else {
	            	ImageView imageLicenciaOk = (ImageView) findViewById(R.id.imageLicenciaOk);
		            imageLicenciaOk.setVisibility(View.VISIBLE);
		            ImageView imageLicenciaError = (ImageView) findViewById(R.id.imageLicenciaError);
		            imageLicenciaError.setVisibility(View.GONE);
	            }
	            
	            EditText nombre = (EditText) findViewById(R.id.editTextNombre);
	            ImageView imageNombre = (ImageView) findViewById(R.id.imageNombre);
	            imageNombre.setVisibility(View.GONE);
	            if (nombre.getText().toString().equals("")) {
	            	todoOk = false;
	            	ImageView imageNombreError = (ImageView) findViewById(R.id.imageNombreError);
		            imageNombreError.setVisibility(View.VISIBLE);
		            ImageView imageNombreOk = (ImageView) findViewById(R.id.imageNombreOk);
		            imageNombreOk.setVisibility(View.GONE);
	            }
	            else {
	            	ImageView imageNombreOk = (ImageView) findViewById(R.id.imageNombreOk);
		            imageNombreOk.setVisibility(View.VISIBLE);
		            ImageView imageNombreError = (ImageView) findViewById(R.id.imageNombreError);
		            imageNombreError.setVisibility(View.GONE);
	            }
	            
	            EditText apellidos = (EditText) findViewById(R.id.editTextApellidos);
	            ImageView imageApellidos = (ImageView) findViewById(R.id.imageApellidos);
	            imageApellidos.setVisibility(View.GONE);
	            if (apellidos.getText().toString().equals("")) {
	            	todoOk = false;
	            	ImageView imageApellidosError = (ImageView) findViewById(R.id.imageApellidosError);
		            imageApellidosError.setVisibility(View.VISIBLE);
		            ImageView imageApellidosOk = (ImageView) findViewById(R.id.imageApellidosOk);
		            imageApellidosOk.setVisibility(View.GONE);
	            }
	            else {
	            	ImageView imageApellidosOk = (ImageView) findViewById(R.id.imageApellidosOk);
		            imageApellidosOk.setVisibility(View.VISIBLE);
		            ImageView imageApellidosError = (ImageView) findViewById(R.id.imageApellidosError);
		            imageApellidosError.setVisibility(View.GONE);
	            }
	            
	            EditText movil = (EditText) findViewById(R.id.editTextMovil);
	            ImageView imageMovil = (ImageView) findViewById(R.id.imageMovil);
	            imageMovil.setVisibility(View.GONE);
	            if (movil.getText().toString().equals("")) {
	            	todoOk = false;
	            	ImageView imageMovilError = (ImageView) findViewById(R.id.imageMovilError);
		            imageMovilError.setVisibility(View.VISIBLE);
		            ImageView imageMovilOk = (ImageView) findViewById(R.id.imageMovilOk);
		            imageMovilOk.setVisibility(View.GONE);
	            }
	            else {
	            	ImageView imageMovilOk = (ImageView) findViewById(R.id.imageMovilOk);
		            imageMovilOk.setVisibility(View.VISIBLE);
		            ImageView imageMovilError = (ImageView) findViewById(R.id.imageMovilError);
		            imageMovilError.setVisibility(View.GONE);
	            }
	            
	            // For email this check is only for emptiness. The format check comes later and may
	            // switch the Ok icon set here back to Error.
	            final EditText email = (EditText) findViewById(R.id.editTextEmail);
	            ImageView imageEmail = (ImageView) findViewById(R.id.imageEmail);
	            imageEmail.setVisibility(View.GONE);
	            if (email.getText().toString().equals("")) {
	            	todoOk = false;
	            	ImageView imageEmailError = (ImageView) findViewById(R.id.imageEmailError);
		            imageEmailError.setVisibility(View.VISIBLE);
		            ImageView imageEmailOk = (ImageView) findViewById(R.id.imageEmailOk);
		            imageEmailOk.setVisibility(View.GONE);
	            }
	            else {
	            	ImageView imageEmailOk = (ImageView) findViewById(R.id.imageEmailOk);
		            imageEmailOk.setVisibility(View.VISIBLE);
		            ImageView imageEmailError = (ImageView) findViewById(R.id.imageEmailError);
		            imageEmailError.setVisibility(View.GONE);
	            }
	            
	            EditText password = (EditText) findViewById(R.id.editTextPassword);
	            ImageView imagePassword = (ImageView) findViewById(R.id.imagePassword);
	            imagePassword.setVisibility(View.GONE);
	            if (password.getText().toString().equals("")) {
	            	todoOk = false;
	            	ImageView imagePasswordError = (ImageView) findViewById(R.id.imagePasswordError);
		            imagePasswordError.setVisibility(View.VISIBLE);
		            ImageView imagePasswordOk = (ImageView) findViewById(R.id.imagePasswordOk);
		            imagePasswordOk.setVisibility(View.GONE);
	            }
	            else {
	            	ImageView imagePasswordOk = (ImageView) findViewById(R.id.imagePasswordOk);
		            imagePasswordOk.setVisibility(View.VISIBLE);
		            ImageView imagePasswordError = (ImageView) findViewById(R.id.imagePasswordError);
		            imagePasswordError.setVisibility(View.GONE);
	            }
	            
	            EditText direccion = (EditText) findViewById(R.id.editTextDireccion);
	            ImageView imageDireccion = (ImageView) findViewById(R.id.imageDireccion);
	            imageDireccion.setVisibility(View.GONE);
	            if (direccion.getText().toString().equals("")) {
	            	todoOk = false;
	            	ImageView imageDireccionError = (ImageView) findViewById(R.id.imageDireccionError);
		            imageDireccionError.setVisibility(View.VISIBLE);
		            ImageView imageDireccionOk = (ImageView) findViewById(R.id.imageDireccionOk);
		            imageDireccionOk.setVisibility(View.GONE);
	            }
	            else {
	            	ImageView imageDireccionOk = (ImageView) findViewById(R.id.imageDireccionOk);
		            imageDireccionOk.setVisibility(View.VISIBLE);
		            ImageView imageDireccionError = (ImageView) findViewById(R.id.imageDireccionError);
		            imageDireccionError.setVisibility(View.GONE);
	            }
	            
	            EditText codigoPostal = (EditText) findViewById(R.id.editTextCodigoPostal);
	            ImageView imageCodigoPostal = (ImageView) findViewById(R.id.imageCodigoPostal);
	            imageCodigoPostal.setVisibility(View.GONE);
	            if (codigoPostal.getText().toString().equals("")) {
	            	todoOk = false;
	            	ImageView imageCodigoPostalError = (ImageView) findViewById(R.id.imageCodigoPostalError);
		            imageCodigoPostalError.setVisibility(View.VISIBLE);
		            ImageView imageCodigoPostalOk = (ImageView) findViewById(R.id.imageCodigoPostalOk);
		            imageCodigoPostalOk.setVisibility(View.GONE);
	            }
	            else {
	            	ImageView imageCodigoPostalOk = (ImageView) findViewById(R.id.imageCodigoPostalOk);
		            imageCodigoPostalOk.setVisibility(View.VISIBLE);
		            ImageView imageCodigoPostalError = (ImageView) findViewById(R.id.imageCodigoPostalError);
		            imageCodigoPostalError.setVisibility(View.GONE);
	            }
	            
	            EditText localidad = (EditText) findViewById(R.id.editTextLocalidad);
	            ImageView imageLocalidad = (ImageView) findViewById(R.id.imageLocalidad);
	            imageLocalidad.setVisibility(View.GONE);
	            if (localidad.getText().toString().equals("")) {
	            	todoOk = false;
	            	ImageView imageLocalidadError = (ImageView) findViewById(R.id.imageLocalidadError);
		            imageLocalidadError.setVisibility(View.VISIBLE);
		            ImageView imageLocalidadOk = (ImageView) findViewById(R.id.imageLocalidadOk);
		            imageLocalidadOk.setVisibility(View.GONE);
	            }
	            else {
	            	ImageView imageLocalidadOk = (ImageView) findViewById(R.id.imageLocalidadOk);
		            imageLocalidadOk.setVisibility(View.VISIBLE);
		            ImageView imageLocalidadError = (ImageView) findViewById(R.id.imageLocalidadError);
		            imageLocalidadError.setVisibility(View.GONE);
	            }
	            
	            EditText provincia = (EditText) findViewById(R.id.editTextProvincia);
	            ImageView imageProvincia = (ImageView) findViewById(R.id.imageProvincia);
	            imageProvincia.setVisibility(View.GONE);
	            if (provincia.getText().toString().equals("")) {
	            	todoOk = false;
	            	ImageView imageProvinciaError = (ImageView) findViewById(R.id.imageProvinciaError);
		            imageProvinciaError.setVisibility(View.VISIBLE);
		            ImageView imageProvinciaOk = (ImageView) findViewById(R.id.imageProvinciaOk);
		            imageProvinciaOk.setVisibility(View.GONE);
	            }
	            else {
	            	ImageView imageProvinciaOk = (ImageView) findViewById(R.id.imageProvinciaOk);
		            imageProvinciaOk.setVisibility(View.VISIBLE);
		            ImageView imageProvinciaError = (ImageView) findViewById(R.id.imageProvinciaError);
		            imageProvinciaError.setVisibility(View.GONE);
	            }
	            
	            EditText matricula = (EditText) findViewById(R.id.editTextMatricula);
	            ImageView imageMatricula = (ImageView) findViewById(R.id.imageMatricula);
	            imageMatricula.setVisibility(View.GONE);
	            if (matricula.getText().toString().equals("")) {
	            	todoOk = false;
	            	ImageView imageMatriculaError = (ImageView) findViewById(R.id.imageMatriculaError);
		            imageMatriculaError.setVisibility(View.VISIBLE);
		            ImageView imageMatriculaOk = (ImageView) findViewById(R.id.imageMatriculaOk);
		            imageMatriculaOk.setVisibility(View.GONE);
	            }
	            else {
	            	ImageView imageMatriculaOk = (ImageView) findViewById(R.id.imageMatriculaOk);
		            imageMatriculaOk.setVisibility(View.VISIBLE);
		            ImageView imageMatriculaError = (ImageView) findViewById(R.id.imageMatriculaError);
		            imageMatriculaError.setVisibility(View.GONE);
	            }
            
	            EditText marca = (EditText) findViewById(R.id.editTextMarca);
	            ImageView imageMarca = (ImageView) findViewById(R.id.imageMarca);
	            imageMarca.setVisibility(View.GONE);
	            if (marca.getText().toString().equals("")) {
	            	todoOk = false;
	            	ImageView imageMarcaError = (ImageView) findViewById(R.id.imageMarcaError);
		            imageMarcaError.setVisibility(View.VISIBLE);
		            ImageView imageMarcaOk = (ImageView) findViewById(R.id.imageMarcaOk);
		            imageMarcaOk.setVisibility(View.GONE);
	            }
	            else {
	            	ImageView imageMarcaOk = (ImageView) findViewById(R.id.imageMarcaOk);
		            imageMarcaOk.setVisibility(View.VISIBLE);
		            ImageView imageMarcaError = (ImageView) findViewById(R.id.imageMarcaError);
		            imageMarcaError.setVisibility(View.GONE);
	            }
            
	            EditText modelo = (EditText) findViewById(R.id.editTextModelo);
	            ImageView imageModelo = (ImageView) findViewById(R.id.imageModelo);
	            imageModelo.setVisibility(View.GONE);
	            if (modelo.getText().toString().equals("")) {
	            	todoOk = false;
	            	ImageView imageModeloError = (ImageView) findViewById(R.id.imageModeloError);
		            imageModeloError.setVisibility(View.VISIBLE);
		            ImageView imageModeloOk = (ImageView) findViewById(R.id.imageModeloOk);
		            imageModeloOk.setVisibility(View.GONE);
	            }
	            else {
	            	ImageView imageModeloOk = (ImageView) findViewById(R.id.imageModeloOk);
		            imageModeloOk.setVisibility(View.VISIBLE);
		            ImageView imageModeloError = (ImageView) findViewById(R.id.imageModeloError);
		            imageModeloError.setVisibility(View.GONE);
	            }
	            
	            //comprobar email correcto
	            
	            if (todoOk == false) {
	            	// Takes precedence over every other check. The handler's onClose does nothing,
	            	// so closing the alert just returns to the form.
	            	mostrarAlerta(getResources().getString(R.string.error), getResources().getString(R.string.empty_fields), new AlertHandler() {
						@Override
						public void onClose() {}	});
	            }
	            else if (radio.equals("")) {
	            	// Reached only when all fields are filled. A radio must have come back from
	            	// the 600 picker, or radio stays empty and submission is refused.
	            	mostrarAlerta(getResources().getString(R.string.error), getResources().getString(R.string.select_a_radio), new AlertHandler() {
						@Override
						public void onClose() {}	});
	            }
	            else if (isEmailValid(email.getText().toString()) == false) {
	            	// Reached only when every field is filled and a radio is chosen. isEmailValid
	            	// decides the format, and the icons below override the Ok state the emptiness
	            	// check gave the email field.
	            	mostrarAlerta(getResources().getString(R.string.error), getResources().getString(R.string.not_valid_email), new AlertHandler() {
						@Override
						public void onClose() {}	});
	            	
	            	// Forces the email field into the Error state even though it is non-empty, so
	            	// the user can see which field the alert refers to.
	            	ImageView imageEmailDefault = (ImageView) findViewById(R.id.imageEmail);
		            imageEmailDefault.setVisibility(View.GONE);
		            ImageView imageEmailOk = (ImageView) findViewById(R.id.imageEmailOk);
		            imageEmailOk.setVisibility(View.GONE);
		            ImageView imageEmailError = (ImageView) findViewById(R.id.imageEmailError);
		            imageEmailError.setVisibility(View.VISIBLE);
	            }
	            else {
	            	// Swaps the button label for a spinner while the request is pending.
	            	final ProgressBar spinner = (ProgressBar) findViewById(R.id.spinner);
		    		spinner.setVisibility(View.VISIBLE);
		    		
		    		final TextView textoBotonRegistrar = (TextView) findViewById(R.id.textoBotonRegistrar);
		    		textoBotonRegistrar.setVisibility(View.GONE);
		    		
		    		final LinearLayout botonRegistrar = (LinearLayout) findViewById(R.id.botonRegistrar);
		    		// Disabling clicks keeps a second addDriver call from being sent while one is
		    		// in flight. Both onSuccess and onError re-enable the button, so every reply
		    		// restores it.
		    		botonRegistrar.setClickable(false);
		    		
		    		//registrar al usuario
		        	TaxibleAPIClient.addDriver(nif.getText().toString(), licencia.getText().toString(), nombre.getText().toString(), 
		        			apellidos.getText().toString(), movil.getText().toString(), email.getText().toString(), 
		        			password.getText().toString(), direccion.getText().toString(), codigoPostal.getText().toString(), localidad.getText().toString(),
		        			provincia.getText().toString(), matricula.getText().toString(), marca.getText().toString(), modelo.getText().toString(),
		        			prefijo, radio, Secure.getString(getContentResolver(), Secure.ANDROID_ID), 
		        			new TaxibleResponseHandler() {
					        // Restores the spinner, label and clickable state the same way onError
					        // does, then reports success.
					        @Override
					        public void onSuccess() {
					        	final ProgressBar spinner = (ProgressBar) findViewById(R.id.spinner);
					    		spinner.setVisibility(View.GONE);
					    		
					    		final TextView textoBotonRegistrar = (TextView) findViewById(R.id.textoBotonRegistrar);
					    		textoBotonRegistrar.setVisibility(View.VISIBLE);
					    		
					    		final LinearLayout botonRegistrar = (LinearLayout) findViewById(R.id.botonRegistrar);
					    		botonRegistrar.setClickable(true);
					    		
					    		mostrarAlerta(getResources().getString(R.string.info), getResources().getString(R.string.registration_ok), new AlertHandler() {
									@Override
									public void onClose() {
										// The screen closes only once the user dismisses the
										// success alert, so the message is seen before finish runs
										// with its exit animation.
										finish();
									}	});
					        }
					        
					        // The errorString goes straight to mostrarAlerta as the message. If it
					        // is exactly "network_error", the network overlay appears instead of
					        // the general alert.
					        @Override
					        public void onError(String errorString) {
					        	//mostrar mensaje error
					        	final ProgressBar spinner = (ProgressBar) findViewById(R.id.spinner);
					    		spinner.setVisibility(View.GONE);
					    		
					    		final TextView textoBotonRegistrar = (TextView) findViewById(R.id.textoBotonRegistrar);
					    		textoBotonRegistrar.setVisibility(View.VISIBLE);
					    		
					    		final LinearLayout botonRegistrar = (LinearLayout) findViewById(R.id.botonRegistrar);
					    		botonRegistrar.setClickable(true);
					    		
					    		mostrarAlerta(getResources().getString(R.string.error), errorString, new AlertHandler() {
									@Override
									public void onClose() {}	});
					        }
					    });
	            }
		    }
		});
		
	}
	
	public static boolean isEmailValid(String email) {
	    boolean isValid = false;

	    // Local part is word characters, dots or hyphens. Then come one or more labels, each
	    // ending in a dot, and a final part of two or more letters. Digits or hyphens in the final
	    // part make it fail.
	    String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
	    CharSequence inputStr = email;

	    // CASE_INSENSITIVE makes [A-Z] accept lower-case endings such as "com". The pattern is
	    // compiled again on each call.
	    Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
	    Matcher matcher = pattern.matcher(inputStr);
	    if (matcher.matches()) {
	        isValid = true;
	    }
	    return isValid;
	}
	
	/**
	 * Loads two typefaces from the app's assets and applies them. The -300 file goes to all
	 * fourteen input fields and the -500 file to the register button label. It must run after
	 * setContentView, since it finds the views in the layout.
	 */
	public void setTextfields() {
		Typeface font = Typeface.createFromAsset(this.getAssets(), "fonts/MuseoSans-300.ttf");
    	Typeface fontBold = Typeface.createFromAsset(this.getAssets(), "fonts/MuseoSans-500.ttf");
    	
    	EditText nif = (EditText) findViewById(R.id.editTextNif);
    	nif.setTypeface(font);
    	EditText licencia = (EditText) findViewById(R.id.editTextLicencia);
    	licencia.setTypeface(font);
    	EditText nombre = (EditText) findViewById(R.id.editTextNombre);
    	nombre.setTypeface(font);
    	EditText apellidos = (EditText) findViewById(R.id.editTextApellidos);
    	apellidos.setTypeface(font);
    	EditText movil = (EditText) findViewById(R.id.editTextMovil);
    	movil.setTypeface(font);
    	EditText email = (EditText) findViewById(R.id.editTextEmail);
    	email.setTypeface(font);
    	EditText password = (EditText) findViewById(R.id.editTextPassword);
    	password.setTypeface(font);
    	EditText direccion = (EditText) findViewById(R.id.editTextDireccion);
    	direccion.setTypeface(font);
    	EditText codigoPostal = (EditText) findViewById(R.id.editTextCodigoPostal);
    	codigoPostal.setTypeface(font);
    	EditText localidad = (EditText) findViewById(R.id.editTextLocalidad);
    	localidad.setTypeface(font);
    	EditText provincia = (EditText) findViewById(R.id.editTextProvincia);
    	provincia.setTypeface(font);
    	EditText matricula = (EditText) findViewById(R.id.editTextMatricula);
    	matricula.setTypeface(font);
    	EditText marca = (EditText) findViewById(R.id.editTextMarca);
    	marca.setTypeface(font);
    	EditText modelo = (EditText) findViewById(R.id.editTextModelo);
    	modelo.setTypeface(font);
    	
    	// The register label uses the -500 typeface. mostrarAlerta uses the same file for alert
    	// titles and buttons.
    	TextView textoBotonRegistrar = (TextView) findViewById(R.id.textoBotonRegistrar);
    	textoBotonRegistrar.setTypeface(fontBold);
    	
	}
	
	/**
	 * Asks the InputMethodManager to hide the soft keyboard using each of the fourteen fields'
	 * window tokens with flag 0. The register and sign-in buttons call it before submitting or
	 * finishing.
	 */
	public void hideKeyboard() {
    	InputMethodManager imm = (InputMethodManager)getSystemService(
	      Context.INPUT_METHOD_SERVICE);
    	EditText nif = (EditText) findViewById(R.id.editTextNif);
		imm.hideSoftInputFromWindow(nif.getWindowToken(), 0);
		EditText licencia = (EditText) findViewById(R.id.editTextLicencia);
		imm.hideSoftInputFromWindow(licencia.getWindowToken(), 0);
		EditText nombre = (EditText) findViewById(R.id.editTextNombre);
		imm.hideSoftInputFromWindow(nombre.getWindowToken(), 0);
		EditText apellidos = (EditText) findViewById(R.id.editTextApellidos);
		imm.hideSoftInputFromWindow(apellidos.getWindowToken(), 0);
		EditText movil = (EditText) findViewById(R.id.editTextMovil);
		imm.hideSoftInputFromWindow(movil.getWindowToken(), 0);
		EditText email = (EditText) findViewById(R.id.editTextEmail);
		imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
		EditText password = (EditText) findViewById(R.id.editTextPassword);
		imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
		EditText direccion = (EditText) findViewById(R.id.editTextDireccion);
		imm.hideSoftInputFromWindow(direccion.getWindowToken(), 0);
		EditText codigoPostal = (EditText) findViewById(R.id.editTextCodigoPostal);
		imm.hideSoftInputFromWindow(codigoPostal.getWindowToken(), 0);
		EditText localidad = (EditText) findViewById(R.id.editTextLocalidad);
		imm.hideSoftInputFromWindow(localidad.getWindowToken(), 0);
		EditText provincia = (EditText) findViewById(R.id.editTextProvincia);
		imm.hideSoftInputFromWindow(provincia.getWindowToken(), 0);
		EditText matricula = (EditText) findViewById(R.id.editTextMatricula);
		imm.hideSoftInputFromWindow(matricula.getWindowToken(), 0);
		EditText marca = (EditText) findViewById(R.id.editTextMarca);
		imm.hideSoftInputFromWindow(marca.getWindowToken(), 0);
		EditText modelo = (EditText) findViewById(R.id.editTextModelo);
		imm.hideSoftInputFromWindow(modelo.getWindowToken(), 0);
    }
	
	/**
	 * Shows a message in one of two overlays included in this layout. For the exact text
	 * "network_error", the network overlay appears, and the title and handler are ignored, so
	 * handler.onClose is never called on that path. Any other text fills the general alert, and
	 * handler.onClose runs after the user taps its close button.
	 */
	public void mostrarAlerta(String tituloAlerta, String textoAlerta, final AlertHandler handler) {
    	// An exact, case-sensitive comparison. Any other text, including null-free variants like
    	// "Network_error", goes to the general alert.
    	if (textoAlerta.equals("network_error")) {
    		final LinearLayout alertaNetwork = (LinearLayout) findViewById(R.id.include_alerta_network);
    		alertaNetwork.setVisibility(View.VISIBLE);
    		
    		// Tapping anywhere on the network overlay hides it. The listener is set again on each
    		// call, replacing the previous one.
    		alertaNetwork.setOnClickListener(new OnClickListener() {
    		    public void onClick(View v) {
    		        alertaNetwork.setVisibility(View.GONE);
    		    }
    		});
    	}
    	else {
    		// The typefaces are created again on each call rather than shared with setTextfields.
    		Typeface font = Typeface.createFromAsset(this.getAssets(), "fonts/MuseoSans-300.ttf");
    		Typeface fontBold = Typeface.createFromAsset(this.getAssets(), "fonts/MuseoSans-500.ttf");
    		// The same include_alerta view is reused for every message. Title, text and button
    		// label are overwritten each time, so only the latest message shows.
    		final LinearLayout alerta = (LinearLayout) findViewById(R.id.include_alerta);
    		TextView titulo = (TextView) alerta.findViewById(R.id.tituloAlerta);
    		TextView texto = (TextView) alerta.findViewById(R.id.textoAlerta);
    		titulo.setText(tituloAlerta);
    		titulo.setTypeface(fontBold);
    		texto.setText(textoAlerta);
    		texto.setTypeface(font);
    		TextView textoBotonAceptar = (TextView) alerta.findViewById(R.id.textoBotonAceptar);
    		textoBotonAceptar.setText(getResources().getString(R.string.close));
    		textoBotonAceptar.setTypeface(fontBold);
    		
    		// Made visible only after all texts and typefaces are set, so the alert never appears
    		// with stale content.
    		alerta.setVisibility(View.VISIBLE);
    		
    		LinearLayout botonAceptar = (LinearLayout) alerta.findViewById(R.id.botonAceptarAlerta);
    		// The click listener is replaced on every call, so only the handler from the most
    		// recent mostrarAlerta call runs when the alert is closed.
    		botonAceptar.setOnClickListener(new OnClickListener() {
    		    public void onClick(View v) {
    		    	// The alert is hidden before handler.onClose runs. A handler that calls
    		    	// finish, as the success path does, leaves with the overlay already gone.
    		    	LinearLayout alerta = (LinearLayout) findViewById(R.id.include_alerta);
    		    	alerta.setVisibility(View.GONE);
    		    	handler.onClose();
    		    }
    		});
    	}
    }
	
	/**
	 * Every way this screen closes, including the sign-in button and the success alert, goes
	 * through this override, so the custom exit animation always replaces the default one.
	 */
	@Override
	public void finish() {
	    super.finish();
	    overridePendingTransition(R.anim.animation_exit_enter, R.anim.animation_exit_leave);
	}
	
	/**
	 * Applies results from the two pickers started in onCreate. Results that are cancelled or
	 * carry any other request code change nothing, so prefijo and radio keep their previous
	 * values.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// For code 700, the "elegido" extra is a country code such as "ES". It becomes the new
		// prefix through Iso2Phone, and its lower-case form, "es", names the flag drawable.
		if (requestCode == 700 && resultCode == RESULT_OK) {
			String codigo = intent.getStringExtra("elegido");
			prefijo = Iso2Phone.getPhone(codigo);
			System.out.println("Prefijo: " +prefijo);
		    ImageView iconoBandera = (ImageView) findViewById(R.id.bandera);
		    Resources res = getResources();
		    // Flag drawables are looked up by name at runtime with getIdentifier, so their
		    // resource names must be the lower-case country codes the picker returns.
		    String mDrawableName = codigo.toLowerCase();
		    int resID = res.getIdentifier(mDrawableName , "drawable", getPackageName());
		    Drawable drawable = res.getDrawable(resID );
		    iconoBandera.setImageDrawable(drawable );
		}
		else if (requestCode == 600 && resultCode == RESULT_OK) {
			// For code 600, the "elegido" extra becomes the radio id later sent to addDriver,
			// which unblocks the radio check in the register handler. The "ciudad" extra is only
			// shown in the label.
			String idElegido = intent.getStringExtra("elegido");
			String ciudad = intent.getStringExtra("ciudad");
			radio = idElegido;
			TextView textViewCiudadRadio = (TextView) findViewById(R.id.textViewCiudadRadio);
			textViewCiudadRadio.setText(ciudad);
		}
	}
}
