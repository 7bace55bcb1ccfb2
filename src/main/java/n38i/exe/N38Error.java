/*
 * Immutable holder for an error code string taken from an error document.
 */
package n38i.exe;

public class N38Error {

	private String codigo;

	public N38Error(String codigo) {
		this.codigo = codigo;
	}

	public String n38getCodigo() {
		return codigo;
	}
}
