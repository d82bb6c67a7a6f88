package com.priririo.whois;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.priririo.priririo.AppTestCase;

import org.junit.Test;

// The rules the search rests on: each registry's not-found text, and compound TLDs such as com.mx
public class WhoisTest extends AppTestCase {

	@Test
	public void parserFindsEachRegistrysNotFoundText() {
		assertTrue(new WhoisInfoParser("No match for \"MISITIO.COM\".>>> Last update <<<", "com").getAvailability());
		assertTrue(new WhoisInfoParser("Nombre de Dominio: misitio.mxNo_Se_Encontro_El_Objeto/Object_Not_Found", "mx").getAvailability());
		assertTrue(new WhoisInfoParser("Nombre de Dominio: misitio.com.mxObject_Not_Found", "com.mx").getAvailability());
		assertTrue(new WhoisInfoParser("Domain: misitio.euStatus: AVAILABLE", "eu").getAvailability());
		assertTrue(new WhoisInfoParser("The queried object does not exist: DOMAIN NOT FOUND", "xyz").getAvailability());
		assertFalse(new WhoisInfoParser("Domain Name: LAURAFOTOS.COM   Registrar: Registrador", "com").getAvailability());
		// markers are case-sensitive, and a reply must come as one line
		assertFalse(new WhoisInfoParser("NOT FOUND", "biz").getAvailability());
		assertFalse(new WhoisInfoParser("No match for\n\"MISITIO.COM\".", "com").getAvailability());
	}

	@Test
	public void lookupSplitsCompoundTldsAndAsksTheirRegistry() {
		Whois whois = new Whois();
		String taken = whois.whoisLookup(" CafeLaura.com.mx");
		assertEquals("com.mx", whois.getFinalTLD());
		assertEquals("cafelaura", whois.getFinalDomain());
		assertFalse(new WhoisInfoParser(taken, whois.getFinalTLD()).getAvailability());
		assertTrue(whois.getFormattedResult().split("\n").length > 1);

		Whois other = new Whois();
		assertTrue(new WhoisInfoParser(other.whoisLookup("cafelaura.org.mx"), "org.mx").getAvailability());
		assertTrue(new WhoisInfoParser(other.whoisLookup("cafelaura.com"), "com").getAvailability());
		// no registry is known for the ending that a leading www leaves
		assertEquals(Whois.unknownHost, other.whoisLookup("www.cafelaura.com"));
	}
}
