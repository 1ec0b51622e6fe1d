/*
 * Runs a screen with two forms: a password-reset request that needs only a non-empty email, and a
 * support ticket that needs email, subject and description filled in and the email to pass
 * isEmailValid. Both forms send through TaxibleAPIClient and report results through mostrarAlerta.
 * mostrarAlerta fills and shows an overlay included in the layout, or shows a separate network
 * overlay when the message is "network_error". Icons next to each field switch between neutral, ok
 * and error images to mark that field's state. A successful send shows a confirmation, and closing
 * it hides the keyboard and finishes the activity with a custom exit animation.
 */
package com.brimetra.taxibledriver;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brimetra.taxibledriver.alerts.AlertHandler;
import com.brimetra.taxibledriver.api.TaxibleAPIClient;
import com.brimetra.taxibledriver.api.TaxibleResponseHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RecuperaActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(R.layout.activity_recuperar_pass);

        // Cargar fuentes
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-300.ttf");
		Typeface fontBold = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-700.ttf");
        
		TextView titulo = (TextView) findViewById(R.id.tituloTaxible);
		titulo.setTypeface(fontBold);

		EditText editEmail = (EditText) findViewById(R.id.editTextEmail);
		editEmail.setTypeface(font);
		
		// Volver
		ImageView botonVolver = (ImageView) findViewById(R.id.botonVolver);
		// The back arrow hides the keyboard before finishing, so it does not stay open over the
		// previous screen.
		botonVolver.setOnClickListener(new  View.OnClickListener() {
			public void onClick(View v) {
				hideKeyboard();
				finish();
			}
		});
		
        // Botón restablecer contraseña
		TextView restablecer  = (TextView) findViewById(R.id.textViewRestablecer);
		restablecer.setTypeface(fontBold);
		
		LinearLayout botonRestablecer = (LinearLayout) findViewById(R.id.botonRestablecer);
		botonRestablecer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The outer editEmail local is not final, so the listener looks the field up again
				// by id.
				EditText editEmail = (EditText) findViewById(R.id.editTextEmail);
				
				InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editEmail.getWindowToken(), 0);
				
				// Only emptiness is checked on this path, and isEmailValid is not called. A
				// non-empty value switches the email icon to its ok image before the request is
				// sent.
				if (!editEmail.getText().toString().equals("")) {
					ImageView imageEmail = (ImageView) findViewById(R.id.imageEmail);
					imageEmail.setVisibility(View.GONE);
					ImageView imageEmailOk = (ImageView) findViewById(R.id.imageEmailOk);
					imageEmailOk.setVisibility(View.VISIBLE);
					ImageView imageEmailError = (ImageView) findViewById(R.id.imageEmailError);
					imageEmailError.setVisibility(View.GONE);
					
					// The spinner replaces the button label while the request runs.
					ProgressBar spinner = (ProgressBar) findViewById(R.id.spinner);
					spinner.setVisibility(View.VISIBLE);
					TextView texto = (TextView) findViewById(R.id.textViewRestablecer);
					texto.setVisibility(View.GONE);
					
					LinearLayout botonRestablecer = (LinearLayout) findViewById(R.id.botonRestablecer);
					// Disabling the button keeps a second reset request from starting while one is
					// pending. Both callbacks below turn it back on.
					botonRestablecer.setClickable(false);
					
					TaxibleAPIClient.restablecerPassword(editEmail.getText().toString(), new TaxibleResponseHandler() {
						@Override
						public void onSuccess() {
							Log.d("Recuperar", "success");
							// Closing this alert hides the keyboard and finishes the activity. The
							// spinner and button restore below run right after the alert is shown,
							// not after it is closed.
							mostrarAlerta(getResources().getString(R.string.info), getResources().getString(R.string.new_password_sended), new AlertHandler() {
								@Override
								public void onClose() {
									hideKeyboard();
									finish();
								}
							});
							
							ProgressBar spinner = (ProgressBar) findViewById(R.id.spinner);
							spinner.setVisibility(View.GONE);
							TextView texto = (TextView) findViewById(R.id.textViewRestablecer);
							texto.setVisibility(View.VISIBLE);
							LinearLayout botonRestablecer = (LinearLayout) findViewById(R.id.botonRestablecer);
							botonRestablecer.setClickable(true);
						}
						
						@Override
						public void onError(String errorString) {
							Log.d("Recuperar", "error: " +errorString);
							// The server's error text is shown as-is. The value "network_error" is
							// sent to the network overlay by mostrarAlerta instead of the titled
							// alert.
							mostrarAlerta(getResources().getString(R.string.error), errorString, new AlertHandler() {
								@Override
								public void onClose() {
									
								}
							});
							
							ProgressBar spinner = (ProgressBar) findViewById(R.id.spinner);
							spinner.setVisibility(View.GONE);
							TextView texto = (TextView) findViewById(R.id.textViewRestablecer);
							texto.setVisibility(View.VISIBLE);
							LinearLayout botonRestablecer = (LinearLayout) findViewById(R.id.botonRestablecer);
							botonRestablecer.setClickable(true);
						}
					});
					
				} else {
					// The email is empty, so its icon switches to the error image and an
					// email_missed alert follows.
					ImageView imageEmail = (ImageView) findViewById(R.id.imageEmail);
					imageEmail.setVisibility(View.GONE);
					ImageView imageEmailOk = (ImageView) findViewById(R.id.imageEmailOk);
					imageEmailOk.setVisibility(View.GONE);
					ImageView imageEmailError = (ImageView) findViewById(R.id.imageEmailError);
					imageEmailError.setVisibility(View.VISIBLE);
					Log.d("Recuperar", "email vacio");
					mostrarAlerta(getResources().getString(R.string.error), getResources().getString(R.string.email_missed), new AlertHandler() {
						@Override
						public void onClose() {
							
						}
					});
				}
			}
		});
		
		// Formulario incidencia
		EditText editEmailIncidencia = (EditText) findViewById(R.id.EditTextEmailIncidencia);
		editEmailIncidencia.setTypeface(font);
		
		EditText editAsunto = (EditText) findViewById(R.id.EditTextAsunto);
		editAsunto.setTypeface(font);
		
		EditText editDescripcion = (EditText) findViewById(R.id.EditTextDescripcion);
		editDescripcion.setTypeface(font);

		// Botón enviar incidencia
		LinearLayout botonEnviarIncidencia = (LinearLayout) findViewById(R.id.botonEnviarIncidencia);
		// The ticket button is not disabled while a request is pending, unlike the reset button.
		botonEnviarIncidencia.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				EditText editEmailIncidencia = (EditText) findViewById(R.id.EditTextEmailIncidencia);
				EditText editAsunto = (EditText) findViewById(R.id.EditTextAsunto);
				EditText editDescripcion = (EditText) findViewById(R.id.EditTextDescripcion);		
				
				// All three field checks run even after one fails, so a single tap updates every
				// field's icon. This flag records whether any field was empty.
				Boolean todoOk = true;
				
				if (editEmailIncidencia.getText().toString().equals("")) {
					todoOk = false;
					ImageView imageEmail = (ImageView) findViewById(R.id.imageEmailIncidencia);
					imageEmail.setVisibility(View.GONE);
					ImageView imageEmailOk = (ImageView) findViewById(R.id.imageEmailIncidenciaOk);
					imageEmailOk.setVisibility(View.GONE);
					ImageView imageEmailError = (ImageView) findViewById(R.id.imageEmailIncidenciaError);
					imageEmailError.setVisibility(View.VISIBLE);
				} else {
					ImageView imageEmail = (ImageView) findViewById(R.id.imageEmailIncidencia);
					imageEmail.setVisibility(View.GONE);
					ImageView imageEmailOk = (ImageView) findViewById(R.id.imageEmailIncidenciaOk);
					imageEmailOk.setVisibility(View.VISIBLE);
					ImageView imageEmailError = (ImageView) findViewById(R.id.imageEmailIncidenciaError);
					imageEmailError.setVisibility(View.GONE);
				}
				
				if (editAsunto.getText().toString().equals("")) {
					todoOk = false;
					ImageView imageAsunto = (ImageView) findViewById(R.id.imageAsunto);
					imageAsunto.setVisibility(View.GONE);
					ImageView imageAsuntoOk = (ImageView) findViewById(R.id.imageAsuntoOk);
					imageAsuntoOk.setVisibility(View.GONE);
					ImageView imageAsuntoError = (ImageView) findViewById(R.id.imageAsuntoError);
					imageAsuntoError.setVisibility(View.VISIBLE);
				} else {
					ImageView imageAsunto = (ImageView) findViewById(R.id.imageAsunto);
					imageAsunto.setVisibility(View.GONE);
					ImageView imageAsuntoOk = (ImageView) findViewById(R.id.imageAsuntoOk);
					imageAsuntoOk.setVisibility(View.VISIBLE);
					ImageView imageAsuntoError = (ImageView) findViewById(R.id.imageAsuntoError);
					imageAsuntoError.setVisibility(View.GONE);
				}
				
				if (editDescripcion.getText().toString().equals("")) {
					todoOk = false;
					ImageView imageDescripcion = (ImageView) findViewById(R.id.imageDescripcion);
					imageDescripcion.setVisibility(View.GONE);
					ImageView imageDescripcionOk = (ImageView) findViewById(R.id.imageDescripcionOk);
					imageDescripcionOk.setVisibility(View.GONE);
					ImageView imageDescripcionError = (ImageView) findViewById(R.id.imageDescripcionError);
					imageDescripcionError.setVisibility(View.VISIBLE);
				} else {
					ImageView imageDescripcion = (ImageView) findViewById(R.id.imageDescripcion);
					imageDescripcion.setVisibility(View.GONE);
					ImageView imageDescripcionOk = (ImageView) findViewById(R.id.imageDescripcionOk);
					imageDescripcionOk.setVisibility(View.VISIBLE);
					ImageView imageDescripcionError = (ImageView) findViewById(R.id.imageDescripcionError);
					imageDescripcionError.setVisibility(View.GONE);
				}
				
				// Emptiness is checked first and email format second. A blank email never reaches
				// isEmailValid.
				if (todoOk) { // Enviar incidencia
					if (isEmailValid(editEmailIncidencia.getText().toString())) {
						// The ticket is sent with the email, subject and description exactly as
						// typed.
						TaxibleAPIClient.addTicket(editEmailIncidencia.getText().toString(), editAsunto.getText().toString(), editDescripcion.getText().toString(), new TaxibleResponseHandler() {
							@Override
							public void onSuccess() {
								mostrarAlerta(getResources().getString(R.string.info), getResources().getString(R.string.support_ticket_sended), new AlertHandler() {
									@Override
									public void onClose() {
										// A sent ticket finishes the screen only when its
										// confirmation alert is closed.
										hideKeyboard();
										finish();
									}
								});
							}
							
							@Override
							public void onError(String errorString) {
								mostrarAlerta(getResources().getString(R.string.error), errorString, new AlertHandler() {
									@Override
									public void onClose() {
										
									}
								});
							}
						});
					} else {
						// The email passed the emptiness check above, which set its ok icon. A
						// failed format check switches it back to the error image.
						ImageView imageEmail = (ImageView) findViewById(R.id.imageEmailIncidencia);
						imageEmail.setVisibility(View.GONE);
						ImageView imageEmailOk = (ImageView) findViewById(R.id.imageEmailIncidenciaOk);
						imageEmailOk.setVisibility(View.GONE);
						ImageView imageEmailError = (ImageView) findViewById(R.id.imageEmailIncidenciaError);
						imageEmailError.setVisibility(View.VISIBLE);
						
						mostrarAlerta(getResources().getString(R.string.error), getResources().getString(R.string.not_valid_email), new AlertHandler() {
							@Override
							public void onClose() {
								
							}
						});
					}
				} else { // Mostrar alerta, campos vacíos
					// One shared empty_fields alert covers any combination of blank fields. The
					// per-field icons show which ones are blank.
					mostrarAlerta(getResources().getString(R.string.error), getResources().getString(R.string.empty_fields), new AlertHandler() {
						@Override
						public void onClose() {
							
						}
					});
				}
			}
		});
		
		// Literal Enviar incidencia
		TextView textoEnviarIncidencia = (TextView) findViewById(R.id.textoEnviarIncidencia);
		textoEnviarIncidencia.setTypeface(fontBold);
    }
	
	/**
	 * Sends a hide request with each of the four text fields' window tokens, so the keyboard
	 * closes whichever field had focus.
	 */
	public void hideKeyboard(){
		InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		EditText email = (EditText) findViewById(R.id.editTextEmail);
		imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
		EditText asunto = (EditText) findViewById(R.id.EditTextAsunto);
		imm.hideSoftInputFromWindow(asunto.getWindowToken(), 0);
		EditText descripcion = (EditText) findViewById(R.id.EditTextDescripcion);
		imm.hideSoftInputFromWindow(descripcion.getWindowToken(), 0);
		EditText emailIncidencia = (EditText) findViewById(R.id.EditTextEmailIncidencia);
		imm.hideSoftInputFromWindow(emailIncidencia.getWindowToken(), 0);
	}
	
	/**
	 * Two display modes are chosen by the message text. "network_error" shows the network overlay,
	 * which hides itself on tap and never calls handler. Any other text fills the titled alert,
	 * and its OK button hides the alert and then calls handler.onClose.
	 */
	public void mostrarAlerta(String tituloAlerta, String textoAlerta, final AlertHandler handler) {
		if (textoAlerta.equals("network_error")) {
			final LinearLayout alertaNetwork = (LinearLayout) findViewById(R.id.include_alerta_network);
			alertaNetwork.setVisibility(View.VISIBLE);
			alertaNetwork.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					alertaNetwork.setVisibility(View.GONE);
				}
			});
		} else {
			// Cargar fuentes
	        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-300.ttf");
	        // The title and button use the 500 weight here, while onCreate uses 700 for its bold
	        // text.
	        Typeface fontBold = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-500.ttf");
			
			LinearLayout alerta = (LinearLayout) findViewById(R.id.include_alerta);
			// Title
			TextView titulo = (TextView) alerta.findViewById(R.id.tituloAlerta);
			TextView texto = (TextView) alerta.findViewById(R.id.textoAlerta);
			
			titulo.setText(tituloAlerta);
			titulo.setTypeface(fontBold);
			texto.setText(textoAlerta);
			texto.setTypeface(font);
			
			TextView textoBotonAceptar = (TextView) alerta.findViewById(R.id.textoBotonAceptar);
			// The button label is set in code as "Aceptar" rather than loaded from string
			// resources.
			textoBotonAceptar.setText("Aceptar");
			textoBotonAceptar.setTypeface(fontBold);
			
			alerta.setVisibility(View.VISIBLE);
			LinearLayout botonAceptar = (LinearLayout) alerta.findViewById(R.id.botonAceptarAlerta);
			
			// Setting the listener replaces the one from any earlier call, so only the latest
			// alert's handler runs on OK.
			botonAceptar.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					LinearLayout li = (LinearLayout) findViewById(R.id.include_alerta);
					li.setVisibility(View.GONE);
					handler.onClose();
				}
			});
		}
	}
	
	public static boolean isEmailValid(String email) {
		boolean isValid = false;
		
		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
		CharSequence inputStr = email;
		
		// CASE_INSENSITIVE lets the [A-Z] ending also accept lowercase letters such as "es".
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()) {
		    isValid = true;
		}
		return isValid;
	}

	@Override 
	public void finish() {
	    super.finish();
	    // The exit animation is set after super.finish. Every finish call in this class, including
	    // the back arrow and both success alerts, therefore leaves with the same transition.
	    overridePendingTransition(R.anim.animation_exit_enter,R.anim.animation_exit_leave);
	}
}
