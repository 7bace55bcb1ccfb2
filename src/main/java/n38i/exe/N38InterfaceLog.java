/*
 * Interface with one method taking an int level and a message string.
 */
package n38i.exe;

public interface N38InterfaceLog {

	public void getCat(int nivel, String mensaje);
}
