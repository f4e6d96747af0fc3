/*
 * Gives a socket factory for the Apache HTTP client's https connections, built on the default
 * trust store through getSocketFactory.
 */
package com.lenovo.lsf.payment;

import java.security.KeyStore;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * https连接用的SSLSocketFactory（系统默认信任库）
 */
public class CustomSSLSocketFactory extends SSLSocketFactory {

	public CustomSSLSocketFactory(KeyStore truststore) throws Exception {
		super(truststore);
	}

	public static CustomSSLSocketFactory getSocketFactory() {
		try {
			// A null KeyStore leaves the superclass on the default trust; the checked exception is
			// rethrown unchecked.
			return new CustomSSLSocketFactory(null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
