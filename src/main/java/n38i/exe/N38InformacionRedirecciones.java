package n38i.exe;

import java.util.HashMap;

// Datos de la redireccion que el servlet deja en el atributo de request "N38InformacionRedirecciones"
public class N38InformacionRedirecciones {

	private HashMap datosRedireccion;

	public N38InformacionRedirecciones(HashMap datosRedireccion) {
		this.datosRedireccion = datosRedireccion;
	}

	public HashMap obtenerHashMap2Redirect() {
		return datosRedireccion;
	}
}
