// Stand-in for the maker's i18n library, which no registry serves: each message is its
// @DefaultString text with {0}, {1}, ... filled from the call's arguments.
package com._1c.g5.i18n;

import java.lang.reflect.Proxy;
import java.text.MessageFormat;

public final class LocalizableFactory {

	private LocalizableFactory() {
	}

	public static Object create(Class<?> messages) {
		return Proxy.newProxyInstance(messages.getClassLoader(), new Class<?>[] {messages},
			(proxy, method, args) -> MessageFormat.format(method.getAnnotation(DefaultString.class).value(), args));
	}
}
