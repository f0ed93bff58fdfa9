package com.bradevik.bittersam;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Robolectric's own ResultReceiver shadow calls onReceiveResult on the sending thread. Android
 * posts it to the receiver's Handler when it has one, as RequestManager expects (its listeners
 * touch views on the main thread). This shadow does as Android does.
 */
@Implements(ResultReceiver.class)
public class MainThreadResultReceiver {

	@RealObject
	private ResultReceiver mReal;

	@Implementation
	protected void send(final int resultCode, final Bundle resultData) {
		Handler handler = ReflectionHelpers.getField(mReal, "mHandler");
		Runnable receive = new Runnable() {
			@Override
			public void run() {
				ReflectionHelpers.callInstanceMethod(mReal, "onReceiveResult", ClassParameter.from(int.class, resultCode),
						ClassParameter.from(Bundle.class, resultData));
			}
		};
		if (handler != null) {
			handler.post(receive);
		} else {
			receive.run();
		}
	}
}
