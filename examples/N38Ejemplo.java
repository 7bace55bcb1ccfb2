/*
 * Command-line walk-through of the domain lookup. main resolves and prints the domain document for
 * args[0], and exits with status 1 if that document carries an error. Otherwise it opens and
 * closes one connection to the "GS"+uid servers to show their host and port. It then prints an
 * auto-submit form built from the domain's uid and web URL plus fixed local dispatcher and
 * application URLs.
 */
import java.net.Socket;
import java.util.HashMap;

import n38i.exe.N38DocumentPrinter;
import n38i.exe.N38Error;
import n38i.exe.N38GeneradorFormulariosAutoSubmit;
import n38i.exe.N38GestorConexionesFactory;
import n38i.exe.N38GestorDominios;
import n38i.exe.N38ManejadorDOM;

import org.w3c.dom.Document;

// Resuelve el dominio de una IP contra el GS, conecta con el GS del dominio y genera el envio de sus datos
public class N38Ejemplo {

	public static void main(String[] args) throws Exception {
		N38GestorDominios gestor = N38GestorDominios.getInstancia();
		// The document is printed before it is checked, so an error document is shown too.
		Document dominio = gestor.getN38Dominio(null, args[0]);
		System.out.println(N38DocumentPrinter.print(dominio));

		N38Error error = new N38ManejadorDOM().n38getError(dominio);
		if (error != null) {
			System.out.println("Sin dominio para " + args[0] + ": error " + error.n38getCodigo());
			System.exit(1);
		}

		// Only the first value of n38uiddominio is used; an empty result throws
		// ArrayIndexOutOfBoundsException. uid 7 gives connection key "GS7".
		String uid = gestor.getParametroDominio(dominio, "n38uiddominio")[0];
		Socket socket = N38GestorConexionesFactory.newInstance().getInstanceGestorConexiones("GS" + uid).n38ObtenerConexion();
		System.out.println("GS del dominio " + uid + ": " + socket.getInetAddress().getHostName() + ":" + socket.getPort());
		socket.close();

		HashMap datos = new HashMap();
		datos.put("n38uiddominio", uid);
		String urlDominioWeb = gestor.getParametroDominio(dominio, "n38urldominioweb")[0];
		datos.put("n38urldominioweb", urlDominioWeb);
		// n38urlsgsd reuses the same web URL as n38urldominioweb.
		datos.put("n38urlsgsd", urlDominioWeb);
		datos.put("n38urldispatcher", "http://localhost:8080/n38dispatcher");
		System.out.println(N38GeneradorFormulariosAutoSubmit.generarFormularioAutosubmitEstrella(datos, "http://localhost:8080/aplicacion"));
		System.exit(0);
	}
}
