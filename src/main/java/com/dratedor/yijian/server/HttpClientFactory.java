/*
 * Lazily creates one shared DefaultHttpClient backed by a ThreadSafeClientConnManager and returns
 * that same instance on later calls; the synchronized getter keeps concurrent first callers from
 * building two.
 */
package com.dratedor.yijian.server;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

public class HttpClientFactory
{
	private static DefaultHttpClient client;

	public synchronized static DefaultHttpClient getThreadSafeClient() {
		if (client != null)
			return client;
		
		client = new DefaultHttpClient();
		ClientConnectionManager mgr = client.getConnectionManager();
		HttpParams params = client.getParams();
		client = new DefaultHttpClient(new ThreadSafeClientConnManager(params,
				mgr.getSchemeRegistry()), params);
		return client;
	}
}
