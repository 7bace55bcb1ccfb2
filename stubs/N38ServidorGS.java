/*
 * Stand-in for the GS session server: not the real server, a small JDK-only replacement
 * so that the library has something to resolve domains against and connect to.
 *
 * Start: java stubs/N38ServidorGS.java stubs/dominios.xml 4738 4739
 *
 * It listens on every port given and answers each connection the same way: it reads one
 * UTF-8 line (the function and its parameters separated by tabs), answers one XML document
 * and closes.
 *   n38APIResolverDominio <ip>  the domain of the data file whose "prefijo" begins the IP:
 *                               <n38><elementos><elemento> with the domain's parametro elements
 *   anything else               <n38><error><codigo>CODIGO_ERROR</codigo><descripcion>...
 */
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class N38ServidorGS {

	// Codigo de error propio del stand-in: IP sin dominio o funcion desconocida
	public static final String CODIGO_ERROR = "GS001";

	private Document dominios;
	private List<ServerSocket> servidores = new ArrayList<ServerSocket>();
	private List<Thread> hilos = new ArrayList<Thread>();

	public N38ServidorGS(String fichero, int[] puertos) throws Exception {
		dominios = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fichero));
		for (int puerto : puertos) {
			final ServerSocket servidor = new ServerSocket(puerto);
			servidores.add(servidor);
			Thread hilo = new Thread(() -> atender(servidor));
			hilos.add(hilo);
			hilo.start();
		}
	}

	private void atender(ServerSocket servidor) {
		while (!servidor.isClosed()) {
			try (Socket socket = servidor.accept()) {
				String linea = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
				Document respuesta = responder(linea == null ? "" : linea);
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(respuesta), new StreamResult(socket.getOutputStream()));
			} catch (Exception e) {
				if (!servidor.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	private Document responder(String linea) throws Exception {
		String[] peticion = linea.split("\t");
		Document respuesta = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element n38 = (Element)respuesta.appendChild(respuesta.createElement("n38"));
		if (peticion[0].equals("n38APIResolverDominio") && peticion.length > 1) {
			NodeList lista = dominios.getElementsByTagName("dominio");
			for (int i = 0; i < lista.getLength(); i++) {
				Element dominio = (Element)lista.item(i);
				if (peticion[1].startsWith(dominio.getAttribute("prefijo"))) {
					Element elemento = (Element)n38.appendChild(respuesta.createElement("elementos")).appendChild(respuesta.createElement("elemento"));
					NodeList parametros = dominio.getElementsByTagName("parametro");
					for (int j = 0; j < parametros.getLength(); j++) {
						elemento.appendChild(respuesta.importNode(parametros.item(j), true));
					}
					return respuesta;
				}
			}
		}
		Element error = (Element)n38.appendChild(respuesta.createElement("error"));
		error.appendChild(respuesta.createElement("codigo")).setTextContent(CODIGO_ERROR);
		error.appendChild(respuesta.createElement("descripcion")).setTextContent("Sin respuesta para: " + linea);
		return respuesta;
	}

	// Cierra los puertos y espera a los hilos, para que ninguna conexion llegue ya a un accept en curso
	public void parar() throws Exception {
		for (ServerSocket servidor : servidores) {
			servidor.close();
		}
		for (Thread hilo : hilos) {
			hilo.join();
		}
	}

	public static void main(String[] args) throws Exception {
		int[] puertos = new int[args.length - 1];
		for (int i = 1; i < args.length; i++) {
			puertos[i - 1] = Integer.parseInt(args[i]);
		}
		new N38ServidorGS(args[0], puertos);
		System.out.println("GS stand-in escuchando en " + Arrays.toString(puertos));
	}
}
