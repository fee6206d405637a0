/*
 * Combines several X.509 trust managers into one: the platform's default managers come first, then
 * one set per key store passed in, each made by a TrustManagerFactory of the default algorithm. A
 * server chain passes as soon as any manager accepts it, a client chain is judged by the first
 * manager alone, and the accepted issuers are all of theirs together.
 */
package com.midavel.android.net;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts what the system trusts, and also the certificates of the given key stores.
 */
public class AdditionalKeyStoresTrustManager implements X509TrustManager {
	/**
	 * The constructor fills this with default managers before key-store ones, and
	 * checkClientTrusted relies on index 0.
	 */
	private final List<X509TrustManager> trustManagers = new ArrayList<X509TrustManager>();

	public AdditionalKeyStoresTrustManager(KeyStore... additionalKeyStores) {
		// A null key store makes the factory use the platform's default trust anchors.
		addTrustManagers(null);
		for (KeyStore keyStore : additionalKeyStores) {
			addTrustManagers(keyStore);
		}
	}

	private void addTrustManagers(KeyStore keyStore) {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init(keyStore);
			for (TrustManager trustManager : factory.getTrustManagers()) {
				if (trustManager instanceof X509TrustManager) {
					trustManagers.add((X509TrustManager) trustManager);
				}
			}
		} catch (GeneralSecurityException e) {
			// A factory that fails adds nothing, and the remaining key stores are still added.
			e.printStackTrace();
		}
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		trustManagers.get(0).checkClientTrusted(chain, authType);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// Thrown as is only when no manager is tried; otherwise the last manager's own exception
		// replaces it.
		CertificateException failure = new CertificateException("No trust manager trusts the chain");
		if (chain == null || chain.length == 0) {
			throw failure;
		}
		// Tried in list order, so a chain the system accepts never reaches the extra key stores.
		for (X509TrustManager trustManager : trustManagers) {
			try {
				trustManager.checkServerTrusted(chain, authType);
				return;
			} catch (CertificateException e) {
				failure = e;
			}
		}
		throw failure;
	}

	public X509Certificate[] getAcceptedIssuers() {
		List<X509Certificate> issuers = new ArrayList<X509Certificate>();
		for (X509TrustManager trustManager : trustManagers) {
			issuers.addAll(Arrays.asList(trustManager.getAcceptedIssuers()));
		}
		return issuers.toArray(new X509Certificate[issuers.size()]);
	}
}
