/*
 * Sends one request line to a server and parses the reply as an XML document. The last parameter
 * is used as the connection key and is not sent. The function name and the other parameters are
 * joined with tabs, logged, and written in UTF-8 ending in a newline, and the socket input is
 * parsed. An N38Excepcion from getting the connection passes through unchanged, any other failure
 * becomes E115 with the cause as info, and the socket is closed in every case.
 */
package n38i.exe;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class N38FachadaInterpreteParser {

	/**
	 * Envia al servidor de la key (ultimo parametro) una linea: la funcion y los demas
	 * parametros separados por tabuladores; lee la respuesta hasta el final (un XML).
	 */
	public Document n38Peticion(N38ParametrosInterprete parametros) throws N38Excepcion {

		N38InterfaceLog log = N38LogManager.creaLog(this.getClass().getName(), N38Constantes.n38FicheroLog);
		ArrayList lista = parametros.getParametros();
		// An empty parameter list throws IndexOutOfBoundsException here, before any connection is
		// made.
		String key = (String)lista.get(lista.size() - 1);
		StringBuffer peticion = new StringBuffer(parametros.getNombreFuncion());
		Socket socket = null;

		// Function F with parameters a, b, GS sends "F\ta\tb" to key GS.
		for (int i = 0; i < lista.size() - 1; i++) {
			peticion.append('\t').append(lista.get(i));
		}
		log.getCat(0, new StringBuffer("N38FachadaInterpreteParser - peticion a ").append(key).append(" -> ").append(peticion).toString());
		try {
			socket = N38GestorConexionesFactory.newInstance().getInstanceGestorConexiones(key).n38ObtenerConexion();
			Writer salida = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			salida.write(peticion.append('\n').toString());
			salida.flush();
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(socket.getInputStream());
		} catch (N38Excepcion ne) {
			throw ne;
		} catch (Exception e) {
			log.getCat(0, "N38FachadaInterpreteParser - Exception -> " + e);
			N38Excepcion n38Excep = new N38Excepcion("E115");
			n38Excep.setInfo(e.toString());
			throw n38Excep;
		} finally {
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
