/*
 * Tests the auto-submit generator by filling a mock request with the attributes it reads and
 * checking the response. When the redirect host differs from the request's server name, the result
 * is a GET redirect. When it matches, an HTML POST form is written, or a bare script when the
 * integrated-app attribute is "true". Empty values are expected to be left out in every case.
 */
package n38i.exe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class N38GeneradorFormulariosAutoSubmitTest {

	/**
	 * n38urlfinal holds %253A, which decodes once to %3A, so the tests can check that exactly one
	 * layer of encoding is removed; n38vacio checks that empty values are dropped.
	 */
	private static HashMap datos(String uidSesion) {
		HashMap datos = new HashMap();
		datos.put("n38urldominioweb", "http://intranet.localhost/");
		datos.put("n38urlfinal", "http%253A%252F%252Fapp.localhost%252Fy");
		datos.put("n38uidsesion", uidSesion);
		datos.put("n38vacio", "");
		return datos;
	}

	private static MockHttpServletResponse generar(String redireccion, HashMap datos, String integrada) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/n38/sgsd");
		// sgsd.localhost is the host that each redirect target is compared against.
		request.setServerName("sgsd.localhost");
		request.setAttribute("redireccion", redireccion);
		request.setAttribute("N38InformacionRedirecciones", new N38InformacionRedirecciones(datos));
		request.setAttribute("app-integrada-r01h", integrada);
		MockHttpServletResponse response = new MockHttpServletResponse();
		N38GeneradorFormulariosAutoSubmit.generarFormularioAutosubmitGestorCS(request, response);
		return response;
	}

	@Test
	public void conOtroHostRedirigePorGetConLaUrlFinalCodificadaUnaVez() throws Exception {
		String url = generar("http://app.localhost/destino", datos("abc"), null).getRedirectedUrl();

		assertTrue(url, url.startsWith("http://app.localhost/destino?"));
		// The expected value keeps one layer of encoding, with lowercase hex digits.
		assertTrue(url, url.contains("n38urlfinal=http%3a%2f%2fapp.localhost%2fy"));
		assertTrue(url, url.contains("n38uidsesion=abc"));
		assertFalse(url, url.contains("n38vacio"));
	}

	@Test
	public void conElMismoHostEscribeElFormularioPost() throws Exception {
		String pagina = generar("http://sgsd.localhost/destino", datos("<a&b>\""), null).getContentAsString();

		assertTrue(pagina, pagina.startsWith("<html>"));
		assertTrue(pagina, pagina.contains("action=\"http://sgsd.localhost/destino\""));
		// The session uid <a&b>" must come out HTML-escaped inside the value attribute.
		assertTrue(pagina, pagina.contains("name=\"n38uidsesion\" value=\"&lt;a&amp;b&gt;&quot;\""));
		assertFalse(pagina, pagina.contains("n38vacio"));

		String integrada = generar("http://sgsd.localhost/destino", datos("abc"), "true").getContentAsString();
		assertTrue(integrada, integrada.startsWith(" <script"));
		assertFalse(integrada, integrada.contains("<html>"));
		assertTrue(integrada, integrada.contains("name=\"n38uidsesion\" value=\"abc\""));
	}

	@Test
	public void estrellaConHostsDistintosDaElEnvioGet() throws Exception {
		HashMap datos = new HashMap();
		datos.put("n38urlsgsd", "http://sgsd.localhost/");
		datos.put("n38urldispatcher", "http://dispatcher.localhost/");
		String envio = N38GeneradorFormulariosAutoSubmit.generarFormularioAutosubmitEstrella(datos, "http://app.localhost/destino");

		// Different hosts give the "envio=get##" prefix, then the target URL and its query.
		assertTrue(envio, envio.startsWith("envio=get##http://app.localhost/destino?"));
		assertTrue(envio, envio.contains("n38urlsgsd=http://sgsd.localhost/"));
	}
}
