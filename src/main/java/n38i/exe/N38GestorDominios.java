package n38i.exe;

import java.util.Date;
import java.util.Properties;
import java.util.Timer;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class N38GestorDominios
{
	// ////////////////////////////////////////////////////////
	// DEFINICION DE ATRIBUTOS Y METODOS DE CLASE
	// ////////////////////////////////////////////////////////

	// Instancia de la clase -> Singleton
	private static N38GestorDominios instancia = null;

	// Instancias de Caches para dominios
	private static N38HashMap n38HashMapCacheDominiosUidDominio = null;
	private static N38HashMap n38HashMapCacheIPs = null;

	// Estado del sistema que recibamos del GS
	private Document estado;



	// Para utilizar el log
	private N38LogManager logma = null;
	private N38InterfaceLog log = null;

	// ---------------------------------------------------
	// ---------------------------------------------------
	// ---------------------------------------------------
	// A PARTIR DE AQUI TODO LO QUE TIENE QUE VER CON LA
	// -> KEY Y PETICIONES A GS
	// ---------------------------------------------------
	// ---------------------------------------------------
	// ---------------------------------------------------
	private String n38key;

	// ---------------------------------------------------
	// CONTEXTO SESION USUARIO
	// ---------------------------------------------------
	private Context n38APISesionCtx;

	private N38ConstantesGestorDominios n38ConstantesGestorDominios = null;
	private N38GestorDominiosTimerTask n38GestorDominiosTimerTask = null;

	private static long TIMEOUT_GESTOR_DOMINIOS=9000;  // 9 segundos
	private static long NUMERO_IPS_HASTA_REFRESCO_IPS_GESTOR_DOMINIOS=500; 

	/**
	 * Constructor privado para crear Singleton
	 */
	private N38GestorDominios()
	{
		// Inicializamos las caches de dominios
		n38HashMapCacheDominiosUidDominio=new N38HashMap();

		n38HashMapCacheIPs=new N38HashMap();

		n38ConstantesGestorDominios=new N38ConstantesGestorDominios();

		// This must run before the first log.getCat call, because log is null until instanciarLog
		// sets it.
		instanciarLog();

		log.getCat(0,"-->>N38GestorDominios");
		// This always replaces the 9000 default before the timer starts. A non-numeric value makes
		// parseLong throw, so the singleton is not created. A negative value makes Timer.schedule
		// throw IllegalArgumentException.
		TIMEOUT_GESTOR_DOMINIOS=Long.parseLong(N38Constantes.n38tiempoRefrescoCacheDominios);
		
		log.getCat(0,"-->>N38GestorDominios - TIMEOUT_GESTOR_DOMINIOS -> "+TIMEOUT_GESTOR_DOMINIOS);
		iniciarTimeOut(TIMEOUT_GESTOR_DOMINIOS);
	}

	/**
	 * getInstancia
	 * Método estático para obtener la instancia de la clase
	 * @return N38GestorDominios
	 */
	public static N38GestorDominios getInstancia()
	{
		// The singleton is created lazily on first use. Creating it also starts the refresh timer.
		if(instancia==null)
		{
			instancia=new N38GestorDominios();
		}
		return instancia;
	}

	
	/**
	 * getN38Dominio
	 * Busca en la cache el dominio por su uid de dominio
	 * 
	 * @param n38uidDominio String
	 * @return Document, o null si no está cacheado
	 * @throws N38ParameterException
	 */
	public Document getN38Dominio(String n38uidDominio)throws N38ParameterException
	{

		// objeto is only assigned on a cache hit, which returns at once, so a null uid or a miss
		// returns null.
		Object objeto=null;

		log.getCat(0,"N38GestorDominios getN38Dominio "+n38uidDominio);
		


		// BUSCAMOS EN LA CACHE
		
		// hay cache por uid de dominio
			if(n38uidDominio!=null && n38HashMapCacheDominiosUidDominio.containsKey(n38uidDominio))
			{
				objeto= n38HashMapCacheDominiosUidDominio.get(n38uidDominio);
				log.getCat(0,"N38GestorDominios encuentra dominio cacheado por uid de dominio -> "+n38uidDominio);
				return (Document)objeto;
			}
			else
			{				
				log.getCat(0,"N38GestorDominios no encuentra dominio cacheado por uid de dominio -> "+n38uidDominio);
			}
			
		
		return objeto==null?null:(Document)objeto;
	}
	
	/**
	 * 
	 * getN38Dominio() -> nos devuelve el N38Dominio completo , mirando en cache o resolviendo dominio
	 * 		
	 * 		PRIMERO miramos si tenemos el N38Dominio en cache
	 * 	
	 * 		
	 * 
	 * 
	 * @param n38uidDominio String
	 * @param ip String 
	 * @return Document
	 * @throws N38ParameterException
	 */
	public Document getN38Dominio (String n38uidDominio, String ip)throws N38ParameterException
	{

		String n38uid_dominio=null;

		Document documento=null;
		
		boolean docValido=false;

		log.getCat(0,"N38GestorDominios  getN38Dominio () ->");
		log.getCat(0,"***N38GestorDominios n38uidDominio=="+n38uidDominio);
		log.getCat(0,"***N38GestorDominios ip=="+ip);

		// ip null -> exception
		if (ip==null)
		{
			log.getCat(0,"********N38GestorDominios ip==nulllllll -> ERROR - Arroja N38ParameterException");
			throw new N38ParameterException();
		}

		// uid null -> vamos a buscarlo por cache de IP
		if (n38uidDominio==null && n38HashMapCacheIPs.containsKey(ip))
		{
			documento=(Document)n38HashMapCacheIPs.get(ip);
			log.getCat(0,"***+++++++++++++N38GestorDominios (n38uidDominio==null) pero cacheado por ip==" + ip);
			log.getCat(0,"***+++++++++++++N38Dominio -> " + N38DocumentPrinter.print(documento));
			return documento;
		}
			// no hay uid de dominio cacheado -> y encima no tenemos UID DE DOMINIO (no hemos podido obtener el UID_DOMINIO
			// en N38Inicio)
			if (n38uidDominio==null)
			{
				try
				{
					log.getCat(0,"***---- No hay N38Dominio cacheado => se resuelve dominio");
					documento=this.n38APIResolverDominio(ip);
					docValido=this.isDocumentoValido(documento);

					if (docValido)
					{
						// [0] on an empty array throws if the response carries no n38uiddominio
						// value. The exception is only printed, and execution continues below with
						// documento still set.
						n38uid_dominio=(this.getParametroDominio (documento, "n38uiddominio"))[0];
						//					 Cacheamos el dominio resuelto tanto por Uid de Dominio como por IP
						synchronized(n38HashMapCacheDominiosUidDominio)
						{
							synchronized(n38HashMapCacheIPs)
							{
								n38HashMapCacheDominiosUidDominio.put(n38uid_dominio,documento);
								n38HashMapCacheIPs.put(ip,documento);
							}
						}
						log.getCat(0,"***---- Tras resolver Dominio e insertar -> n38uidDominio=="+n38uid_dominio+" -> "+N38DocumentPrinter.print(documento));
						return documento;
					}
					else
					{
						// Error documents are returned to the caller but never cached, so the next
						// call tries the GS again.
						log.getCat(0,"***---- Error al resolver Dominio -> ERRORRRRR "+N38DocumentPrinter.print(documento));
					}
					return documento;
				}
				catch (Exception error)
				{
					error.printStackTrace();
				}
			}

			if(n38HashMapCacheDominiosUidDominio.get(n38uidDominio)==null)
			{
				log.getCat(0,"***xxxxx Para n38uidDominio -> " + n38uidDominio+" -> No hay documento de dominio Cacheado => se resuelve Dominio");
				
				//LO INTENAMOS RESOLVEEEEEEEEEEEEEEEEEEEEE
				try
				{
					// documento is only non-null here when the null-uid branch above resolved the
					// domain and then threw. In that case the GS is not asked again and the same
					// document is reused.
					if (documento==null)
						documento=this.n38APIResolverDominio(ip);

					docValido=this.isDocumentoValido(documento);

					if (docValido)
					{
						// The entry is keyed by the uid in the GS response, not by the requested
						// n38uidDominio. If the two differ, the requested uid stays uncached and
						// the next call resolves again.
						String UidResuelto=(this.getParametroDominio (documento, "n38uiddominio"))[0];
						// Cacheamos el dominio resuelto tanto por Uid de Dominio como por IP
						synchronized(n38HashMapCacheDominiosUidDominio)
						{
							synchronized(n38HashMapCacheIPs)
							{
								n38HashMapCacheDominiosUidDominio.put(UidResuelto,documento);
								n38HashMapCacheIPs.put(ip,documento);
							}
						}
						log.getCat(0,"***xxxxx n38uidDominio resuelto -> "+UidResuelto+" -> "+N38DocumentPrinter.print(documento));
					}// fin si documento valido
					else
					{
						log.getCat(0,"***xxxxx Documento ERRORRRRR n38uidDominio -> " + n38uidDominio+" -> "+N38DocumentPrinter.print(documento));
					}
				}catch (Exception error)
				{
					error.printStackTrace();
				}
				return documento;
			}
			else
			{
				log.getCat(0,"***$$$$$$ Estamos cacheando por uid de dominioooooooooooooo -> " +n38uidDominio);
				
				return (Document)n38HashMapCacheDominiosUidDominio.get(n38uidDominio);
			}				
	}




private void refrescarCacheIPs()
{
	
} // fin refrescarCacheIDs()


/**
 * 
 * @param documento Document
 * @return boolean
 */
private boolean isDocumentoValido(Document documento)
{
	if (getCodigoError(documento)!=null)
	{
		return false;
	}

	return true;
}

// devuelve el código del error XML convertido a un objeto de tipo N38Error, o null si no hay error

private String getCodigoError (Object objeto)
{
	N38Error error= (new N38ManejadorDOM()).n38getError((Document)objeto);
	if (error!=null)
		return error.n38getCodigo();
	else
		return null;
}




/**
 * This never throws. Any failure comes back as an error XML document, which isDocumentoValido
 * later rejects. N38Excepcion keeps its own code; anything else, including a NamingException from
 * the context or a null response, becomes "E115".
 */
private Document n38APIResolverDominio(String ip)
{
	Document documentoRespuesta=null;

	log.getCat(0,"-->>N38GestorDominios--Funcion n38APIResolverDominio");
	log.getCat(0,"*****************RESOLVEMOS DOMINIO CONTRA EL GS -> "+ip);

	try
	{

		if(ip==null || ip.equals(""))
		{
			throw new N38ParameterException();
		}

		// Obtenemos el Contexto de Sesión		
		this.getSesionContext();	
		N38FachadaInterpreteParser fachadaInterpreteParser=new N38FachadaInterpreteParser();

		N38ParametrosInterprete parametros = new N38ParametrosInterprete("n38APIResolverDominio");
		parametros.addParametro(ip);

		n38key="GS";

		parametros.addParametro(n38key);

		documentoRespuesta=fachadaInterpreteParser.n38Peticion(parametros);

		// estado is only replaced by responses without any "elementos" element.
		if (documentoRespuesta.getElementsByTagName("elementos").getLength()==0)
			estado=documentoRespuesta;


	}
	catch(N38Excepcion error)
	{
		error.printStackTrace();

		System.out.println("n38excepcion - n38APIResolverDominio (peticionIP) -> "+error.getCodigo());
		// Agregar traza
		log.getCat(0,"-->>N38GestorDominios--Excepcion en Funcion n38APIResolverDominio -> "+error.toString()+" -> "+error.getCodigo());
		return (new N38GeneradorXMLError()).n38getXMLError(error.getCodigo());
	}
	catch(Exception error)
	{
		error.printStackTrace();
		System.out.println("excepcion - n38APIResolverDominio (peticionIP) -> "+error.toString());

		// Agregar traza
		log.getCat(0,"-->>N38GestorDominios--Excepcion en Funcion n38SesionDestruir"+error);

		N38GeneradorXMLError generador=new N38GeneradorXMLError();
		error.printStackTrace();
		return generador.n38getXMLError("E115",error);
	}
	return documentoRespuesta;

}



/**
 * getSesionContext
 * <p>
 * Crea el contexto a la API de Sesión si es null 
 * @return Contexto
 */
private Context getSesionContext() throws NamingException
{
	if(n38APISesionCtx==null)	
	{
		// Creamos el contexto
		Properties p = new Properties();
		p.put(Context.INITIAL_CONTEXT_FACTORY,N38Constantes.n38InitialContextFactory);
		p.put(Context.PROVIDER_URL, N38Constantes.n38ProveedorURL);
		n38APISesionCtx= new InitialContext(p);
	}

	return n38APISesionCtx;
}


/**
 * getParametroDominio 
 * <p>
 
 * @param String n38uid_dominio
 * @param String ip
 * @param String nombreParametro
 * @return Object , devuelve los valores del parámetro en el N38Dominio
 */
public Object getParametroDominio(String n38uid_dominio,String ip, String nombreParametro) throws Exception
{
	// The declared type is Object, but the value is always the String[] from the overload below.
	return getParametroDominio(this.getN38Dominio(n38uid_dominio,ip),nombreParametro);

}

public String[] getParametroDominio(Document documento,String nombreParametro) throws Exception
{
	String xpath = null;
	Node nodoValor=null;
	String [] resultados=null;
	NodeList listaNodos=null;


	// For example, nombreParametro "n38uiddominio" gives
	// /n38/elementos/elemento/parametro[@id="n38uiddominio"]/valor. A name containing a double
	// quote breaks the expression, and the error is rethrown as Exception.
	xpath="/n38/elementos/elemento/parametro[@id=\""+nombreParametro+"\"]/valor";

	try
	{
		listaNodos= XPathAPI.selectNodeList(documento,xpath);

		// There is one slot per matching valor node. The array is empty when nothing matches, and
		// a slot is null when valor has no child. Only the value of the first child is taken, so
		// an element child yields null.
		resultados=new String[listaNodos.getLength()];
		for (int i=0;i<listaNodos.getLength();i++)
			// comprobamos si tiene hijo -> si no lo tiene -> devolvemos null
			if (listaNodos.item(i).hasChildNodes())
			{
				nodoValor=listaNodos.item(i).getFirstChild();
				resultados[i]=nodoValor.getNodeValue();
			}
			else
				resultados[i]=null;
	}
	catch ( Exception e)
	{
		System.out.println("········· EXCEPCION EN N38GestorDominios.getParametroDominio () ········· " + nombreParametro);
		log.getCat(0,"········· EXCEPCION EN N38GestorDominios.getParametroDominio () ········· " + nombreParametro);
		e.printStackTrace();
		throw new Exception(e.getMessage()+" -> al tratar parámetro -> "+nombreParametro);
	}

	return resultados;
}

public synchronized void iniciarTimeOut(long tiempo)
{
	log.getCat(0,"-->>N38GestorThreads--iniciarTimeOut");
	// Each call creates a new Timer and replaces the stored task. schedule with a single delay
	// runs the task once after tiempo milliseconds.
	this.n38GestorDominiosTimerTask=new N38GestorDominiosTimerTask(this);
	(new Timer()).schedule(n38GestorDominiosTimerTask,tiempo);
} // fin iniciarTimeOut


/**
 * Both caches are emptied together, so no IP entry outlives its domain entry. The message counts
 * only the domain cache, for example "ANTES (3) AHORA (0)".
 */
public synchronized StringBuffer refrescaCache()
{	
	System.out.println("Refrescando la Cache de Dominios");
	log.getCat(0,"Refrescando la Cache de Dominios");
	
	int primero=n38HashMapCacheDominiosUidDominio.size();
	System.out.println("Elementos en la cache de dominios (antes) : "+n38HashMapCacheDominiosUidDominio.size());
	log.getCat(0,"Elementos en la cache de dominios (antes) : "+n38HashMapCacheDominiosUidDominio.size());
	
	synchronized(n38HashMapCacheDominiosUidDominio)
	{
		synchronized(n38HashMapCacheIPs)
		{
			n38HashMapCacheDominiosUidDominio.clear();
			n38HashMapCacheIPs.clear();	
		}
	}

	System.out.println("Elementos en la cache de dominios (despues) : "+n38HashMapCacheDominiosUidDominio.size());
	log.getCat(0,"Elementos en la cache de dominios (despues) : "+n38HashMapCacheDominiosUidDominio.size());
	
	System.out.println("Momento -> "+(new Date()));
	log.getCat(0,"Momento -> "+(new Date()));
	StringBuffer estado = new StringBuffer("RESULTADO DEL REFRESCO: Elementos cacheados ANTES ("+primero+") AHORA ("+n38HashMapCacheDominiosUidDominio.size()+").");
	
	return estado;

}

/**
 * This is static so it can be asked before the singleton exists. A null cache counts as empty.
 */
public static boolean isEmptyCache()
{
	if(n38HashMapCacheDominiosUidDominio==null)
	{
		System.out.println("N38GestorDominios.n38HashMapCacheDominiosUidDominio == null");
		return true;
	}
	else
	{
		System.out.println("N38GestorDominios.n38HashMapCacheDominiosUidDominio != null");
		synchronized(n38HashMapCacheDominiosUidDominio)
		{
			boolean vacio=n38HashMapCacheDominiosUidDominio.isEmpty();			
			System.out.println("N38GestorDominios.n38HashMapCacheDominiosUidDominio.isEmpty () -> "+vacio);	
			return vacio;
		}
	}				
}
/**
 * muestraCache() -> muestra por pantalla la cache de dominios y la cache de IPs
 * 
 */
public void muestraCache()
{
	if(n38HashMapCacheDominiosUidDominio==null || n38HashMapCacheDominiosUidDominio.isEmpty())
	{
		System.out.println("n38HashMapCacheDominiosUidDominio NO contiene valores o vacia");
		log.getCat(0,"n38HashMapCacheDominiosUidDominio NO contiene valores o vacia");
	}
	else
	{
		System.out.println("Valores n38HashMapCacheDominiosUidDominio -> ");
		log.getCat(0,"Valores n38HashMapCacheDominiosUidDominio -> ");
		System.out.println(n38HashMapCacheDominiosUidDominio);
		log.getCat(0,n38HashMapCacheDominiosUidDominio.toString());
	}
		
	if(n38HashMapCacheIPs==null || n38HashMapCacheIPs.isEmpty())
	{
		System.out.println("n38HashMapCacheIPs NO contiene valores o vacia");
		log.getCat(0,"n38HashMapCacheIPs NO contiene valores o vacia");
	}
	else
	{
		System.out.println("Valores n38HashMapCacheIPs -> ");
		log.getCat(0,"Valores n38HashMapCacheIPs -> ");
		System.out.println(n38HashMapCacheIPs);
		log.getCat(0,n38HashMapCacheIPs.toString());
	}
}


private void instanciarLog()
{

	// LOG
	if ((this.logma==null) || (this.log==null))
	{
		logma=N38LogManager.getInstancia();
		log=N38LogManager.creaLog(this.getClass().getName(),N38Constantes.n38FicheroLog);
		log.getCat(1,"crea log N38GestorDominios");
	}

}
}
