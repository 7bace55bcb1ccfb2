/*
 * Keeps one N38GestorConexiones per key in a lazily created singleton, building it on the first
 * request for that key and returning the cached one afterwards.
 */
package n38i.exe;

import java.util.Hashtable;


public class N38GestorConexionesFactory {
	
	private static N38GestorConexionesFactory instancia;
	private static Hashtable listaGestores;
	
	private N38GestorConexionesFactory() {
		listaGestores = new Hashtable();
	}
	
	/**
	 * The first call creates the shared instance, whose constructor also creates the table.
	 */
	public static N38GestorConexionesFactory newInstance() {
		
		if (instancia == null) {
			instancia = new N38GestorConexionesFactory();
			return instancia;
		} else {
			return instancia;
		}
	}
	
	/**
	 * A key whose construction fails is not stored, so the next request for it tries again.
	 */
	private void setEntradaHash(String key) throws N38Excepcion, Exception {
		
		try {
			if (!listaGestores.containsKey(key)) {
				N38GestorConexiones gestorConexiones = new N38GestorConexiones(key);				
				listaGestores.put(key, gestorConexiones);
			}
		}  catch (N38Excepcion ne) {
			throw ne;
		   } 
		    catch (Exception e) {
		      e.printStackTrace();
		      throw e;
		}
	}
		
	public N38GestorConexiones getInstanceGestorConexiones(String key) throws N38Excepcion, Exception {
		
		setEntradaHash(key);
		N38GestorConexiones gestorConexiones = (N38GestorConexiones)listaGestores.get(key);
		return gestorConexiones;
	}
	
}
