/*
 * Delegates X.509 certificate checks to the JVM's default trust manager, so chains are validated
 * against the platform's default trust store. The wrapped manager is built once in the
 * constructor, and each override forwards to it unchanged.
 */
package com.calretro.busquery.prepareData;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

// the servers' certificates are checked by the platform's default trust manager
class PlatformTrustManager implements X509TrustManager {
	private final X509TrustManager platform;

	PlatformTrustManager() {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory load the JVM's default trust store; the first
			// returned manager is cast to X509TrustManager.
			factory.init((KeyStore) null);
			platform = (X509TrustManager) factory.getTrustManagers()[0];
		} catch (GeneralSecurityException e) {
			// Checked lookup or initialization failures are rethrown unchecked, so construction
			// either yields a working delegate or fails.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		platform.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers()
	{
		return platform.getAcceptedIssuers();
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		platform.checkClientTrusted(chain, authType);
	}
}
