package com.dratedor.yijian.server;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import com.dratedor.yijian.CacheFile;
import com.dratedor.yijian.LogPrinter;

import stubserver.StubServer;

/**
 * Starts the backend stand-in (stubs/server) once per class loader on free ports and points the app
 * at it through the yijian.service, yijian.socket and yijian.locimg properties.
 */
public class LocalServer {
	private static StubServer sServer;

	public static synchronized StubServer Start() throws Exception {
		if (sServer == null)
			sServer = StubServer.Start("127.0.0.1", FreePort(), FreePort());
		PointAt(sServer);
		return sServer;
	}

	/** Points the app at the server: REST, socket.io and the map's static image. */
	public static void PointAt(StubServer server) {
		System.setProperty("yijian.service", server.ServiceAddress());
		System.setProperty("yijian.socket", server.SocketAddress());
		System.setProperty("yijian.locimg", server.ServiceAddress() + "/staticimage?");
	}

	/** A new temporary account's access token, asked for as UserAPI asks. */
	public static String TempToken(String strNickName) throws Exception {
		RestClient rc = new RestClient(Start().ServiceAddress() + "/user/create_temp");
		rc.AddParam("user_type", "1");
		rc.AddParam("user_nickname", strNickName);
		rc.Execute(RestClient.RequestMethod.POST);
		JSONObject user = new JSONObject(rc.getResponse());

		rc = new RestClient(Start().ServiceAddress() + "/user/auth");
		rc.AddParam("user_name", user.getString("user_name"));
		rc.AddParam("password", user.getString("password"));
		rc.Execute(RestClient.RequestMethod.POST);
		return new JSONObject(rc.getResponse()).getString("access_token");
	}

	/**
	 * Another user's phone online: the app's SocketClient with that token, each listener call
	 * queued as {method name, arguments}.
	 */
	public static SocketClient Phone(String strToken, final BlockingQueue<Object[]> events) {
		SocketClient client = new SocketClient(CacheFile.GetServiceAdress(), new LogPrinter(RuntimeEnvironment.getApplication(), 0));
		client.Start(strToken, (SocketClient.OnSocketListener) Proxy.newProxyInstance(SocketClient.class.getClassLoader(),
				new Class<?>[] { SocketClient.OnSocketListener.class }, (proxy, method, args) -> {
					events.add(new Object[] { method.getName(), args });
					return null;
				}));
		return client;
	}

	public static int FreePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int iPort = socket.getLocalPort();
		socket.close();
		return iPort;
	}
}
