/*
 * Reports whether the running app's package name exactly matches the fixed package constant,
 * compared case-sensitively through String.equals.
 */
package net.tallerix.clippic.util;

import android.content.Context;

public class AppUtil {

	public static final String PAY_APP_PACKAGE_NAME = "net.tallerix.clippicpro";

	public static boolean isPaymentApp(Context context) {

		String packageName = context.getPackageName();

		return PAY_APP_PACKAGE_NAME.equals(packageName) ? true : false;
	}
}
