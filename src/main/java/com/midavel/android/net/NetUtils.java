/*
 * Sets up process-wide TLS trust and HTTP clients, and sends device details to a server as
 * cookies. init decides whether server certificates are validated and, if so, loads a bundled key
 * store, an app key store from the files directory and an empty in-memory store.
 * initWithKeyStoresProvided then builds one trust manager and SSL context, which are shared by the
 * Apache DefaultHttpClient, the public sslSocketFactory and the HttpsURLConnection defaults.
 * Callers can fetch a server's chain with getServerCertificates, test it with
 * areCertificatesTrusted and add it temporarily or permanently, and each addition rebuilds all of
 * these. init must run first, because trustManager and keystorePassword depend on state it sets.
 */
package com.midavel.android.net;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.cache.stream.JsonStreamIO;
import com.midavel.android.http.HttpRetriever;
import com.midavel.android.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.http.HttpVersion;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class NetUtils {

	private static final Logger logger = new Logger("Security");

	/**
	 * Set only when validation is on: the app's files directory and the keystore.bks file inside
	 * it that writeAppKeyStore persists to.
	 */
	private static File appKeyStoreBaseDirectory = null;

	private static File appKeyStorePath = null;

	private static Context androidContext = null;

	private static boolean initialized = false;

	/**
	 * The three sources of trust, merged in this order by getKeyStores; runtimeTempKeyStore lives
	 * only in memory, so its certificates are gone when the process ends.
	 */
	private static KeyStore builtinKeyStore = null;
	private static KeyStore appKeyStore = null;
	private static KeyStore runtimeTempKeyStore = null;

	private static X509TrustManager trustManager = null;
	private static DefaultHttpClient httpClient = null;

	private static UsernamePasswordCredentials credentials = null;

	// Read from resources in init() unless it has been set before
	private static Boolean validateServerCertificates = null;

	/**
	 * Replaced on every rebuild, so a caller that kept an older reference still trusts only the
	 * key stores as they were then.
	 */
	public static SSLSocketFactory sslSocketFactory = null;

	public synchronized static boolean isInitialized() {
		return initialized;
	}

	/**
	 * On a repeated call the stores are loaded again, but validateServerCertificates keeps the
	 * value decided by the first call or by a setter.
	 */
	public synchronized static void init(Context applicationContext) {

		androidContext = applicationContext;

		if (validateServerCertificates == null) {
			// Retrieves value from resources
			validateServerCertificates = androidContext.getResources().getBoolean(R.bool.validateServerCertificates);
		}

		if (validateServerCertificates) {
			appKeyStoreBaseDirectory = new File(applicationContext.getFilesDir().toURI());
			appKeyStorePath = new File(appKeyStoreBaseDirectory, "keystore.bks");

			if (serverCertificatesValidationEnabled()) {
				builtinKeyStore = loadBuiltinKeyStore();
				appKeyStore = loadAppKeyStore();
				// A missing file gives null from loadAppKeyStore, and the fallback to an empty
				// store lets addCertificatesPermanently write into it later.
				if (appKeyStore == null) {
					appKeyStore = createEmptyKeyStore();
				}
			}
			runtimeTempKeyStore = createEmptyKeyStore();
		}

		initWithKeyStoresProvided();
		initialized = true;
	}

	public synchronized static UsernamePasswordCredentials getCredentials() {
		return credentials;
	}

	public synchronized static void setCredentials(UsernamePasswordCredentials authCreds) {
		credentials = authCreds;
	}

	/**
	 * Uses an accept-everything context on this one connection only, so a chain the current trust
	 * manager would reject can still be read; the global defaults are left unchanged. A non-HTTPS
	 * URL fails the cast inside the try, and any failure yields an empty array.
	 */
	public synchronized static X509Certificate[] getServerCertificates(URL url) {

		X509Certificate[] result = new X509Certificate[] {};
		HttpsURLConnection urlConnection = null;

		logger.log(">> Collecting server certificates for '%s'", url);

		try {
			urlConnection = (HttpsURLConnection) url.openConnection();
			// The trust manager will accept all certificates
			SSLContext sc = createSslContext(new StubTrustManager());
			urlConnection.setSSLSocketFactory(createJavaxSslSocketFactory(sc));
			urlConnection.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
			setDefaultTimeout(urlConnection);
			urlConnection.connect();

			for (Certificate cert : urlConnection.getServerCertificates()) {
				if (cert instanceof X509Certificate) {
					result = ArrayUtils.add(result, (X509Certificate) cert);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		if (urlConnection != null) {
			try {
				urlConnection.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The trust check runs against the current trust manager, so the log shows whether this
		// chain would pass on a normal connection.
		logger.log("got %s certificates (%s)", result.length,
				(areCertificatesTrusted(result) ? "trusted" : "untrusted"));

		for (X509Certificate x509Certificate : result) {
			logger.log("%s -> %s", x509Certificate.getIssuerDN(), x509Certificate.getSubjectDN());
		}

		return result;
	}

	/**
	 * Each call builds a fresh SSL context from the current trustManager, so certificates added
	 * since init take effect on connections created afterwards.
	 */
	public synchronized static HttpURLConnection setupUrlConnection(URL url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	
		conn.setRequestMethod("GET");
		conn.setInstanceFollowRedirects(true);
		conn.setRequestProperty("Host", url.getHost());

		setDefaultTimeout(conn);

		if (conn instanceof HttpsURLConnection) {
			HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
			httpsConn.setSSLSocketFactory(createJavaxSslSocketFactory(createSslContext(trustManager)));
			httpsConn.setHostnameVerifier(serverCertificatesValidationEnabled() ?
					SSLSocketFactory.STRICT_HOSTNAME_VERIFIER : SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
		}

		return conn;
	}

	public synchronized static HttpClient getHttpClient() {
		return httpClient;
	}

	/**
	 * The auth type is fixed to "RSA". With StubTrustManager active (validation off) this always
	 * returns true, because its check never throws.
	 */
	public synchronized static boolean areCertificatesTrusted(X509Certificate[] certificates) {

		boolean result = false;

		try {
			trustManager.checkServerTrusted(certificates, "RSA");
			result = true;
		} catch (CertificateException e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	/**
	 * Filters by date at the current time; checkValidity throws a CertificateException subtype for
	 * both expired and not-yet-valid certificates. Example: a chain of three with one expired leaf
	 * returns the other two, in their original order.
	 */
	public synchronized static X509Certificate[] getValidCertificates(X509Certificate[] certificates) {

		X509Certificate[] result = new X509Certificate[] {};

		for (X509Certificate x509Certificate : certificates) {
			try {
				x509Certificate.checkValidity();
				result = ArrayUtils.add(result, x509Certificate);
			} catch (CertificateException e) {
				e.printStackTrace();
				logger.log("Certificate expired: %s", x509Certificate.toString());
			}
		}

		return result;
	}

	/**
	 * The certificates stay trusted until the process ends, because only the in-memory store
	 * receives them.
	 */
	public synchronized static void addCertificatesTemporarily(X509Certificate[] certificates) {
		addCertificates(certificates, runtimeTempKeyStore);
	}

	/**
	 * The store is added to and the trust is rebuilt before the file is written, so the new trust
	 * applies even if the write fails.
	 */
	public synchronized static void addCertificatesPermanently(X509Certificate[] certificates) {
		addCertificates(certificates, appKeyStore);
		writeAppKeyStore();
	}

	public synchronized static boolean serverCertificatesValidationEnabled() {
		return validateServerCertificates;
	}

	/**
	 * A change after init reaches trust and hostname checks only at the next rebuild, which
	 * happens in init or in addCertificates.
	 */
	public synchronized static void setValidateServerCertificates(boolean value) {
		validateServerCertificates = value;
	}

	/**
	 * The configured total is split evenly between connecting and reading. Example: 30 seconds
	 * gives 30000 ms, so each limit is 15000 ms.
	 */
	public static void setDefaultTimeout(HttpURLConnection connection) {
		int timeout = Utils.getResourceInteger(R.integer.httpConnectionTimeoutSeconds) * 1000;
		connection.setConnectTimeout(timeout / 2);
		connection.setReadTimeout(timeout / 2);
	}

	/**
	 * Rebuilds every trust-dependent object from scratch and replaces the JVM-wide
	 * HttpsURLConnection defaults. It is reached only through synchronized callers, so the swap
	 * happens under the class lock.
	 */
	private static void initWithKeyStoresProvided() {

		trustManager = serverCertificatesValidationEnabled() ? new AdditionalKeyStoresTrustManager(getKeyStores())
				: new StubTrustManager();

		// Hostname checks follow the same switch as certificate checks: strict matching when
		// validating, any host accepted otherwise.
		X509HostnameVerifier hostnameVerifier = serverCertificatesValidationEnabled() ?
				SSLSocketFactory.STRICT_HOSTNAME_VERIFIER : SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;

		SSLContext sslContext = createSslContext(trustManager);
		javax.net.ssl.SSLSocketFactory javaxSocketFactory = createJavaxSslSocketFactory(sslContext);

		// The same SSL context is used for apache http-based classes
		SSLSocketFactory apacheSocketFactory = createApacheSslSocketFactory(sslContext);
		apacheSocketFactory.setHostnameVerifier(hostnameVerifier);
		httpClient = createHttpClient(apacheSocketFactory);
		sslSocketFactory = apacheSocketFactory;

		// For regular java (javax) classes
		HttpsURLConnection.setDefaultSSLSocketFactory(javaxSocketFactory);
		HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
	}

	/**
	 * Null stores are skipped. Example: with validation off all three are null and the result is
	 * empty, but StubTrustManager is used in that case anyway.
	 */
	private static KeyStore[] getKeyStores() {

		KeyStore[] result = new KeyStore[] {};

		if (builtinKeyStore != null) {
			result = ArrayUtils.add(result, builtinKeyStore);
		}
		if (appKeyStore != null) {
			result = ArrayUtils.add(result, appKeyStore);
		}
		if (runtimeTempKeyStore != null) {
			result = ArrayUtils.add(result, runtimeTempKeyStore);
		}

		return result;
	}

	/**
	 * The raw resource and the app file are both opened with the password from keystorePassword.
	 */
	private static KeyStore loadBuiltinKeyStore() {
		Resources resources = androidContext.getResources();
		InputStream builtinKeyStoreStream = resources.openRawResource(R.raw.builtin_keystore);

		char[] password = keystorePassword().toCharArray();

		return createKeyStoreFromStream(builtinKeyStoreStream, password);
	}

	private static KeyStore loadAppKeyStore() {
		KeyStore loadedKeyStore = null;

		if (appKeyStorePath.exists()) {
			try {
				loadedKeyStore = createKeyStoreFromStream(new FileInputStream(appKeyStorePath), keystorePassword()
						.toCharArray());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		return loadedKeyStore;
	}

	private static KeyStore createEmptyKeyStore() {
		return createKeyStoreFromStream(null, null);
	}

	/**
	 * BKS is the format expected for both the bundled and the saved store. A null stream makes
	 * KeyStore.load create an empty store. Errors are only printed, and the return is null if
	 * getInstance itself failed.
	 */
	private static KeyStore createKeyStoreFromStream(InputStream stream, char[] password) {

		Exception error = null;
		KeyStore result = null;

		try {
			result = KeyStore.getInstance("BKS");
			result.load(stream, password);
		} catch (KeyStoreException e) {
			error = e;
		} catch (IOException e) {
			error = e;
		} catch (NoSuchAlgorithmException e) {
			error = e;
		} catch (CertificateException e) {
			error = e;
		} catch (Exception e) {
			error = e;
		}

		if (error != null) {
			error.printStackTrace();
		}

		return result;
	}

	/**
	 * Key managers are passed as null, so no client certificate is presented. The result is null
	 * if TLS is unavailable or init fails.
	 */
	private static SSLContext createSslContext(TrustManager trustManager) {

		SSLContext result = null;
		Exception error = null;
		try {
			result = SSLContext.getInstance("TLS");
			result.init(null, new TrustManager[] { trustManager }, new SecureRandom());
		} catch (NoSuchAlgorithmException e1) {
			error = e1;
		} catch (KeyManagementException e2) {
			error = e2;
		}
		if (error != null) {
			error.printStackTrace();
		}

		return result;
	}

	private static javax.net.ssl.SSLSocketFactory createJavaxSslSocketFactory(SSLContext sslContext) {
		return sslContext.getSocketFactory();
	}

	/**
	 * Wraps the same SSL context as the javax factory, so Apache and javax connections trust the
	 * same certificates; null on any listed failure.
	 */
	private static SSLSocketFactory createApacheSslSocketFactory(SSLContext sslContext) {
		SSLSocketFactory result = null;
		Exception error = null;
		try {
			result = new ApacheSSLSocketFactory(sslContext);
		} catch (NoSuchAlgorithmException e) {
			error = e;
		} catch (KeyManagementException e) {
			error = e;
		} catch (KeyStoreException e) {
			error = e;
		} catch (UnrecoverableEntryException e) {
			error = e;
		}
		if (error != null) {
			error.printStackTrace();
		}
		return result;
	}

	/**
	 * Port 80 is mapped to a plain socket and port 443 to the given factory.
	 * ThreadSafeClientConnManager lets one client instance serve requests from several threads.
	 */
	public static DefaultHttpClient createHttpClient(SSLSocketFactory sslFactory) {

		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, "UTF-8");

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", sslFactory, 443));

		ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);

		return new DefaultHttpClient(cm, httpParams);
	}

	/**
	 * The alias is the certificate's toString, so adding the same certificate twice overwrites one
	 * entry rather than duplicating it. A certificate that fails to store is skipped, and trust is
	 * rebuilt once after the loop.
	 */
	private synchronized static void addCertificates(X509Certificate[] certificates, KeyStore keyStore) {

		for (X509Certificate x509Certificate : certificates) {
			try {
				keyStore.setCertificateEntry(x509Certificate.toString(), x509Certificate);
			} catch (KeyStoreException e) {
				e.printStackTrace();
			}
		}

		initWithKeyStoresProvided();
	}

	/**
	 * Creates the directory and file if needed, then saves the whole app store. Errors are printed
	 * rather than thrown, and the stream is closed on every path once it has been opened.
	 */
	private static void writeAppKeyStore() {

		Exception error = null;
		FileOutputStream fileOutputStream = null;

		appKeyStoreBaseDirectory.mkdirs();

		try {
			if (!appKeyStorePath.exists()) {
				appKeyStorePath.createNewFile();
			}
			fileOutputStream = new FileOutputStream(appKeyStorePath);
			appKeyStore.store(fileOutputStream, keystorePassword().toCharArray());
		} catch (IOException e) {
			error = e;
		} catch (KeyStoreException e) {
			error = e;
		} catch (NoSuchAlgorithmException e) {
			error = e;
		} catch (CertificateException e) {
			error = e;
		}

		if (error != null) {
			error.printStackTrace();
		}

		if (fileOutputStream != null) {
			try {
				fileOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * One string resource serves as the password for loading the bundled store and for loading and
	 * saving the app store.
	 */
	private static String keystorePassword() {
		return androidContext.getResources().getString(R.string.keystorePassword);
	}

	/**
	 * The cookies are written for the server's host before the request is made. Returns null when
	 * no stream came back or reading the JSON fails.
	 */
	public static JSONObject getAppMapJson(URL serverURL){
		URL checkoutURL = Utils.appendUrlPath(serverURL, Utils.getCheckoutUrlPath());
		setPlatformInformationCookies(serverURL);
		HttpRetriever.Data httpData = HttpRetriever.getData(checkoutURL.toString());
		JSONObject appConfig;
		try {
			appConfig = (httpData.inputStream != null) ? (JSONObject) JsonStreamIO.INSTANCE.read(httpData.inputStream) : null;
		} catch (IOException e) {
			e.printStackTrace();
			appConfig = null;
		}
		return appConfig;
	}

	/**
	 * Values come from Build.VERSION and from AppActivity.instance's display info, so an activity
	 * instance must exist before this runs. sync is called once, after all cookies are set.
	 */
	public static void setPlatformInformationCookies(URL serverURL)
	{
		Log.d("AuthRequest", "Trying to write additional cookies...");

		CookieSetter cookieSetter = new CookieSetter(CookieManager.getInstance(), serverURL);
		cookieSetter.set("Bitrix-Platform", "android");
		cookieSetter.set("Bitrix-Platform-Version", Integer.toString(Build.VERSION.SDK_INT));

		cookieSetter.set("MOBILE_DEVICE", "Android");
		cookieSetter.set("MOBILE_SYSTEM_VERSION", Integer.toString(Build.VERSION.SDK_INT));
		cookieSetter.set("MOBILE_API_VERSION", "12");
		cookieSetter.set("MOBILE_SCALE", Float.toString(AppActivity.instance.displayInfo.getScaleFactor()));
		cookieSetter.set("MOBILE_RESOLUTION_WIDTH", Integer.toString(AppActivity.instance.displayInfo.getWidth()));
		cookieSetter.set("MOBILE_RESOLUTION_HEIGHT", Integer.toString(AppActivity.instance.displayInfo.getHeight()));
		cookieSetter.set("PG_VERSION", "3.6.3");

		int screenSciCfg = AppActivity.instance.displayInfo.getScreenSizeConfiguration();
		String mobileSciVal = Utils.getCookieValueForScreenSizeConfiguration(screenSciCfg);

		cookieSetter.set("MOBILE_SCREEN_CATEGORY", mobileSciVal);
		cookieSetter.set("IS_WEBRTC_SUPPORTED", "Y");
		cookieSetter.set("IS_BXSCRIPT_SUPPORTED", "Y");

		Log.d("AuthRequest", "The additional cookies has been written!");

		CookieSyncManager.getInstance().sync();
	}

	/**
	 * Example: key MOBILE_DEVICE, value Android and host h give "MOBILE_DEVICE=Android; domain=h".
	 */
	private static String makeDomainCookie(String domain, String key, String value) {
		return String.format("%s=%s; domain=%s", key, value, domain);
	}

	/**
	 * Binds one cookie manager to one URL so each set call scopes its cookie to that URL's host,
	 * which is used both as the cookie URL and as its domain.
	 */
	private static class CookieSetter {
		private final CookieManager cookieManager;
		private final URL url;

		public  CookieSetter(CookieManager cookieManager, URL url) {
			this.cookieManager = cookieManager;
			this.url = url;
		}

		public void set(String key, String value) {
			this.cookieManager.setCookie(this.url.getHost(), makeDomainCookie(this.url.getHost(), key, value));
		}
	}

	/**
	 * Every check returns without throwing, so any chain is accepted. It is used when validation
	 * is off and when collecting a server's certificates.
	 */
	private static class StubTrustManager implements X509TrustManager {
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
}
