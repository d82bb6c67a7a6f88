package com.priririo.whois;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Este analizador del whois determina la disponibilidad de un dominio a partir de la respuesta de whois
 *
 */
public class WhoisInfoParser {

  /**
   * Keys must equal Whois.getFinalTLD(), including compound TLDs like "com.mx". Values are the
   * registry's not-found text.
   */
  static final HashMap<String, String> TLDSANSWER=new HashMap<String, String>();

  static{
    TLDSANSWER.put("com","No match for");
    TLDSANSWER.put("net","No match for");
    TLDSANSWER.put("mx","No_Se_Encontro_El_Objeto/Object_Not_Found");
    TLDSANSWER.put("org.mx","Object_Not_Found");
    TLDSANSWER.put("org","NOT FOUND");
    TLDSANSWER.put("com.mx","Object_Not_Found");
    TLDSANSWER.put("biz","Not found");
    TLDSANSWER.put("net.mx","Object_Not_Found");
    TLDSANSWER.put("edu.mx","Object_Not_Found");
    TLDSANSWER.put("gob.mx","Object_Not_Found");
    TLDSANSWER.put("me","NOT FOUND");
    TLDSANSWER.put("tv","No match for");
    TLDSANSWER.put("info","NOT FOUND");
    TLDSANSWER.put("us","Not found");
    TLDSANSWER.put("name","No match");
    TLDSANSWER.put("eu","AVAILABLE");
    TLDSANSWER.put("cc","No match");
    TLDSANSWER.put("mobi","NOT FOUND");
    TLDSANSWER.put("ws","No match for");
    TLDSANSWER.put("in","NOT FOUND");
    TLDSANSWER.put("asia","NOT FOUND");
    TLDSANSWER.put("co","Not found");
    TLDSANSWER.put("xxx","NOT FOUND");
    TLDSANSWER.put("pro","NOT FOUND");
    TLDSANSWER.put("tel","Not found");
    //Nuevos TLDs
    TLDSANSWER.put("xyz","NOT FOUND");
    TLDSANSWER.put("website","NOT FOUND");
    TLDSANSWER.put("online","NOT FOUND");
    TLDSANSWER.put("tech","NOT FOUND");
  }

  private String data, tld;



  /**
   * Construye el analizador de Whois desde la respuesta de Whois
   * @param whois
   */
  public WhoisInfoParser(String whois,String tld){
    this.data =whois;
    this.tld=tld;
  }

  /**
   * True si el dominio esta disponible
   * @return
   */
  public boolean getAvailability(){
    boolean availability=false;

    // The marker is inserted as a raw regex and matched case-sensitively. A TLD without an entry
    // yields the pattern ".*null.*".
    Pattern p = Pattern.compile(".*"+ TLDSANSWER.get(tld) +".*");
    // matches() must cover the whole reply, and "." does not match line breaks, so the reply must
    // be one line.
    Matcher m = p.matcher(data);
    if(m.matches())//Si encuentra el patron es porque esta disponible
      availability=true;
    return availability;
  }


}
