/*
 * Turns a map of redirect data into one of three responses: a URL with a query string for a
 * browser redirect, an HTML fragment, or a full HTML page whose hidden-field form posts itself on
 * load. The two generarFormularioAutosubmitEstrella overloads return the result to the caller,
 * while generarFormularioAutosubmitGestorCS builds it from request attributes and hands it to
 * devolverFormulario, which writes it. The choice of GET is passed to devolverFormulario in one of
 * two ways: the request attribute "envio" set to "get", or the "envio=get##" prefix at the start
 * of the returned string when no request exists. Request attributes "getExcluido",
 * "app-integrada-r01h" and "n38Idioma" steer every branch that has a request.
 */
package n38i.exe;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import n38i.exe.constantesdist.N38NombresRequestAttributes;

import netscape.ldap.LDAPUrl;

/**
 * Holds no state; every method is static and builds its own log on each call.
 */
public class N38GeneradorFormulariosAutoSubmit implements N38NombresRequestAttributes {
	
	
	/**
	 * Uses GET only when all of these hold: the target host differs from the request host, no
	 * "getExcluido" attribute or parameter is present, and the map has an "n38urldominioweb" entry
	 * that does not contain "://svc." at a positive index. It then returns "url?params" and sets
	 * request attribute "envio"="get" so devolverFormulario redirects instead of printing.
	 * Otherwise it returns POST markup, as a fragment for integrated apps or as a full page.
	 */
	public static String generarFormularioAutosubmitEstrella (HttpServletRequest request, HashMap datosRedireccion, String urlRedireccion)	
				throws ServletException, IOException {
		StringBuffer formularioAutosubmit = null;
		N38InterfaceLog log = null;
		String urlParaRedireccion = urlRedireccion;
		
		// The returned instance is discarded; the call is made before creaLog on every path that
		// logs.
		N38LogManager.getInstancia ();
		log = N38LogManager.creaLog(N38GeneradorFormulariosAutoSubmit.class.getName(), N38Constantes.n38FicheroLog);

		// Mutates the caller's map before the branch, so any n38Idioma attribute ends up in the
		// query string or in a hidden field.
		idiomaPorDefecto(request, datosRedireccion);
		
		formularioAutosubmit = new StringBuffer();
		
		log.getCat (0,"En generarFormularioAutosubmitEstrella -> " + urlParaRedireccion );			
		log.getCat (0,"En generarFormularioAutosubmitEstrella - decide");
		
		// A malformed target or request URL throws MalformedURLException, an IOException, out of
		// this method. Hosts are compared case-insensitively, and scheme and port are ignored.
		// indexOf returns -1 when "://svc." is absent, so that case passes the test.
		if ( !((new URL(urlParaRedireccion)).getHost().equalsIgnoreCase((new URL(Request2.getRequestURL(request))).getHost()))
				&&  null==request.getAttribute("getExcluido") &&  null==request.getParameter("getExcluido")
				&& datosRedireccion.get("n38urldominioweb")!=null
				&& ((String) datosRedireccion.get("n38urldominioweb")).indexOf ("://svc.")<= 0){
			// envio tipo GET
			request.setAttribute("envio" , "get");		
			// The "?" is appended even when getParametrosEnvio returns an empty string, which
			// leaves a trailing "?".
			formularioAutosubmit.append(urlParaRedireccion).append("?");		
			formularioAutosubmit.append(getParametrosEnvio(datosRedireccion));		
						
		}else
		{
		// The integrated variant emits no html or body tags and hooks the submit through
		// window.onload, so it can be embedded in a host page.
		if (cuerpoEmbebido(request))
		{   
			log.getCat (0,"En generarFormularioAutosubmitEstrella -> " + request.getRemoteAddr() +  " se trata de una integrada");			
			// Every interpolated value goes through escaparHtml, including the copy of the URL
			// inside the JavaScript comment line.
			formularioAutosubmit.append(" <script language=\"javascript\">\r\n")
			.append("  function autosubmit ()\r\n{\r\n    //alert(\"autosubmit SGCS"+ escaparHtml(urlParaRedireccion)+"\");\r\n")
			.append("    document.datosCookies.submit ();\r\n")
			.append("}\r\n")	
			.append("  window.onload=autosubmit;\r\n").append(" </script>\r\n")
			.append("   <form name=\"datosCookies\" method=\"POST\" action=\"" + escaparHtml(urlParaRedireccion)+"\"> \r\n");
			
			// Bucle para formar los parametros a enviar
			for (int i = 0; i < datosRedireccion.size() ; i ++) {				
				String valor = "";
				String tag = "";
				
				// Field order follows HashMap iteration order, not insertion order. A non-String
				// key or value, such as an n38Idioma attribute of another type, throws
				// ClassCastException here or on the next line.
				tag = (String) datosRedireccion.keySet().toArray()[i];				
				valor = (String) datosRedireccion.get (tag);
											
				// Skips null values, blank values and the text "null" in any case, all compared
				// after trimming. The value that is emitted is the untrimmed original.
				if ( valor != null && !("").equals(valor.trim()) && !("null").equalsIgnoreCase(valor.trim()))
				{
					formularioAutosubmit.append(" <input type=\"hidden\" name=\""+ escaparHtml(tag) +"\" value=\""+ escaparHtml(valor) +"\"/> \r\n");	
				}
			}	    		
			formularioAutosubmit.append("     </form> \r\n");
			
		
		}else
		{  
			// The non-integrated variant wraps the form in a complete document and submits it from
			// body onLoad.
			log.getCat (0,"En generarFormularioAutosubmitEstrella -> " +request.getRemoteAddr() +  " noo se trata de una integrada");
			formularioAutosubmit.append("<html>\r\n").append(" <script language=\"javascript\">\r\n")
			.append("  function autosubmit (){")
			.append("    //alert(\"autosubmit" + escaparHtml(urlParaRedireccion) + "\");\r\n")
			.append("    document.datosCookies.submit();  \r\n")
			.append("  } \r\n")
			.append(" </script> \r\n")
			.append(" <body onLoad=\"autosubmit();\">  \r\n")	
			.append("   <form name=\"datosCookies\" method=\"POST\" action=\"" + escaparHtml(urlParaRedireccion) + "\"> \r\n");		
			
			// Bucle para formar los parametros a enviar
			for (int i = 0; i < datosRedireccion.size() ; i ++) {				
				String valor = "";
				String tag = "";
				
				tag = (String) datosRedireccion.keySet().toArray()[i];				
				valor = (String) datosRedireccion.get (tag);
					
				if ( valor != null && !("").equals(valor.trim()) && !("null").equalsIgnoreCase(valor.trim()))
				{
					formularioAutosubmit.append(" <input type=\"hidden\" name=\""+ escaparHtml(tag) +"\" value=\""+ escaparHtml(valor) +"\"/> \r\n");	
				}
			}	    		
			formularioAutosubmit.append("     </form> \r\n")
			.append("     </body> \r\n")
			.append("  </html>  \r\n");
			}
		}	
		
		// Recreates the same log as at the start of the method, with the same class name and file.
		log = N38LogManager.creaLog(N38GeneradorFormulariosAutoSubmit.class.getName(), N38Constantes.n38FicheroLog);
		log.getCat (0, "N38GeneradorFormulariosAutoSubmit.generarFormularioAutosubmitEstrella (request, HashMap datosRedireccion, urlRedireccion)");
		log.getCat (0,"Redireccion: -> " + urlRedireccion);
		log.getCat (0,"Formulario AutosubmitParametros -> " + formularioAutosubmit.toString());
		return formularioAutosubmit.toString();
	} 
	/**
	 * Overload with no request: it decides by comparing the hosts of the map entries "n38urlsgsd"
	 * and "n38urldispatcher". Both must hold valid URLs, otherwise new URL throws
	 * MalformedURLException. It has no integrated variant, no getExcluido or "svc." checks, and no
	 * language default.
	 */
	public static String generarFormularioAutosubmitEstrella (HashMap datosRedireccion, String urlRedireccion)	
			throws ServletException, IOException {
		StringBuffer formularioAutosubmit = null;
		N38InterfaceLog log = null;	
		String urlParaRedireccion = urlRedireccion;
		
		formularioAutosubmit = new StringBuffer();
		
		// si los hosts difieren, se envia por GET con el prefijo de envio
		if ( !(new URL((String) datosRedireccion.get("n38urlsgsd"))).getHost().equalsIgnoreCase(
				(new URL((String) datosRedireccion.get("n38urldispatcher"))).getHost())){

			// devolverFormulario strips exactly this prefix. For example, "envio=get##" + "u?a=1"
			// becomes a redirect to "u?a=1".
			formularioAutosubmit.append("envio=get##");		
			formularioAutosubmit.append(urlParaRedireccion).append("?");		
			formularioAutosubmit.append(getParametrosEnvio(datosRedireccion));							
		}else
		{ formularioAutosubmit.append("<html>\r\n").append(" <script language=\"javascript\">\r\n")
		.append("  function autosubmit (){")
		.append("    //alert(\"autosubmit" + escaparHtml(urlParaRedireccion) + "\");\r\n")
		.append("    document.datosCookies.submit();  \r\n")
		.append("  } \r\n")
		.append(" </script> \r\n")
		.append(" <body onLoad=\"autosubmit();\">  \r\n")	
		.append("   <form name=\"datosCookies\" method=\"POST\" action=\"" + escaparHtml(urlParaRedireccion) + "\"> \r\n");		
		
		// Bucle para formar los parametros a enviar
		for (int i = 0; i < datosRedireccion.size() ; i ++) {				
			String valor = "";
			String tag = "";
			
			tag = (String) datosRedireccion.keySet().toArray()[i];				
			valor = (String) datosRedireccion.get (tag);
								
			if ( valor != null && !("").equals(valor.trim()) && !("null").equalsIgnoreCase(valor.trim()))
			{
				formularioAutosubmit.append(" <input type=\"hidden\" name=\""+ escaparHtml(tag) +"\" value=\""+ escaparHtml(valor) +"\"/> \r\n");	
			}
		}	    		
		formularioAutosubmit.append("     </form> \r\n")
		.append("     </body> \r\n")
		.append("  </html>  \r\n");
		}	
		// Here the log is created only after the output is built, so building the output writes no
		// log entries.
		N38LogManager.getInstancia ();
		log = N38LogManager.creaLog(N38GeneradorFormulariosAutoSubmit.class.getName(), N38Constantes.n38FicheroLog);
		log.getCat (0, "N38GeneradorFormulariosAutoSubmit.generarFormularioAutosubmitEstrella (HashMap datosRedireccion, urlRedireccion)");
		log.getCat (0,"Redireccion: -> " + urlParaRedireccion);
		log.getCat (0,"Formulario AutosubmitParametros -> " + formularioAutosubmit.toString());
		return formularioAutosubmit.toString();
	} 
	
	
	
	/**
	 * Requires request attributes "redireccion" (the target URL) and
	 * "N38InformacionRedirecciones". If the latter is missing, the call to inf throws
	 * NullPointerException. It applies the same GET decision as the request-based Estrella
	 * overload, then writes the result through devolverFormulario.
	 */
	public static void generarFormularioAutosubmitGestorCS(HttpServletRequest request, HttpServletResponse response) 
	throws ServletException, IOException {
		
		StringBuffer formularioAutosubmit = null;
		HashMap datosRedireccion = null;
		N38InterfaceLog log = null;		
		
		N38LogManager.getInstancia ();
		log = N38LogManager.creaLog(N38GeneradorFormulariosAutoSubmit.class.getName(), N38Constantes.n38FicheroLog);

		String redireccion = (String) request.getAttribute ("redireccion") ;
		
		N38InformacionRedirecciones inf = (N38InformacionRedirecciones)request.getAttribute("N38InformacionRedirecciones");
		datosRedireccion = inf.obtenerHashMap2Redirect();

		idiomaPorDefecto(request, datosRedireccion);
		
		formularioAutosubmit = new StringBuffer();

		log.getCat (0,"En N38GeneradorFormulariosAutoSubmit -> " + redireccion);		
		log.getCat (0,"En N38GeneradorFormulariosAutoSubmit - decide");
		if ( !(new URL(redireccion)).getHost().equalsIgnoreCase((new URL(Request2.getRequestURL(request))).getHost()) 
				&& null==request.getAttribute("getExcluido") && null== request.getParameter("getExcluido")
				&& datosRedireccion.get("n38urldominioweb")!=null
				&& ((String) datosRedireccion.get("n38urldominioweb")).indexOf ("://svc.")<= 0){
			// envio tipo GET
			request.setAttribute("envio" , "get");		
			// The GET form is a plain URL, and the "envio" attribute set just above makes
			// devolverFormulario send it as a redirect.
			formularioAutosubmit.append(redireccion).append("?");		
			formularioAutosubmit.append(getParametrosEnvio(datosRedireccion));	
			log.getCat (0,"En N38GeneradorFormulariosAutoSubmit - htmlAutosubmit - " + formularioAutosubmit.toString());							
		}else
		{
		if (cuerpoEmbebido (request))
		{   
			log.getCat (0,"En N38GeneradorFormulariosAutoSubmit -> " + request.getRemoteAddr() +  " se trata de una integrada");			
			// Same integrated fragment as in generarFormularioAutosubmitEstrella, except that a
			// fixed "metodo"="get" hidden field comes first.
			formularioAutosubmit.append(" <script language=\"javascript\">\r\n")
			.append("  function autosubmit ()\r\n{\r\n    //alert(\"autosubmit SGCS"+ escaparHtml(redireccion)+"\");\r\n")
			.append("    document.datosCookies.submit ();\r\n")
			.append("}\r\n")	
			.append("  window.onload=autosubmit;\r\n").append(" </script>\r\n")
			.append("   <form name=\"datosCookies\" method=\"POST\" action=\"" + escaparHtml(redireccion)+"\"> \r\n");
			// metodos de redireccion
			formularioAutosubmit.append("     <input type=\"hidden\" name=\"metodo\" value=\"get\"/>"+ "\r\n");
			// If the map also contains a "metodo" key, the form posts both values under that name.
			for (int i = 0; i < datosRedireccion.size() ; i ++) {				
				String valor = "";
				String tag = "";
				
				tag = (String) datosRedireccion.keySet().toArray()[i];				
				valor = (String) datosRedireccion.get (tag);
											
				// Unlike the Estrella methods and getParametrosEnvio, this test does not drop the
				// literal text "null", so such a value is posted.
				if ( valor != null && !("").equals(valor.trim()))
				{
					formularioAutosubmit.append("<input type=\"hidden\" name=\""+ escaparHtml(tag) +"\" value=\""+ escaparHtml(valor) +"\"/>"+ "\r\n");	
				}
			}	    		
			formularioAutosubmit.append("     </form> \r\n");			
			
		}else
		{  
			log.getCat (0,"En N38GeneradorFormulariosAutoSubmit -> " +request.getRemoteAddr() +  " noo se trata de una integrada");
			formularioAutosubmit.append("<html>\r\n").append(" <script language=\"javascript\">\r\n")
			.append("  function autosubmit (){")
			.append("    //alert(\"autosubmit SGSD" + escaparHtml(redireccion)+ "\");\r\n")
			.append("    document.datosCookies.submit();  \r\n")
			.append("  } \r\n")
			.append(" </script> \r\n")
			.append(" <body onLoad=\"autosubmit();\">  \r\n")	
			.append("   <form name=\"datosCookies\" method=\"POST\" action=\"" + escaparHtml(redireccion) + "\"> \r\n");		
			// metodos de redireccion
			formularioAutosubmit.append("     <input type=\"hidden\" name=\"metodo\" value=\"get\"/>");
			
			for (int i = 0; i < datosRedireccion.size() ; i ++) {				
				String valor = "";
				String tag = "";
				
				tag = (String) datosRedireccion.keySet().toArray()[i];				
				valor = (String) datosRedireccion.get (tag);
					
				if ( valor != null && !("").equals(valor.trim()) )
				{
					formularioAutosubmit.append(" <input type=\"hidden\" name=\""+ escaparHtml(tag) +"\" value=\""+ escaparHtml(valor) +"\"/> \r\n");	
				}
			}	    		
			formularioAutosubmit.append("     </form> \r\n")
			.append("     </body> \r\n")
			.append("  </html>  \r\n");
		}
		}	
		
		
		log.getCat (0, "N38GeneradorFormulariosAutoSubmit.generarFormularioAutosubmitGestorCS (request, response)");
		log.getCat (0,"Redireccion: -> " + redireccion);
		log.getCat (0,"Formulario Autosubmit: " + formularioAutosubmit.toString());		


		// Runs after all logging so that the log holds the complete markup before the response is
		// written.
		devolverFormulario (request, response, formularioAutosubmit.toString());
		
	}
	
	
	/**
	 * Checks three cases in order. If the "envio" attribute equals "get" in any case, it redirects
	 * to respuesta as is. If respuesta starts with the "envio=get##" marker, it redirects to the
	 * rest of the string. Otherwise it prints respuesta as the body and flushes. A null respuesta
	 * throws NullPointerException at startsWith unless "envio" is "get".
	 */
	public static void devolverFormulario(HttpServletRequest request, HttpServletResponse response, String respuesta) 
	throws IOException	{
		
		N38InterfaceLog log = null;
		
		N38LogManager.getInstancia ();
		log = N38LogManager.creaLog(N38GeneradorFormulariosAutoSubmit.class.getName(), N38Constantes.n38FicheroLog);

		log.getCat (0, "N38GeneradorFormulariosAutoSubmit.devolverFormulario (request, response, String respuesta)");
		log.getCat (0,"En -> " + request.getRequestURL() + " para IPusuario -> " +request.getRemoteAddr());		
		String envio = (String) request.getAttribute ("envio");
		// Used only in the log line of the POST case.
		String redireccion = (String) request.getAttribute ("redireccion");

		if (envio!= null && envio.equalsIgnoreCase("get")){
			log.getCat (0,"En -> " + request.getRequestURL() + " se envia get a -> " +respuesta);			
			response.sendRedirect (respuesta);
		}else if (respuesta.startsWith("envio=get##")){
				String urlGet = respuesta.substring("envio=get##".length());
				log.getCat (0,"En -> " + request.getRequestURL() + " se envia get a 2 -> " +urlGet);

				response.sendRedirect (urlGet);
			}else{		
		log.getCat (0,"En -> " + request.getRequestURL() + " se envia post a -> " +redireccion);
		log.getCat (0, "En -> " + request.getRequestURL() + " post -> " +respuesta);		
		// The code sets no content type here, so the response keeps whatever type it already had.
		response.getWriter().print (respuesta);		
		response.flushBuffer();
		}		
	}
			
	
	/**
	 * Se devuelve una String con los parámetros contenidos en datosRedireccion
	 * @param datosRedireccion
	 * @return
	 * @throws MalformedURLException 
	 */
	public static String getParametrosEnvio(HashMap datosRedireccion) throws MalformedURLException   {
		N38InterfaceLog log = null;
		String key = null;
		String value = null;
		StringBuffer envio = null;
		String parametros = null;
		N38LogManager.getInstancia ();
		log = N38LogManager.creaLog(N38GeneradorFormulariosAutoSubmit.class.getName(), N38Constantes.n38FicheroLog);
		
		log.getCat (0, "N38GeneradorFormulariosAutoSubmit.getParametrosEnvio (HashMap datosRedireccion)");
		
		envio = new StringBuffer();
		// Joins key=value pairs with "&", omitting the separator before the first pair. Keys are
		// never encoded, and values are encoded only for the four keys tested below; all other
		// values are appended raw. Empty values, blank values and "null" values are skipped as in
		// the form loops.
		for (int i = 0; i < datosRedireccion.size() ; i ++) {				
			key = (String) datosRedireccion.keySet().toArray()[i];
			value = (String) datosRedireccion.get(key);
			if ( value != null && !("").equals(value.trim()) && !("null").equalsIgnoreCase(value.trim()))
			{
				log.getCat (0,"parametros a enviar key   -> " + key);
				
				log.getCat (0,"parametros a enviar value -> " + value);
				
				if ( key.equalsIgnoreCase("n38valorhash") 
						||  key.equalsIgnoreCase("n38urlfinal")
						||  key.equalsIgnoreCase("n38urldominioweb")
						|| key.equalsIgnoreCase("N38API")){
				// se decodifica hasta que no cambie y se codifica una sola vez
				while (!LDAPUrl.decode(value).equals (value)) {
					value = LDAPUrl.decode(value);
				}
				value = LDAPUrl.encode (value);
				}
					
				envio.append((envio.length()>0)?"&":"").append(
						key).append("=").append(value);
			}
		}

		parametros = envio.toString();
		log.getCat (0,"parametros a enviar -> " + parametros);
		
		return parametros;
	}	
	

	/**
	 * Returns true only when the attribute equals the String "true"; a Boolean attribute never
	 * equals it.
	 */
	private static boolean cuerpoEmbebido(HttpServletRequest request){
    	if ((request.getAttribute ("app-integrada-r01h") != null)
    			&& request.getAttribute ("app-integrada-r01h").equals("true"))
    		return true;
    	return false;		    
		}
	/**
	 * When the attribute is present it overwrites any existing "n38Idioma" entry in the map; when
	 * it is absent the map is left unchanged.
	 */
	private static void idiomaPorDefecto(HttpServletRequest request, HashMap datosRedireccion){
    	if (request.getAttribute ("n38Idioma") != null)
    		datosRedireccion.put("n38Idioma",request.getAttribute ("n38Idioma"));    		    
		}
	/**
	 * Makes text fit inside double-quoted HTML attribute values and element content. For example,
	 * a"b&c becomes a&quot;b&amp;c. CR and LF become numeric references, so line breaks in values
	 * survive as data. A null input returns null, which string concatenation in the callers prints
	 * as "null".
	 */
	private static String escaparHtml(String texto) {
		if (texto == null) {
			return null;
		}
		StringBuffer resultado = new StringBuffer(texto.length());
		for (int i = 0; i < texto.length(); i++) {
			char c = texto.charAt(i);
			switch (c) {
				case '&': resultado.append("&amp;"); break;
				case '<': resultado.append("&lt;"); break;
				case '>': resultado.append("&gt;"); break;
				case '"': resultado.append("&quot;"); break;
				case '\'': resultado.append("&#39;"); break;
				case '\r': resultado.append("&#13;"); break;
				case '\n': resultado.append("&#10;"); break;
				default: resultado.append(c);
			}
		}
		return resultado.toString();
	}
	public static void main(String[] args) {
	}

}
