/*
 * Holds the protocol settings of one connection: protocol version, server character set, whether
 * the server is Unicode, and whether IEEE doubles are used. The static initializer takes the
 * default encoding from a reader on standard input, maps Cp1252 to ISO8859_1, and falls back to
 * ISO8859_1 if that lookup fails. Each constructor sets isUnicodeServer before calling
 * setupLocale, which reads it.
 */
package com.selberix.jdbc;

import java.io.InputStreamReader;

public final class ConnectionInfo implements Cloneable {
	int protocolVersion = 44;
	String serverLocale = "ISO8859_1";
	boolean isUnicodeServer = false;
	boolean useIEEEDouble = true;
	int sqlEmptyString = 0;
	private static String defaultEncoding = null;

	static {

		try {
			defaultEncoding = new InputStreamReader(System.in).getEncoding();
			if (defaultEncoding.equals("Cp1252")) {
				defaultEncoding = "ISO8859_1";
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			// This runs even when the lookup threw, so defaultEncoding is never left null for
			// setupLocale.
			if (defaultEncoding == null) {
				defaultEncoding = "ISO8859_1";
			}
		}

	}

	public ConnectionInfo() {
		isUnicodeServer = true;
	}

	public ConnectionInfo(boolean ieeef, boolean unicode, String locale) {
		this.isUnicodeServer = unicode;
		this.useIEEEDouble = ieeef;
		setupLocale(locale);
	}

	public ConnectionInfo(int pversion, String locale, boolean isUnicode) {
		// A version of zero or less keeps the default 44. For example, 40 gives protocolVersion 40
		// and turns off IEEE doubles, while 44 keeps them on.
		if (pversion > 0) protocolVersion = pversion;
		if (pversion < 41) useIEEEDouble = false;
		this.isUnicodeServer=isUnicode;
		setupLocale(locale);
	}

	private final void setupLocale(String locale) {
		if (!isUnicodeServer) {
			serverLocale = locale == null ? defaultEncoding : locale;
		} else {
			serverLocale = "ISO8859_1";
		}
	}

	public boolean isIEEEDoubleSupported() {
		return  useIEEEDouble;
	}

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}
}
