/*
 * Hands out loggers that append timestamped lines to a named file. creaLog builds a new logger on
 * every call. Each write opens the file in append mode, writes one line "date [level] class -
 * message" and closes it. The writes lock on the class, so loggers for the same file do not
 * interleave lines. Write failures are printed to standard output instead of being thrown.
 */
package n38i.exe;

import java.io.FileWriter;
import java.util.Date;

public class N38LogManager {

	private static N38LogManager instancia = null;

	private N38LogManager() {
	}

	/**
	 * Created lazily on first call; creaLog does not use this instance.
	 */
	public static N38LogManager getInstancia() {
		if (instancia == null) {
			instancia = new N38LogManager();
		}
		return instancia;
	}

	public static N38InterfaceLog creaLog(String nombreClase, String fichero) {
		return new N38Log(nombreClase, fichero);
	}

	// Escribe cada mensaje al final del fichero de log, con hora, nivel y clase
	private static class N38Log implements N38InterfaceLog {

		private String nombreClase;
		private String fichero;

		N38Log(String nombreClase, String fichero) {
			this.nombreClase = nombreClase;
			this.fichero = fichero;
		}

		public void getCat(int nivel, String mensaje) {
			synchronized (N38LogManager.class) {
				try {
					FileWriter escritor = new FileWriter(fichero, true);
					escritor.write(new StringBuffer().append(new Date()).append(" [").append(nivel).append("] ")
							.append(nombreClase).append(" - ").append(mensaje).append(System.getProperty("line.separator")).toString());
					escritor.close();
				} catch (Exception e) {
					System.out.println("N38LogManager - no se puede escribir en " + fichero + " -> " + e);
				}
			}
		}
	}
}
