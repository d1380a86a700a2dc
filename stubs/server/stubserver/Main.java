// Backend stand-in: starts StubServer by hand (REST on stubserver.port, socket.io 0.9 on stubserver.socket_port).
package stubserver;

import java.nio.file.Files;
import java.nio.file.Paths;

public class Main {
	public static void main(String[] args) throws Exception {
		int iPort = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stubserver.port", "8000"));
		int iSocketPort = Integer.parseInt(args.length > 1 ? args[1] : System.getProperty("stubserver.socket_port", "8001"));
		StubServer server = StubServer.Start("0.0.0.0", iPort, iSocketPort);

		// A release the app may upgrade to: -Dstubserver.version_code=N [-Dstubserver.version_name=..
		// -Dstubserver.apk=file -Dstubserver.force_upgrade_before=N]
		Long lVersionCode = Long.getLong("stubserver.version_code");
		if (lVersionCode != null) {
			String strApk = System.getProperty("stubserver.apk");
			server.mBackend.SetAppVersion(lVersionCode, System.getProperty("stubserver.version_name", lVersionCode.toString()),
					System.getProperty("stubserver.version_info", ""),
					strApk == null ? new byte[0] : Files.readAllBytes(Paths.get(strApk)),
					Long.getLong("stubserver.force_upgrade_before", 0L));
		}
		System.out.println("stubserver: REST on port " + iPort + ", socket.io on port " + iSocketPort
				+ "; start the app with -Dyijian.service=http://<this host>:" + iPort
				+ " -Dyijian.socket=http://<this host>:" + iSocketPort
				+ " -Dyijian.locimg=http://<this host>:" + iPort + "/staticimage?");
		Thread.currentThread().join();
	}
}
