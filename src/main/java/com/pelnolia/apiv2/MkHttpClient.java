package com.pelnolia.apiv2;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;

/**
 * HTTP client shared by every API client. https is trusted through the PKCS12 store in res/raw.
 * The store is read when the connection manager is first made, not in the constructor, because
 * the application's resources are not ready when it is built.
 */
public class MkHttpClient extends DefaultHttpClient {

	private final Context context;
	private final int keyStoreId;
	private final String keyStorePassword;

	public MkHttpClient(Context context, int keyStoreId, String keyStorePassword) {
		this.context = context;
		this.keyStoreId = keyStoreId;
		this.keyStorePassword = keyStorePassword;
	}

	@Override
	protected ClientConnectionManager createClientConnectionManager() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", newSslSocketFactory(), 443));
		return new ThreadSafeClientConnManager(getParams(), registry);
	}

	private SSLSocketFactory newSslSocketFactory() {
		try {
			KeyStore trusted = KeyStore.getInstance("PKCS12");
			InputStream in = context.getResources().openRawResource(keyStoreId);
			try {
				trusted.load(in, keyStorePassword.toCharArray());
			} finally {
				in.close();
			}
			return new SSLSocketFactory(trusted);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
