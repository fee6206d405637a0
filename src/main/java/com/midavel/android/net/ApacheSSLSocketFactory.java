/*
 * Adapts an SSLContext to the Apache HTTP client's socket factory type. The superclass is built
 * with a null trust store only to satisfy its constructor, and both socket creation paths go to
 * the given context's factory, so the client's TLS trust follows that context.
 */
package com.midavel.android.net;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * The Apache client's SSL socket factory over a given SSL context, so that it trusts what the context trusts.
 */
public class ApacheSSLSocketFactory extends SSLSocketFactory {
	private final SSLContext sslContext;

	public ApacheSSLSocketFactory(SSLContext sslContext) throws NoSuchAlgorithmException, KeyManagementException,
			KeyStoreException, UnrecoverableEntryException {
		super((KeyStore) null);
		this.sslContext = sslContext;
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS from the given context over an existing socket; autoClose decides whether
		// closing the TLS socket closes that one too.
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}
}
