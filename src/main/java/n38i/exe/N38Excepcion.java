/*
 * Checked exception carrying an error code; optional info is appended to the message, so code E115
 * with info x reads "E115 - x".
 */
package n38i.exe;

public class N38Excepcion extends Exception {

	private String codigo;
	private String info;

	public N38Excepcion(String codigo) {
		super(codigo);
		this.codigo = codigo;
	}

	public String getCodigo() {
		return codigo;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getMessage() {
		return info == null ? codigo : codigo + " - " + info;
	}
}
