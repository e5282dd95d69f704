/*
 * Connects to a TLS server either to test it or to capture its certificate chain, and keeps a
 * PKCS12 trust store of captured chains for each module. getHandshakeStatus tests the server
 * against the JDK default trust. addorUpdateCustomTrustStoreForModule records whatever chain the
 * server presents and saves it to the module's file. getSSLContext then builds a context that
 * tries the default trust first and falls back to that file. Every connection goes through
 * handshake, which opens the socket directly or through the HTTP proxy from getProxy.
 */
package com.calvodex.servicedesk.ssl.util.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * TLS checks against a server, and the custom trust stores of the modules. A module's trust store
 * (truststores/<module>.p12 in the data directory) holds the certificates of the server that the
 * administrator chose to trust although the default trust does not recognise them.
 */
public final class PKIXPathUtil
{
	private static final Logger LOGGER = Logger.getLogger(PKIXPathUtil.class.getName());
	private static final PKIXPathUtil INSTANCE = new PKIXPathUtil();
	/**
	 * One password protects every module's store, so loadTrustStore must use the same value that
	 * was used when the file was stored.
	 */
	private static final char[] STORE_PASSWORD = "truststore".toCharArray();

	private PKIXPathUtil()
	{
	}

	public static PKIXPathUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Makes a TLS handshake with the server under the default trust (through the configured proxy
	 * when proxyOn is set). Status "success"; or "failed" with type "warning" and code 4001 when the
	 * server's certificate is not trusted, type "error" and code 4000 for any other failure.
	 */
	public JSONObject getHandshakeStatus(String proxyOn, String host, int port)
	{
		JSONObject result = new JSONObject();
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			// Null key managers, trust managers and random source make the context use the JDK
			// defaults, so this handshake checks the server against the default trust only.
			context.init(null, null, null);
			handshake(proxyOn, host, port, context);
			result.put("status", "success");
		} catch (Exception e) {
			boolean untrusted = false;
			// The whole cause chain is walked because the CertificateException may be wrapped, for
			// example inside an SSL exception; one at any depth marks the failure as untrusted.
			for (Throwable cause = e; cause != null; cause = cause.getCause()) {
				untrusted |= cause instanceof CertificateException;
			}
			result.put("status", "failed");
			result.put("type", untrusted ? "warning" : "error");
			result.put("code", untrusted ? "4001" : "4000");
			// org.json drops a key that is put with null, so String.valueOf keeps the message key
			// present, as the text "null" when there is no message.
			result.put("message", String.valueOf(e.getMessage()));
		}
		return result;
	}

	/** What a failed TLS connection came from. */
	public enum ErrorCode
	{
		PKIX_FAILED, SSL_HANDSHAKE_FAILED, UNKNOWN_ERROR
	}

	/**
	 * Classifies a connection failure (in FIPS mode the provider may not raise SSLHandshakeException):
	 * a certificate path that could not be built, another TLS failure, or something else.
	 */
	public ErrorCode checkForSSLHandshakeExceptionInFIPSMode(Exception exception)
	{
		ErrorCode code = ErrorCode.UNKNOWN_ERROR;
		// A path-building or path-validation failure returns at once, at whatever depth it sits.
		// An SSLException only sets the fallback, so an SSLException with no path cause gives
		// SSL_HANDSHAKE_FAILED.
		for (Throwable cause = exception; cause != null; cause = cause.getCause()) {
			if (cause instanceof java.security.cert.CertPathBuilderException || cause instanceof java.security.cert.CertPathValidatorException) {
				return ErrorCode.PKIX_FAILED;
			}
			if (cause instanceof javax.net.ssl.SSLException) {
				code = ErrorCode.SSL_HANDSHAKE_FAILED;
			}
		}
		return code;
	}

	/**
	 * Only checks that the module's store file exists; the file is not opened.
	 */
	public boolean isCustomTrustStoreConfigured(String module)
	{
		return getTrustStoreFile(module).isFile();
	}

	/** Trusts the certificates the server presents now, for the module; a trust already there is replaced. */
	public void addorUpdateCustomTrustStoreForModule(String proxyOn, String module, String host, int port, boolean isNew, JSONObject audit) throws Exception
	{
		// A one-element array lets the anonymous trust manager hand the chain back, because a
		// captured local must be effectively final.
		X509Certificate[][] chain = new X509Certificate[1][];
		TrustManager recorder = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] certificates, String authType)
			{
			}

			public void checkServerTrusted(X509Certificate[] certificates, String authType)
			{
				// Every server chain is accepted without a check and recorded, so that it can be
				// stored afterwards.
				chain[0] = certificates;
			}

			public X509Certificate[] getAcceptedIssuers()
			{
				return new X509Certificate[0];
			}
		};
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] {recorder}, null);
		// If the handshake throws, the method stops here and the module's existing store file is
		// left as it was.
		handshake(proxyOn, host, port, context);
		KeyStore store = KeyStore.getInstance("PKCS12");
		// Loading with null makes a new empty store, so the saved file holds only this chain and
		// drops any certificates the module had before.
		store.load(null, null);
		for (int i = 0; i < chain[0].length; i++) {
			// Aliases are host-index: a three-certificate chain from host h gives h-0, the
			// server's own certificate first, through h-2.
			store.setCertificateEntry(host + "-" + i, chain[0][i]);
		}
		File file = getTrustStoreFile(module);
		// mkdirs creates the folder on first use. Its result is not checked, so a failure to
		// create it shows up as the FileOutputStream exception.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			store.store(out, STORE_PASSWORD);
		}
		// The audit object is only logged through its text form, and isNew changes nothing but the
		// word in the log line.
		LOGGER.log(Level.INFO, "Custom trust for {0} {1} ({2}:{3}) by {4}", new Object[] {module, isNew ? "added" : "updated", host, port, audit});
	}

	/** Removes the module's custom trust: the one certificate of that alias, or all when alias is null. */
	public void removeCustomTrustStore(String module, String alias, JSONObject audit) throws Exception
	{
		File file = getTrustStoreFile(module);
		if (alias == null) {
			// With a null alias the whole file is deleted, so isCustomTrustStoreConfigured turns
			// false and getSSLContext uses the default trust only.
			file.delete();
		} else {
			// Otherwise the store is loaded, the one alias is removed and the whole file is
			// rewritten. Aliases have the host-index form written when a chain is added.
			KeyStore store = loadTrustStore(file);
			store.deleteEntry(alias);
			try (OutputStream out = new FileOutputStream(file)) {
				store.store(out, STORE_PASSWORD);
			}
		}
		LOGGER.log(Level.INFO, "Custom trust for {0} removed by {1}", new Object[] {module, audit});
	}

	/** A TLS context that trusts what the default trust does and, when configured, the module's custom trust store. */
	public SSLContext getSSLContext(String module) throws Exception
	{
		// A factory initialised with a null KeyStore uses the JDK's default trust material.
		X509TrustManager defaultTrust = getTrustManager(null);
		// The custom store is read once, here, so a later change to it only affects contexts built
		// afterwards.
		X509TrustManager customTrust = isCustomTrustStoreConfigured(module) ? getTrustManager(loadTrustStore(getTrustStoreFile(module))) : null;
		TrustManager trust = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException
			{
				defaultTrust.checkClientTrusted(certificates, authType);
			}

			public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException
			{
				// The default trust decides first. Only when it rejects the chain does the
				// module's store decide, and that store's exception then propagates; without a
				// store, the original exception is rethrown.
				try {
					defaultTrust.checkServerTrusted(certificates, authType);
				} catch (CertificateException e) {
					if (customTrust == null) {
						throw e;
					}
					customTrust.checkServerTrusted(certificates, authType);
				}
			}

			public X509Certificate[] getAcceptedIssuers()
			{
				// Only the default issuers are advertised, even when a custom store is present.
				return defaultTrust.getAcceptedIssuers();
			}
		};
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] {trust}, null);
		return context;
	}

	private static void handshake(String proxyOn, String host, int port, SSLContext context) throws Exception
	{
		// The plain socket goes through the proxy, or direct, and is then wrapped in TLS. The
		// autoClose flag makes closing the TLS socket close the plain one too.
		try (Socket plain = new Socket(getProxy(proxyOn))) {
			// The 10-second limits apply first to connecting and then to each read during the
			// handshake.
			plain.connect(new InetSocketAddress(host, port), 10000);
			plain.setSoTimeout(10000);
			// Passing the host lets the TLS layer send it as the server name.
			try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(plain, host, port, true)) {
				socket.startHandshake();
			}
		}
	}

	/** The HTTP proxy of the proxy settings (NetworkProxyDetails) when proxyOn is set, else a direct connection. */
	public static Proxy getProxy(String proxyOn) throws Exception
	{
		// Any value other than null, empty or exactly "false" turns the proxy on, so "no" and
		// "FALSE" both do.
		if (proxyOn == null || proxyOn.isEmpty() || "false".equals(proxyOn)) {
			return Proxy.NO_PROXY;
		}
		DataObject proxyDO = DataAccessUtil.getInstance().get("NetworkProxyDetails", (Criteria) null);
		// Only the first NetworkProxyDetails row is used. PORT is held as text and parsed, so a
		// non-numeric port throws a NumberFormatException.
		Row row = proxyDO.getFirstRow("NetworkProxyDetails");
		return new Proxy(Proxy.Type.HTTP, new InetSocketAddress((String) row.get("HOST"), Integer.parseInt((String) row.get("PORT"))));
	}

	private static X509TrustManager getTrustManager(KeyStore store) throws Exception
	{
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(store);
		// The first X509TrustManager the factory gives is used; the exception is reached only when
		// there is none.
		for (TrustManager manager : factory.getTrustManagers()) {
			if (manager instanceof X509TrustManager) {
				return (X509TrustManager) manager;
			}
		}
		throw new IllegalStateException("No X509 trust manager");
	}

	private static KeyStore loadTrustStore(File file) throws Exception
	{
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			store.load(in, STORE_PASSWORD);
		}
		return store;
	}

	private static File getTrustStoreFile(String module)
	{
		// The module name becomes the file name as given; for example, module m gives m.p12.
		return new File(SDDataManager.getInstance().getRootDir() + "truststores", module + ".p12");
	}
}
