/*
 * Resolves domains through the library against the GS server from stubs, started fresh for each
 * test on ports picked once at class setup. Class setup points the session server list at the
 * first port and writes a copy of the data file in which the domains use the second port. After
 * each test the server is stopped and the domain cache emptied, so cached documents do not carry
 * over between tests.
 */
package n38i.exe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

import stubs.N38ServidorGS;

// Resolucion de dominios contra el GS stand-in (stubs/), arrancado en puertos propios
public class N38GestorDominiosTest {

	private static int puertoGS;
	private static int puertoDominio;
	private static File datos;

	private N38ServidorGS servidorGS;
	private N38GestorDominios gestor = N38GestorDominios.getInstancia();

	@BeforeClass
	public static void configurarGS() throws Exception {
		puertoGS = puertoLibre();
		puertoDominio = puertoLibre();
		N38Constantes.n38ListaServidoresSesion = new String[] {"localhost:" + puertoGS + ":60000"};
		N38Constantes.setItemHashServidores("GS", N38Constantes.n38ListaServidoresSesion);
		N38Constantes.n38TimeOutGestorConexiones = "2500";
		// los datos del stand-in, con el GS de los dominios en un puerto de la prueba
		datos = File.createTempFile("dominios", ".xml");
		datos.deleteOnExit();
		String texto = new String(Files.readAllBytes(Paths.get("stubs/dominios.xml")), "UTF-8");
		// Only the text ":4738:" is replaced with puertoDominio; the rest of the data file is
		// copied unchanged.
		Files.write(datos.toPath(), texto.replace(":4738:", ":" + puertoDominio + ":").getBytes("UTF-8"));
	}

	private static int puertoLibre() throws Exception {
		// Port 0 makes the OS pick a free port; it is closed right away so the server can bind it.
		ServerSocket libre = new ServerSocket(0);
		libre.close();
		return libre.getLocalPort();
	}

	@Before
	public void arrancarGS() throws Exception {
		servidorGS = new N38ServidorGS(datos.getPath(), new int[] {puertoGS, puertoDominio});
	}

	@After
	public void pararGS() throws Exception {
		servidorGS.parar();
		gestor.refrescaCache();
	}

	@Test
	public void resuelveElDominioLoCacheaYConectaConSuGS() throws Exception {
		Document dominio = gestor.getN38Dominio(null, "127.0.0.5");
		assertEquals("INTRANET", gestor.getParametroDominio(dominio, "n38uiddominio")[0]);

		// The connection key is "GS" plus the domain uid, and its socket must reach the domain
		// port, not the session port.
		Socket socket = N38GestorConexionesFactory.newInstance().getInstanceGestorConexiones("GSINTRANET").n38ObtenerConexion();
		assertEquals(puertoDominio, socket.getPort());
		socket.close();

		// With the server stopped, both lookups, by uid and by IP, must return the same cached
		// Document.
		servidorGS.parar();
		assertSame(dominio, gestor.getN38Dominio("INTRANET"));
		assertSame(dominio, gestor.getN38Dominio(null, "127.0.0.5"));
	}

	@Test(expected = N38ParameterException.class)
	public void ipSinDominioDaErrorSinCachearYNullEsParametroErroneo() throws Exception {
		Document error = gestor.getN38Dominio(null, "127.2.0.1");
		assertEquals(N38ServidorGS.CODIGO_ERROR, new N38ManejadorDOM().n38getError(error).n38getCodigo());
		// An error answer must not be cached.
		assertTrue(N38GestorDominios.isEmptyCache());

		gestor.getN38Dominio(null, null);
	}

	@Test
	public void elRefrescoVaciaLasDosCaches() throws Exception {
		gestor.getN38Dominio(null, "127.1.0.1");
		new N38GestorDominiosTimerTask(gestor).run();
		assertTrue(N38GestorDominios.isEmptyCache());

		// ni en la cache de IPs ni GS que responda
		servidorGS.parar();
		// With the cache emptied and no server running, the error comes back as a document with
		// code I000 rather than as an exception.
		assertEquals("I000", new N38ManejadorDOM().n38getError(gestor.getN38Dominio(null, "127.1.0.1")).n38getCodigo());
	}
}
