package it.sellatec.ellips.capi.http;

/**
 * Timeouts, in milliseconds, of the HTTP calls that fetch validation data.
 */
public class NetworkConfig {

	private int connectTimeout = 10000;
	private int readTimeout = 10000;

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}
}
