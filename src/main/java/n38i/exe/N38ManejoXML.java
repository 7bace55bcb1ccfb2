package n38i.exe;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;

public class N38ManejoXML {

	// etiqueta -> String[] con los valores del parametro del dominio; sin entrada si el dominio no lo tiene
	public HashMap obtenerHashAtributosDeXMLSimple(Document documento, ArrayList etiquetas) throws Exception {
		HashMap atributos = new HashMap();
		for (int i = 0; i < etiquetas.size(); i++) {
			String[] valores = N38GestorDominios.getInstancia().getParametroDominio(documento, (String)etiquetas.get(i));
			if (valores.length > 0) {
				atributos.put(etiquetas.get(i), valores);
			}
		}
		return atributos;
	}
}
