// Helper of the music player binder stand-ins (com.android.music, com.htc.music, com.google.android.b.a).
package com.android.music;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper of the music player binder stand-ins (com.android.music, com.htc.music,
 * com.google.android.b.a): carries calls of a player interface across a binder the way generated
 * AIDL code does. The client side is a proxy that writes the interface token and the arguments
 * into a Parcel and transacts; the service side reads them back and calls the implementation.
 * Each method's transaction code is its place (from FIRST_CALL_TRANSACTION) among the
 * interface's methods sorted by name and parameter types, so both sides agree. Arguments and
 * results may be int, long, boolean, String, int[] or long[].
 */
public final class AidlBridge {

	private static final Map<Class<?>, Method[]> METHODS = new HashMap<Class<?>, Method[]>();

	private AidlBridge() {
	}

	/** The interface's own methods (not IInterface's), in transaction code order. */
	static synchronized Method[] methods(Class<?> iface) {
		Method[] methods = METHODS.get(iface);
		if (methods == null) {
			methods = Arrays.stream(iface.getMethods())
					.filter(m -> m.getDeclaringClass() != IInterface.class && m.getDeclaringClass() != Object.class)
					.toArray(Method[]::new);
			Arrays.sort(methods, Comparator.comparing(AidlBridge::signature));
			METHODS.put(iface, methods);
		}
		return methods;
	}

	private static String signature(Method m) {
		return m.getName() + Arrays.toString(m.getParameterTypes());
	}

	/** A client for the interface over a remote binder. */
	public static <T extends IInterface> T proxy(final Class<T> iface, final String descriptor, final IBinder remote) {
		final Method[] methods = methods(iface);
		InvocationHandler handler = new InvocationHandler() {
			public Object invoke(Object self, Method method, Object[] args) throws Throwable {
				if (method.getName().equals("asBinder") && method.getParameterTypes().length == 0) {
					return remote;
				}
				if (method.getDeclaringClass() == Object.class) {
					if (method.getName().equals("equals")) {
						return self == args[0];
					}
					if (method.getName().equals("hashCode")) {
						return System.identityHashCode(self);
					}
					return iface.getName() + " proxy for " + remote;
				}
				int index = Arrays.asList(methods).indexOf(method);
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(descriptor);
					Class<?>[] types = method.getParameterTypes();
					for (int n = 0; n < types.length; n++) {
						write(data, types[n], args[n]);
					}
					remote.transact(IBinder.FIRST_CALL_TRANSACTION + index, data, reply, 0);
					reply.readException();
					return read(reply, method.getReturnType());
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		};
		return iface.cast(Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, handler));
	}

	/**
	 * Serves one transaction on the implementation; false when the code is none of the
	 * interface's (the caller then hands it to Binder.onTransact).
	 */
	public static boolean dispatch(Object implementation, Class<?> iface, String descriptor, int code,
			Parcel data, Parcel reply) throws RemoteException {
		if (code == IBinder.INTERFACE_TRANSACTION) {
			reply.writeString(descriptor);
			return true;
		}
		Method[] methods = methods(iface);
		int index = code - IBinder.FIRST_CALL_TRANSACTION;
		if (index < 0 || index >= methods.length) {
			return false;
		}
		data.enforceInterface(descriptor);
		Method method = methods[index];
		Class<?>[] types = method.getParameterTypes();
		Object[] args = new Object[types.length];
		for (int n = 0; n < types.length; n++) {
			args[n] = read(data, types[n]);
		}
		Object result;
		try {
			result = method.invoke(implementation, args);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RemoteException) {
				throw (RemoteException) e.getCause();
			}
			if (e.getCause() instanceof RuntimeException) {
				throw (RuntimeException) e.getCause();
			}
			throw new IllegalStateException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		reply.writeNoException();
		write(reply, method.getReturnType(), result);
		return true;
	}

	private static void write(Parcel parcel, Class<?> type, Object value) {
		if (type == void.class) {
			return;
		} else if (type == int.class) {
			parcel.writeInt((Integer) value);
		} else if (type == long.class) {
			parcel.writeLong((Long) value);
		} else if (type == boolean.class) {
			parcel.writeInt(((Boolean) value) ? 1 : 0);
		} else if (type == String.class) {
			parcel.writeString((String) value);
		} else if (type == int[].class) {
			parcel.writeIntArray((int[]) value);
		} else if (type == long[].class) {
			parcel.writeLongArray((long[]) value);
		} else {
			throw new IllegalArgumentException("Cannot send " + type.getName() + " over the binder");
		}
	}

	private static Object read(Parcel parcel, Class<?> type) {
		if (type == void.class) {
			return null;
		} else if (type == int.class) {
			return parcel.readInt();
		} else if (type == long.class) {
			return parcel.readLong();
		} else if (type == boolean.class) {
			return parcel.readInt() != 0;
		} else if (type == String.class) {
			return parcel.readString();
		} else if (type == int[].class) {
			return parcel.createIntArray();
		} else if (type == long[].class) {
			return parcel.createLongArray();
		} else {
			throw new IllegalArgumentException("Cannot receive " + type.getName() + " over the binder");
		}
	}
}
