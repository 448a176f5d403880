/*
 * Started-only service: onBind returns null, so clients can start and stop it but cannot bind to
 * it.
 */
package com.tc.sg;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The guide's main service, stopped when the user leaves through the exit dialog.
 */
public class SGService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
