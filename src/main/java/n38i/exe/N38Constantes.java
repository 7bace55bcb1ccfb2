/*
 * Reads /n38.properties from the classpath once, in the static initializer, into public static
 * settings, and keeps a shared table of server lists keyed by connection name. If the file is
 * missing or cannot be read, class initialization fails with ExceptionInInitializerError, so every
 * first use of the class fails.
 */
package n38i.exe;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

public class N38Constantes {

	public static String[] n38ListaServidoresSesion;
	public static String[] n38ListaServidoresCEDE;
	public static String n38TimeOutGestorConexiones;
	public static String n38TimeOutInputStream;
	public static String n38tiempoRefrescoCacheDominios;
	public static String n38FicheroLog;
	public static String n38InitialContextFactory;
	public static String n38ProveedorURL;

	// key (GS, CEDE, GS<uid dominio>...) -> String[] de servidores host:puerto:quantum
	public static Hashtable n38HashServidores = new Hashtable();

	static {
		Properties propiedades = new Properties();
		try {
			InputStream fichero = N38Constantes.class.getResourceAsStream("/n38.properties");
			propiedades.load(fichero);
			fichero.close();
		} catch (Exception e) {
			throw new ExceptionInInitializerError("No se puede leer n38.properties: " + e);
		}
		// The two server lists are split on commas; "a,b" gives two entries. A missing property
		// throws NullPointerException here, also during class initialization, while the other
		// settings simply stay null.
		n38ListaServidoresSesion = propiedades.getProperty("n38ListaServidoresSesion").split(",");
		n38ListaServidoresCEDE = propiedades.getProperty("n38ListaServidoresCEDE").split(",");
		n38TimeOutGestorConexiones = propiedades.getProperty("n38TimeOutGestorConexiones");
		n38TimeOutInputStream = propiedades.getProperty("n38TimeOutInputStream");
		n38tiempoRefrescoCacheDominios = propiedades.getProperty("n38tiempoRefrescoCacheDominios");
		n38FicheroLog = propiedades.getProperty("n38FicheroLog");
		n38InitialContextFactory = propiedades.getProperty("n38InitialContextFactory");
		n38ProveedorURL = propiedades.getProperty("n38ProveedorURL");
	}

	public static boolean contieneKEY(String key) {
		return n38HashServidores.containsKey(key);
	}

	/**
	 * Replaces any list already under the same key; Hashtable throws NullPointerException for a
	 * null key or list.
	 */
	public static void setItemHashServidores(String key, String[] lista) {
		n38HashServidores.put(key, lista);
	}
}
