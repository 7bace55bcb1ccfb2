/*
 * Pairs a service with an activation time and a quantum, both longs; only the activation time has
 * a setter, so the service and quantum stay as constructed.
 */
package n38i.exe;

public class N38ItemRoundRobin {

	private long horaActivacion;
	private N38Servicio servicio;
	private long quantum;

	public N38ItemRoundRobin(long horaActivacion, N38Servicio servicio, long quantum) {
		this.horaActivacion = horaActivacion;
		this.servicio = servicio;
		this.quantum = quantum;
	}

	public long getHoraActivacion() {
		return horaActivacion;
	}

	public void setHoraActivacion(long horaActivacion) {
		this.horaActivacion = horaActivacion;
	}

	public N38Servicio getServicio() {
		return servicio;
	}

	public long getQuantum() {
		return quantum;
	}
}
