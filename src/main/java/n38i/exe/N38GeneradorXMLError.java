/*
 * Builds a new error document with the given code. With an exception, its toString becomes the
 * description; the one-argument form leaves the description empty.
 */
package n38i.exe;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

// Documento de error: <n38><error><codigo/><descripcion/></error></n38>
public class N38GeneradorXMLError {

	public Document n38getXMLError(String codigo) {
		return n38getXMLError(codigo, null);
	}

	public Document n38getXMLError(String codigo, Exception excepcion) {
		try {
			Document documento = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element error = documento.createElement("error");
			// appendChild returns the n38 element, so error is attached under it.
			documento.appendChild(documento.createElement("n38")).appendChild(error);
			error.appendChild(documento.createElement("codigo")).setTextContent(codigo);
			error.appendChild(documento.createElement("descripcion")).setTextContent(excepcion == null ? "" : excepcion.toString());
			return documento;
		} catch (Exception e) {
			// Parser setup failures are rethrown unchecked, so callers need not declare them.
			throw new IllegalStateException(e.toString());
		}
	}
}
