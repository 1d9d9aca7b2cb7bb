package com.teltelio.host;

import android.app.Instrumentation;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.concurrent.Executor;

/**
 * Binds as the phone answers them, when a ProgramHost runs the program's services: the bound service is created
 * first (on the main thread, after the caller's code has run on), and the connection gets its binder.
 * Named in robolectric.properties.
 */
@Implements(Instrumentation.class)
public class HostInstrumentation extends ShadowInstrumentation {
	@Override
	protected boolean bindService(Intent intent, ServiceConnection conn, int flags) {
		ProgramHost host = ProgramHost.runningServices();
		if (host == null) {
			return super.bindService(intent, conn, flags);
		}
		new Handler(Looper.getMainLooper()).post(() -> {
			host.answerBind(intent, flags);
			super.bindService(intent, conn, flags);
		});
		return true;
	}

	@Override
	protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection conn) {
		ProgramHost host = ProgramHost.runningServices();
		if (host == null) {
			return super.bindService(intent, flags, executor, conn);
		}
		new Handler(Looper.getMainLooper()).post(() -> {
			host.answerBind(intent, flags);
			super.bindService(intent, flags, executor, conn);
		});
		return true;
	}
}
