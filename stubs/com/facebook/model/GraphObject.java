package com.facebook.model;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK's Graph API object, for a service that can't be had here.
 * Factory.create gives an object of the asked interface that keeps in a map what its setters set
 * and gives it back through its getters (setUrl/getUrl use the key "url").
 */
public interface GraphObject {

	final class Factory {

		private Factory() {
		}

		public static <T extends GraphObject> T create(Class<T> graphObjectClass) {
			final Map<String, Object> values = new HashMap<String, Object>();
			final Object proxy = Proxy.newProxyInstance(graphObjectClass.getClassLoader(),
					new Class<?>[] { graphObjectClass }, new InvocationHandler() {

						@Override
						public Object invoke(Object self, Method method, Object[] args) {
							final String name = method.getName();
							if (name.equals("equals") && args != null && args.length == 1) {
								return self == args[0];
							} else if (name.equals("hashCode") && args == null) {
								return System.identityHashCode(self);
							} else if (name.equals("toString") && args == null) {
								return values.toString();
							} else if (name.startsWith("set") && args != null && args.length == 1) {
								values.put(key(name), args[0]);
								return null;
							} else if (name.startsWith("get") && args == null) {
								return values.get(key(name));
							}
							throw new UnsupportedOperationException(name);
						}
					});
			return graphObjectClass.cast(proxy);
		}

		private static String key(String accessorName) {
			final String property = accessorName.substring(3);
			return property.substring(0, 1).toLowerCase(Locale.US) + property.substring(1);
		}
	}
}
