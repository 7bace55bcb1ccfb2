package n38i.exe;

import java.util.ArrayList;

// Funcion pedida al servidor y sus parametros; el ultimo es la key de conexion (GS, CEDE...)
public class N38ParametrosInterprete {

	private String nombreFuncion;
	private ArrayList parametros = new ArrayList();

	public N38ParametrosInterprete(String nombreFuncion) {
		this.nombreFuncion = nombreFuncion;
	}

	public void addParametro(String parametro) {
		parametros.add(parametro);
	}

	public String getNombreFuncion() {
		return nombreFuncion;
	}

	public ArrayList getParametros() {
		return parametros;
	}
}
