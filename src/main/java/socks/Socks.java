package socks;

import go.Seq;

public abstract class Socks {
	private Socks() {
	}

	public static void touch() {
	}

	private static native void _init();

	public static native void run(long handle, String address, String username, String password);

	public static native void stop();

	public static native String postReq(String url, String dataJson, String auth);

	public static native String getReq(String url);

	public static native String load(String env, String version);

	public static native long getOutFlow();

	public static native long getInFlow();

	public static native void setVpnService(VpnService service);

	static {
		Seq.touch();
		_init();
	}

	// Sends the request to the same API path on the server set by the system property "guangzi.api"
	// (the local host by default).
	public static String postReq2(String url, String dataJson, String auth) {
		url = System.getProperty("guangzi.api", "http://192.168.1.6:9999") + "/api/" + url.split("/api/")[1];
		return Socks.postReq(url, dataJson, auth);
	}

	// Returns a fixed version response pointing at a local download.
	public static String load2(String env, String version) {
		String applicationName = "guangzi_android_10.apk";
		String downloadUrl = "http://192.168.1.1:2222/apk/" + applicationName;
		return "{\"code\":0,\"data\":{\"download_url\":\"" + downloadUrl + "\",\"version_code\":99,\"version_name\":\"4.7.2\"},\"msg\":\"ok\"}";
	}

	private static final class proxyVpnService implements Seq.Proxy, VpnService {
		private final int refnum;

		public final int incRefnum() {
			Seq.incGoRef(this.refnum, this);
			return this.refnum;
		}

		proxyVpnService(int refnum) {
			this.refnum = refnum;
			Seq.trackGoRef(refnum, this);
		}

		public native boolean protect(long fd);
	}
}
