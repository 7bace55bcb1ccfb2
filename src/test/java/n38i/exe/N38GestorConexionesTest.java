package n38i.exe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

public class N38GestorConexionesTest {

	@BeforeClass
	public static void timeOutCorto() {
		// Set before any manager is built; it bounds how long the failing case waits, which the
		// last test measures.
		N38Constantes.n38TimeOutGestorConexiones = "2500";
	}

	private static ServerSocket escuchando() throws Exception {
		// Port 0 takes any free port, so tests never collide on a fixed one.
		return new ServerSocket(0, 50, InetAddress.getByName("localhost"));
	}

	private static String cerrado() throws Exception {
		ServerSocket servidor = escuchando();
		servidor.close();
		// Entries are host:port:quantum. This port was just closed, so connecting to it is
		// refused.
		return "localhost:" + servidor.getLocalPort() + ":60000";
	}

	private static N38GestorConexiones gestor(String key, String[] lista) throws Exception {
		N38Constantes.setItemHashServidores(key, lista);
		return N38GestorConexionesFactory.newInstance().getInstanceGestorConexiones(key);
	}

	@Test
	public void conectaConElPrimeroHastaAgotarSuQuantumYLuegoConElSiguiente() throws Exception {
		ServerSocket primero = escuchando();
		ServerSocket segundo = escuchando();
		// The first server's quantum is 300 ms. Two calls within it stay on the first server, and
		// after 400 ms the next call moves to the second.
		N38GestorConexiones gestor = gestor("PRUEBA_QUANTUM", new String[] {
				"localhost:" + primero.getLocalPort() + ":300", "localhost:" + segundo.getLocalPort() + ":60000"});

		assertEquals(primero.getLocalPort(), gestor.n38ObtenerConexion().getPort());
		assertEquals(primero.getLocalPort(), gestor.n38ObtenerConexion().getPort());
		Thread.sleep(400);
		assertEquals(segundo.getLocalPort(), gestor.n38ObtenerConexion().getPort());
	}

	@Test
	public void saltaElServidorQueRechazaLaConexion() throws Exception {
		ServerSocket servidor = escuchando();
		// A refused server is skipped, not reported, while another one in the list answers.
		N38GestorConexiones gestor = gestor("PRUEBA_RECHAZO", new String[] {cerrado(), "localhost:" + servidor.getLocalPort() + ":60000"});

		assertEquals(servidor.getLocalPort(), gestor.n38ObtenerConexion().getPort());
	}

	@Test
	public void sinServidorOSinListaDaI000() throws Exception {
		N38GestorConexiones gestor = gestor("PRUEBA_NADIE", new String[] {cerrado()});
		long inicio = System.currentTimeMillis();
		try {
			gestor.n38ObtenerConexion();
			fail();
		} catch (N38Excepcion e) {
			assertEquals("I000", e.getCodigo());
		}
		// Failure is not reported before the 2500 ms timeout has passed.
		assertTrue(System.currentTimeMillis() - inicio >= 2500);

		try {
			// A key that was never registered also gives I000.
			N38GestorConexionesFactory.newInstance().getInstanceGestorConexiones("DESCONOCIDA");
			fail();
		} catch (N38Excepcion e) {
			assertEquals("I000", e.getCodigo());
		}
	}
}
