/*
 * Immutable pair of host name and port, with the port kept as a String.
 */
package n38i.exe;

public class N38Servicio {

	private String hostName;
	private String port;

	public N38Servicio(String hostName, String port) {
		this.hostName = hostName;
		this.port = port;
	}

	public String getHostName() {
		return hostName;
	}

	public String getPort() {
		return port;
	}
}
