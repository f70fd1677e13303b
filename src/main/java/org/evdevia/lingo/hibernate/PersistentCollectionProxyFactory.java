package org.evdevia.lingo.hibernate;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.collection.PersistentCollection;

/**
 * Factory generating instances of dynamic proxies for persistent collections.
 * The proxies initialise the contained collection through a
 * RemoteSessionContext when one of the fetch methods is called.
 */
public class PersistentCollectionProxyFactory {
	/**
	 * This invocation handler does the heavy lifting.
	 */
	private static class PrivateInvocationHandler implements InvocationHandler {
		private PersistentCollection collection;
		private RemoteSessionContext context;

		PrivateInvocationHandler(PersistentCollection collection, RemoteSessionContext context) {
			this.collection = collection;
			this.context = context;
		}

		/*
		 * The dynamic proxy simply forwards the method call to the contained
		 * collection. If the method is a fetch method, the collection is first
		 * initialised through the remote session context's
		 * initializeCollection, once. If the method is an interface method from
		 * PersistentCollectionProxy, it has one of the getDelegate, setDelegate
		 * or writeReplace methods
		 */
		public Object invoke(Object target, Method method, Object[] args) throws Throwable {
			if (method.getDeclaringClass() == PersistentCollectionProxy.class) {
				if (method.getName().equals("writeReplace") || method.getName().equals("getDelegate")) {
					return collection;
				}
				if (method.getName().equals("setDelegate")) {
					collection = (PersistentCollection) args[0];
					return null;
				}
				throw new NoSuchMethodError("Method [" + method.getName() + "] is undefind in interface "
						+ PersistentCollectionProxy.class.getSimpleName() + ".");
			}
			Boolean rw;
			if ((rw = initMethods.get(method)) != null && !collection.wasInitialized()) {
				collection = context.initializeCollection(collection.getRole(), collection.getKey(),
						rw.booleanValue());
			}
			try {
				return method.invoke(collection, args);
			} catch (InvocationTargetException e) {
				throw e.getTargetException();
			}
		}
	}

	/*
	 * This map contains the methods, which must initialize the delegate
	 * collection, mapped to whether they write to it.
	 */
	static Map<Method, Boolean> initMethods;

	static {
		initMethods = new HashMap<Method, Boolean>();
		try {
			initMethods.put(Map.class.getMethod("values"), false);
			initMethods.put(Map.class.getMethod("keySet"), false);
			initMethods.put(Map.class.getMethod("get", Object.class), false);
			initMethods.put(Map.class.getMethod("put", Object.class, Object.class), true);
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Return a dynamic proxy for a PersistentCollection.
	 * 
	 * @param collection
	 *            The PersistentCollection to proxy.
	 * @param context
	 *            The remote session context used to initialise the
	 *            collection.
	 * @return The proxied collection.
	 */
	public static Object getProxy(PersistentCollection collection, RemoteSessionContext context) {
		Class<?>[] ointerfaces = collection.getClass().getInterfaces();
		Class<?>[] interfaces = new Class[ointerfaces.length + 1];
		System.arraycopy(ointerfaces, 0, interfaces, 0, ointerfaces.length);
		interfaces[ointerfaces.length] = PersistentCollectionProxy.class;
		return Proxy.newProxyInstance(PersistentCollectionProxyFactory.class.getClassLoader(), interfaces,
				new PrivateInvocationHandler(collection, context));
	}
}
