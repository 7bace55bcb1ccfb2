/*
 * Hands out TCP sockets to a security server picked from a per-key list of host:port:quantum
 * entries, rotating among the servers round-robin by time slice. The constructor looks up the
 * key's server list in N38Constantes and turns it into a queue of N38ItemRoundRobin items. When
 * the key is not registered yet, preparaListasKey first registers domain-specific or default
 * lists. n38ObtenerConexion takes the current server from obtenerServicioValido, which moves on
 * once the head's quantum has elapsed. A failed connection rotates the queue and retries after one
 * second until the overall timeout runs out.
 */
package n38i.exe;

import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.w3c.dom.Document;

public class N38GestorConexiones {

	private String[] nombreServidores;

	/**
	 * Round-robin queue built once in the constructor; its head is the server in use, and both
	 * obtenerServicioValido and tratarSocketException rotate it.
	 */
	public N38ColaElementos colaServicios;

	/**
	 * Start of the current run of connection attempts, 0 when none is in progress; it stays set
	 * across retries so the timeout covers all of them.
	 */
	private long horaLLamada = 0;

	private N38GestorConexiones instancia;
	
	private N38LogManager logManager = null;
		
	private N38InterfaceLog log = null;
	
	/**
	 * Set to true when a failed connection finds only one server in the queue; newInstance clears
	 * it on the instance it is called on.
	 */
	private boolean servidorUnico = false;

	/**
	 * Throws N38Excepcion I000 when no server list exists for the key, even after preparaListasKey
	 * has tried to register one.
	 */
	public N38GestorConexiones(String key) throws N38Excepcion, Exception {
		
		String[] listaServidores = null;
		int i;
		
		// The log must exist before the first getCat call below.
		this.initLog();
		if (!N38Constantes.contieneKEY(key)) {
			log.getCat(0, new StringBuffer("N38GestorConexiones - N38Constantes no contiene KEY -> ").append(key).toString());
			// The key may come back shortened, for example GSabc becomes GS when domain abc has no
			// data.
			key = preparaListasKey(key);
		}
		
		log.getCat(0, new StringBuffer("LISTA DE SERVIDORES PARA KEY=").append(key).append("(SACADA DE CONSTANTES)").toString());
		log.getCat(0, "=============================================================");
		
		listaServidores = (String[])N38Constantes.n38HashServidores.get(key);
		
		if (listaServidores != null) {
			for (i=0; i< listaServidores.length;i++) {
				log.getCat(0, new StringBuffer("Lista [").append(i).append("] -> ").append(listaServidores[i]).toString());
			}
		} else {
			log.getCat(0, "Lista null");
		}
		
		if (listaServidores == null) {
			N38Excepcion n38Excep = new N38Excepcion("I000");
			System.out.println("!!!No se ha podido conectar con el Servidor de Seguridad pedido!!!");
			n38Excep.setInfo("No se ha podido conectar con el Servidor de Seguridad pedido");
			throw n38Excep;
		} else {
			colaServicios = crearColaElementos(listaServidores);
		}
	}


	/**
	 * Registers server lists for a key made of a prefix plus a domain and returns the key to look
	 * up. With domain data, key GSabc stores the domain's two lists under CEDEabc and GSabc and is
	 * returned unchanged; otherwise it falls back to the bare prefix and the default lists. Any
	 * failure, including an unparseable key, is only logged.
	 */
	private String preparaListasKey(String key) {
		
		N38ManejoXML manejoXML = null;
		Document dominio = null;
		HashMap listasAsociadas = null;
		boolean listasCreadas = false;
		String listaPorDominio = null;
		
		
		try {
			log.getCat(0, "N38GestorConexiones - preparaListasKey");
			listaPorDominio = extraeDominio(key);
			log.getCat(0, new StringBuffer("N38GestorConexiones dominio extraido -> ").append(listaPorDominio).toString());
			if (listaPorDominio != null && !listaPorDominio.equalsIgnoreCase("")) {
				dominio = N38GestorDominios.getInstancia().getN38Dominio(listaPorDominio);
			}
			if (dominio != null) {
				log.getCat(0, "extrae listas del dominio");
				manejoXML = new N38ManejoXML();
				ArrayList listaEtiquetas = new ArrayList();
				listaEtiquetas.add("n38ListaServidoresCEDE");
				listaEtiquetas.add("n38ListaServidoresSesion");
				listasAsociadas = manejoXML.obtenerHashAtributosDeXMLSimple(dominio, listaEtiquetas);
				log.getCat(0, new StringBuffer("listas extraidas del dominio -> ").append(listasAsociadas).toString());
				// Both lists are stored at once, whichever prefix the key had.
				N38Constantes.setItemHashServidores(new StringBuffer("CEDE").append(listaPorDominio).toString(), (String [])listasAsociadas.get("n38ListaServidoresCEDE"));
				N38Constantes.setItemHashServidores(new StringBuffer("GS").append(listaPorDominio).toString(), (String [])listasAsociadas.get("n38ListaServidoresSesion"));
				listasCreadas = true;
				listasAsociadas = null;
			}
		}  catch (Exception e) {
			log.getCat(0, new StringBuffer("N38GestorConexiones - Exception al intentar extraer info del key -> ").append(key).toString());
		}
		
		if (!listasCreadas) {
			log.getCat(0, "no hay info sobre el dominio");
			// Sin datos del dominio se usa la clave base (GS o CEDE) con las listas por defecto
			if (key.startsWith("GS")) {
				key = key.substring(0, "GS".length());
			} else if (key.startsWith("CEDE")) {
				key = key.substring(0, "CEDE".length());
			}
			// The defaults are stored only if the base key is missing, so lists already registered
			// under GS or CEDE are kept.
			if (!N38Constantes.contieneKEY(key)) {
				N38Constantes.setItemHashServidores("CEDE", N38Constantes.n38ListaServidoresCEDE);
				N38Constantes.setItemHashServidores("GS", N38Constantes.n38ListaServidoresSesion);
			}
			log.getCat(0, "ha insertado las lstas de por defecto");
		}
		
		log.getCat(0, new StringBuffer("devuelve key -> ").append(key).toString());
		
		return key;
	}
	
	
	
	/**
	 * Returns the part of the key after its GS or CEDE prefix, e.g. CEDEabc gives abc and GS gives
	 * an empty string, which makes preparaListasKey skip the domain lookup. A null key or one with
	 * neither prefix ends in the catch and becomes N38Excepcion I000.
	 */
	private String extraeDominio(String key) throws N38Excepcion {
		
		N38Excepcion n38Excep = null;
		String tipo = null;
		
		try {
			if (key == null) {
				log.getCat(0, "N38GestorConexiones extraeDominio key = null");
				throw new Exception();
			}
			if (key.startsWith("GS")) {
				tipo = "GS";
			}
			if (key.startsWith("CEDE")) {
				tipo = "CEDE";
			}
			String dominio = key.substring(tipo.length());
			log.getCat(0, "Extrae dominio");
			return dominio;
		}  catch (Exception e) {
			  n38Excep = new N38Excepcion("I000");
			  log.getCat(0, new StringBuffer("Arroja N38Excepcion - No se ha podido conectar con el Servidor de Seguridad pedido - key -> ").append(key).toString());
			  n38Excep.setInfo(new StringBuffer("No se ha podido conectar con el Servidor de Seguridad pedido - key - ").append(key).toString());
			  throw n38Excep;
		}

	}
	
	
	/**
	 * Builds a separate gestor with its own queue; only the servidorUnico flag of this instance is
	 * reset.
	 */
	public N38GestorConexiones newInstance(String key) throws N38Excepcion, Exception {
		
		this.servidorUnico = false;
		return new N38GestorConexiones(key);
	}

	/**
	 * True only when tiempo2 is strictly later than tiempo1; equal times give false.
	 */
	private static boolean tiempoEsMayor(long tiempo1, long tiempo2) {
		
		if (tiempo2 > tiempo1) {
			return true;
		}
		else {
			return false;
		}
	}


	/**
	 * Milliseconds from tiempo2 to tiempo1, e.g. now 5000 and activation 2000 give 3000.
	 */
	private long getDiferenciaTiempo(long tiempo1, long tiempo2) {
		
		return (tiempo1 - tiempo2);
	}


	/**
	 * Entries have the form host:port:quantum, e.g. srv1:8080:30000 gives host srv1 and port 8080.
	 * StringTokenizer skips empty fields, so srv1::30000 puts the quantum in the port slot, and
	 * more than three fields overflow the array.
	 */
	private N38Servicio getInstanceN38Servicio(String dataTokens) {
		
		String[] dataTokensArray = new String[3];
		StringTokenizer st = new StringTokenizer(dataTokens, ":", false);
		int i = 0;

		
		while (st.hasMoreTokens()) {
		
			dataTokensArray[i] = st.nextToken();
			i++;
		}
		return new N38Servicio(dataTokensArray[0], 
			dataTokensArray[1]);
	}


	/**
	 * Writes the item back with updateElementAt after changing its activation time.
	 */
	private void setHoraActivacionElemento(long hora, N38ColaElementos colaServicios, int posicion){
		
		N38ItemRoundRobin item = (N38ItemRoundRobin)colaServicios.elementAt(posicion);
		item.setHoraActivacion(hora);
		colaServicios.updateElementAt(posicion, item);
	}


	/**
	 * Parses the third field as the quantum in milliseconds; an entry without it makes parseInt
	 * fail with NumberFormatException.
	 */
	public int getQuantumServidor(String dataTokens) {

		String[] dataTokensArray = new String[3];
		StringTokenizer st = new StringTokenizer(dataTokens, ":", false);
		int i = 0;
		while (st.hasMoreTokens()) {
			dataTokensArray[i] = st.nextToken();
			i++;
		}
		return Integer.parseInt(dataTokensArray[2]);
	}


	/**
	 * Keeps the list order, and every item starts its quantum at creation time, so the first
	 * listed server is used first.
	 */
	private N38ColaElementos crearColaElementos(String[] listaServidores) {

		int numServidores = listaServidores.length;

		N38ColaElementos colaAux = new N38ColaElementos(numServidores);
		
		
		for (int i=0; i < numServidores; i++) {

			long horaActivacion = System.currentTimeMillis();
			N38Servicio servicio = getInstanceN38Servicio(listaServidores[i]);
			long quantum = getQuantumServidor(listaServidores[i]);

			colaAux.encolarElemento(new N38ItemRoundRobin(horaActivacion, servicio, quantum));
		}
		
		return colaAux;
	}


	/**
	 * Returns the head's service while its quantum lasts. Example: quantum 30000 and activation at
	 * 1000 stay valid until 31000; a call at 31001 rotates the queue and recurses, and the new
	 * head, just stamped with the current time, is returned.
	 */
	private synchronized N38Servicio obtenerServicioValido() {
		
		N38ItemRoundRobin item = (N38ItemRoundRobin)colaServicios.obtenerPrimero();
		N38Servicio servicio = item.getServicio();
		long quantum = item.getQuantum();
		long horaActivacion = item.getHoraActivacion();
		

		// Agotado el quantum del primero, se pasa al siguiente servidor de la cola
		if (getDiferenciaTiempo(System.currentTimeMillis(), horaActivacion) > quantum) {
			
			// With one server there is nothing to rotate, so its slice just restarts. Otherwise
			// position 1 is stamped before the head moves to the back, so the server that becomes
			// head gets a full quantum.
			if (colaServicios.size == 1) {
				setHoraActivacionElemento(System.currentTimeMillis(), colaServicios, 0);
			} else {
				setHoraActivacionElemento(System.currentTimeMillis(), colaServicios, 1);
				N38ItemRoundRobin itemAux = (N38ItemRoundRobin)colaServicios.desencolarPrimero();
				colaServicios.encolarElemento(itemAux);
			}
			servicio = obtenerServicioValido();
		}
		
		return (servicio);
	}
	

	private N38Servicio n38ObtenerDireccionServicio() {

		return obtenerServicioValido();
		
	}


	/**
	 * Waits one second, moves away from the failed head the same way as an expired quantum, then
	 * retries; an interrupted wait ends the retries with N38Excepcion E115. The retry runs inside
	 * the caller's synchronized call, which Java's reentrant locks allow.
	 */
	private Socket tratarSocketException() throws N38Excepcion {

		N38Excepcion n38Excep = null;

		try {
			Thread.sleep(1000);
		} catch (Exception e) {
 			n38Excep = new N38Excepcion("E115");
 			throw n38Excep;
		}
		if (colaServicios.size == 1) {
			servidorUnico = true;
			setHoraActivacionElemento(System.currentTimeMillis(), colaServicios, 0);
		} 
		else {
			setHoraActivacionElemento(System.currentTimeMillis(), colaServicios, 1);
			N38ItemRoundRobin itemAux = (N38ItemRoundRobin)colaServicios.desencolarPrimero();
			colaServicios.encolarElemento(itemAux);
		}
		return n38ObtenerConexion();
	}


	/**
	 * Retries recursively until a socket opens or the time since the first attempt exceeds
	 * n38TimeOutGestorConexiones, then throws I000. Example: with 10000 ms and refused
	 * connections, at most about ten one-second retries happen first.
	 */
	public synchronized Socket n38ObtenerConexion() throws N38Excepcion {

		Socket socket = null;
		N38Excepcion n38Excep = null;
		
		if (horaLLamada == 0) {
			horaLLamada = System.currentTimeMillis();
		}
		
		if (getDiferenciaTiempo(System.currentTimeMillis(), horaLLamada) > Long.parseLong(N38Constantes.n38TimeOutGestorConexiones)) {
			// Reset before throwing so the next call starts a new timeout window.
			horaLLamada = 0;
			n38Excep = new N38Excepcion("I000");
			throw n38Excep;
		}
		
		try {
			N38Servicio servicio = n38ObtenerDireccionServicio();
			String hostName = servicio.getHostName();
			int port = Integer.parseInt(servicio.getPort());
			socket = new Socket(InetAddress.getByName(hostName), port);
			// Reads on the socket block no longer than n38TimeOutInputStream milliseconds.
			socket.setSoTimeout(Integer.parseInt(N38Constantes.n38TimeOutInputStream));
			
		} catch (Exception e) {
			// Any failure, including an unknown host or a bad port string, leads to a retry on the
			// next server.
			socket = tratarSocketException();
			
		}
		// Cleared after success so the next call measures its own timeout.
		horaLLamada = 0;
				
		return socket;
	}


	public void imprimirCola() {

	}
	
	/**
	 * Creates the log once; later calls keep the existing one.
	 */
	public void initLog() {
				  
		if (log == null) {
			logManager = N38LogManager.getInstancia();
			log = N38LogManager.creaLog(this.getClass().getName(), N38Constantes.n38FicheroLog);  
		} 
	}
}
