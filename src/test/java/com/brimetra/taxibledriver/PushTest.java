/*
 * Follows a GCM push from the host's RECEIVE broadcast through the app's receiver to
 * GcmIntentService. recibir sets the running-task list, sends the broadcast and runs the main
 * looper. It then builds the service from the intent the receiver started and calls handleIntent
 * directly. The task on top decides whether the map screen is raised, and "show_alert" decides
 * whether a toast appears. Each test then reads the notification posted under NOTIFICATION_ID, the
 * latest toast and the next started activity.
 */
package com.brimetra.taxibledriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

/** A GCM message reaches GcmBroadcastReceiver, which hands it to GcmIntentService. */
public class PushTest extends AppTestBase {

	private final Application app = RuntimeEnvironment.getApplication();

	/** The host's part: the running-task list, the RECEIVE broadcast, and the service started as the receiver asked. */
	private void recibir(String encima, String showAlert) {
		ActivityManager.RunningTaskInfo tarea = new ActivityManager.RunningTaskInfo();
		// The launcher's package on top stands for the app in the background, and the app's own
		// package stands for the app in front.
		tarea.topActivity = new ComponentName(encima, encima + ".Principal");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(tarea));
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("message", "Mañana hay huelga").putExtra("show_alert", showAlert));
		// Runs the receiver, which starts the service from the broadcast.
		shadowOf(Looper.getMainLooper()).idle();
		Intent servicio = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), servicio.getComponent().getClassName());
		// handleIntent runs on the test's thread, so the notification, toast and started screen
		// exist when recibir returns.
		Robolectric.buildIntentService(GcmIntentService.class, servicio).create().handleIntent();
	}

	private String notificacion() {
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(GcmIntentService.NOTIFICATION_ID);
		// The notification carries the push's "message" as its text.
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void pushMessage() {
		recibir("com.android.launcher", "1");
		assertEquals("Mañana hay huelga", notificacion());
		assertEquals("Mañana hay huelga", ShadowToast.getTextOfLatestToast());
		Intent mapa = shadowOf(app).getNextStartedActivity();
		assertEquals(MapaDriverActivity.class.getName(), mapa.getComponent().getClassName());
		// The screen is started from a service, so it needs FLAG_ACTIVITY_NEW_TASK.
		assertTrue((mapa.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void noToastUnlessAskedAndNoRaiseWhenAlreadyInFront() {
		recibir(app.getPackageName(), "0");
		assertEquals("Mañana hay huelga", notificacion());
		assertNull(ShadowToast.getLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
