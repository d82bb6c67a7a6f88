package com.priririo.whois;

import android.annotation.SuppressLint;

import com.google.common.collect.HashMultimap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

/**
 * Este es una clase que permite ejecutar consultas de Whois para el c√°lculo de disponibilidad de dominios
 *
 */
public class Whois {

  /**
   * Finales y otros
   */
  static final String IO="Error: Error de entrada y salida de datos";
  static final String unknownHost="Error: Host no conocido";
  static final String http="http://";
  static final String https="https://";
  static final String www="www.";
  static final int port=43;


  /**
   * TLDS que tiene como valor el Hostname
   */
  static final HashMultimap<String, String> TLDS = HashMultimap.create();
  static{
    TLDS.put("com","whois.verisign-grs.com");
    TLDS.put("com","whois.crsnic.net");
    TLDS.put("net","whois.verisign-grs.com");
    TLDS.put("net","whois.crsnic.net");
    TLDS.put("mx","whois.mx");
    TLDS.put("org.mx","whois.mx");
    TLDS.put("org","whois.publicinterestregistry.net");
    TLDS.put("org","whois.pir.org");
    TLDS.put("com.mx","whois.mx");
    TLDS.put("biz","whois.nic.biz");
    TLDS.put("net.mx","whois.mx");
    TLDS.put("edu.mx","whois.mx");
    TLDS.put("gob.mx","whois.mx");
    TLDS.put("tv","whois.nic.tv");
    TLDS.put("info","whois.afilias.info");
    TLDS.put("info","whois.afilias.net");
    TLDS.put("me","whois.nic.me");
    TLDS.put("us","whois.nic.us");
    TLDS.put("name","whois.nic.name");
    TLDS.put("eu","whois.eu");
    TLDS.put("cc","whois.nic.cc");
    TLDS.put("mobi","whois.dotmobiregistry.net");
    TLDS.put("ws","whois.website.ws");
    TLDS.put("in","whois.inregistry.in");
    TLDS.put("asia","whois.nic.asia");
    TLDS.put("co","whois.nic.co");
    TLDS.put("xxx","whois.nic.xxx");
    TLDS.put("pro","whois.registrypro.pro");
    TLDS.put("tel","whois.nic.tel");
  }


  private Socket connection;//Esta es la coneccion con el server.
  private String formattedResult = "";
  private String finalTLD;//Obtiene el TLD final del dominio
  private String finalDomain;//Obtiene solo el dominio del dominio final sin el TLD

  /**
   * Inicializa y ejecuta el query de Whois
   * @param domain
   */
  @SuppressLint("DefaultLocale")
  public String whoisLookup(String domain){
    String value="";
    domain=domain.trim().toLowerCase();//Eliminando espacios y convirtiendo a minusculas
    // Expects a bare domain such as "example.com.mx", which splits into ["example","com","mx"].
    // Input with no dot throws on the index below, and parts after the third are dropped.
    String[] domainParts=domain.split("\\.");
    //Verificando si el TLD es uno con subdominio
    if(domainParts.length>2)
      domainParts[1]+="."+domainParts[2];
    finalDomain=domainParts[0];
    finalTLD=domainParts[1];
    //El problema es que si un TLD tiene multiples hostanames. Cual sera elegido primero?
    //Se usa el primero que entregue el conjunto de hosts del TLD
    if(TLDS.get(finalTLD).isEmpty()){//Un TLD sin host conocido no se puede consultar
      formattedResult=unknownHost;
      return unknownHost;
    }
    String host=TLDS.get(finalTLD).iterator().next();//Todos los TLDs registrados tienen al menos un host
    value=queryWhois(host,domain);//Realizando el query de whois
    
    return value;
  }
  
  /**
   * Ejecuta el query de whois a un servidor
   * @param server - Los servidores se encuentran en el TLDS
   * @param domain - Dominio que se va ejecutar el query
   * @return
   */
  private String queryWhois(String server, String domain)
  {
	 String returnValue="";
    formattedResult="";
    try 
    {
    	//Iniciando coneccion con el servidor
    	//----------------------------------
        InetAddress addr = InetAddress.getByName(server);
        // This timeout covers only the connect. No read timeout is set, so the read loop waits
        // until the server closes the connection.
        int timeout=3000;//3 segundos de tiempo de espera para conectar el socket.
        SocketAddress sockaddr = new InetSocketAddress(addr, port);
        connection = new Socket();
        connection.connect(sockaddr, timeout);//Esta es la coneccion que se va usar   
    	//----------------------------------
        PrintStream out = new PrintStream(connection.getOutputStream());
        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        // Whois sends one query line, then the server answers and closes, which makes readLine
        // return null.
        out.println(domain);   
        String line;
 
        while ((line = in.readLine()) != null) {
            // Lines are joined without separators so WhoisInfoParser's ".*" pattern, which does
            // not cross line breaks, can match the whole reply.
            returnValue=returnValue+line;
            // formattedResult holds only this lookup's reply.
            formattedResult=formattedResult+line+"\n";
        }
       
    } catch (UnknownHostException e) {
    	e.printStackTrace();
      // On failure, callers receive the error text rather than null.
      formattedResult=unknownHost;
      returnValue=unknownHost;
    }catch (IOException e) {
    	e.printStackTrace();
      formattedResult=IO;
      returnValue=IO;
    } finally {
      try {
        if (connection != null)
          connection.close();//Cada consulta cierra su coneccion
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return returnValue;
  }

  public String getFinalTLD() {
    return finalTLD;
  }

  public String getFinalDomain(){return finalDomain;}


  //Regresaremos el Whois como un String con signos de \n para separal lineas
  public String getFormattedResult() {
    return formattedResult;
  }
}
