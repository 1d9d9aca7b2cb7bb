package com.teltelio.host;

import android.app.Instrumentation;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

/**
 * Binds as the phone answers them, when a ProgramHost runs the program's services: the bound service is created
 * first (on the main thread, after the caller's code has run on), and the connection gets its binder.
 * Named in robolectric.properties.
 */
@Implements(Instrumentation.class)
public class HostInstrumentation extends ShadowInstrumentation {
	@Override
	protected boolean bindService(Intent intent, ServiceConnection conn, int flags) {
		return answered(intent, flags, () -> super.bindService(intent, conn, flags));
	}

	@Override
	protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection conn) {
		return answered(intent, flags, () -> super.bindService(intent, flags, executor, conn));
	}

	/** Robolectric's bind, once the host has the bound service running; at once when no host runs services. */
	private static boolean answered(Intent intent, int flags, BooleanSupplier bind) {
		ProgramHost host = ProgramHost.runningServices();
		if (host == null) {
			return bind.getAsBoolean();
		}
		new Handler(Looper.getMainLooper()).post(() -> {
			host.answerBind(intent, flags);
			bind.getAsBoolean();
		});
		return true;
	}
}
