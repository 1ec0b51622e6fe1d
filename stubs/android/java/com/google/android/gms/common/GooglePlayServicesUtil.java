// Stand-in for Google Play services' GooglePlayServicesUtil: the Play services of a phone are not rebuilt here,
// so they answer as installed (SUCCESS), and no error is one the user can fix.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return false;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		// An empty Dialog here, unlike Play services, whose dialog explains the error.
		return new Dialog(activity);
	}
}
