// Stand-in for the asInterface side of the MIUI music player's playback service.
package com.media.miui;

import android.os.IBinder;

import com.a.a.IPlaybackService;
import com.a.a.PlaybackServiceStub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Stand-in for the asInterface side of the MIUI music player's playback service. The binder
 * calls themselves are com.a.a's (PlaybackServiceStub / its proxy, descriptor
 * "com.miui.player.IMediaPlaybackService"); this gives them the MiuiPlaybackService type.
 */
public abstract class MiuiPlaybackServiceStub {

	private MiuiPlaybackServiceStub() {
	}

	/**
	 * The MIUI service behind the binder: the local one when it is a MiuiPlaybackService, else
	 * com.a.a's client seen as a MiuiPlaybackService (every call handed on to it). Null for null.
	 */
	public static MiuiPlaybackService asInterface(IBinder binder) {
		if (binder == null) {
			return null;
		}
		final IPlaybackService service = PlaybackServiceStub.asInterface(binder);
		if (service instanceof MiuiPlaybackService) {
			return (MiuiPlaybackService) service;
		}
		InvocationHandler handOn = new InvocationHandler() {
			public Object invoke(Object self, Method method, Object[] args) throws Throwable {
				if (method.getDeclaringClass() == Object.class) {
					if (method.getName().equals("equals")) {
						return self == args[0];
					}
					if (method.getName().equals("hashCode")) {
						return System.identityHashCode(self);
					}
					return "MiuiPlaybackService over " + service;
				}
				try {
					return method.invoke(service, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		};
		return (MiuiPlaybackService) Proxy.newProxyInstance(MiuiPlaybackService.class.getClassLoader(),
				new Class<?>[] { MiuiPlaybackService.class }, handOn);
	}
}
