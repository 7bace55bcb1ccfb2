package n38i.exe;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class N38ManejadorDOM {

	// El error del documento (n38/error/codigo), o null si no es un documento de error
	public N38Error n38getError(Document documento) {
		NodeList errores = documento.getElementsByTagName("error");
		if (errores.getLength() == 0) {
			return null;
		}
		return new N38Error(((Element)errores.item(0)).getElementsByTagName("codigo").item(0).getTextContent());
	}
}
