/*
 * Checked exception whose message is always the fixed text "Parametro no valido".
 */
package n38i.exe;

public class N38ParameterException extends Exception {

	public N38ParameterException() {
		super("Parametro no valido");
	}
}
