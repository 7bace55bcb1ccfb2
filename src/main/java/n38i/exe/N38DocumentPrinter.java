/*
 * Serializes a DOM document to text with an identity transformer from the default factory.
 */
package n38i.exe;

import java.io.StringWriter;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class N38DocumentPrinter {

	public static String print(Document documento) {
		StringWriter texto = new StringWriter();
		try {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(documento), new StreamResult(texto));
		} catch (Exception e) {
			// On failure the exception text is returned instead of XML, so callers get a String
			// either way.
			return e.toString();
		}
		return texto.toString();
	}
}
