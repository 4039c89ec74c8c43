/*
 * Checks the supply helpers: the lookups in GestoreListaAutentica, recognising an XML supply and
 * reading its header and check code, the fixed 200-character layout of the telematic service
 * space, and FileCopy writing a header before a file's content.
 */
package talvalix.V9TJU000.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FornitureTest {

    @TempDir
    Path cartella;

    /**
     * Builds a supply whose root Fornitura opens with Intestazione, the shape ReadXMLFileSAX
     * accepts; only the supply code, the service space and the document text vary.
     */
    static String xml(String codice, String spazio, String documento) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Fornitura>\n  <Intestazione>\n"
                + "    <CodiceFornitura>" + codice + "</CodiceFornitura>\n    <TipoFornitore>01</TipoFornitore>\n"
                + "    <CodiceFiscaleFornitore>RSSMRA80A01H501U</CodiceFiscaleFornitore>\n"
                + "    <SpazioServizioTelematico>" + spazio + "</SpazioServizioTelematico>\n  </Intestazione>\n"
                + "  <Documento>" + documento + "</Documento>\n</Fornitura>\n";
    }

    @Test
    void listaDelleForniture() {
        GestoreListaAutentica gla = new GestoreListaAutentica();
        assertEquals("X", gla.getTipoRecord("XML01"));
        assertEquals("F", gla.getTipoRecord("73014"));
        assertEquals("0", gla.getLunghezzaNomeFile("73098"));
        assertEquals("26", gla.getLunghezzaNomeFile("73014"));
        // An unknown code gives an empty string for both lookups, the value HashCodeManagerMF
        // tests before it rejects a supply.
        assertEquals("", gla.getTipoRecord("ZZZ99"));
        assertEquals("", gla.getLunghezzaNomeFile("ZZZ99"));
    }

    @Test
    void intestazioneECodiceDiRiscontroDiUnaFornituraXML() throws Exception {
        Path f = cartella.resolve("fornitura.xml");
        // The code is computed on the file with 200 blanks in the space, then written into
        // HASHCODE_N; on the final file, computeHash and readHash must both give that same value
        // back.
        Files.writeString(f, xml("XML01", " ".repeat(200), "dati"));
        GestioneSpazioServizioTelematicoXML sst = new GestioneSpazioServizioTelematicoXML();
        sst.setHASHCODE_N(new HashCodeManagerXML(f.toString()).computeHash());
        Files.writeString(f, xml("XML01", sst.toString(), "dati"));

        ReadXMLFileSAX sax = new ReadXMLFileSAX(f.toString());
        assertTrue(sax.isXML() && sax.absoluteXML());
        HashCodeManagerXML h = new HashCodeManagerXML(f.toString());
        // leggiIntestazione returns 0 when the header is read, -1 when the document has no
        // Intestazione and -2 when the XML is malformed.
        assertEquals(0, h.leggiIntestazione());
        GestioneIntestazioneXML gi = h.getIntestazione();
        assertEquals("XML01", gi.getCodiceFornitura());
        assertEquals("01", gi.getTipoFornitore());
        assertEquals("RSSMRA80A01H501U", gi.getCodiceFiscaleFornitore());
        assertTrue(h.verificaLunghezzaSST(h.startUP()));
        assertEquals(h.computeHash(), h.readHash());

        // One changed letter in the document makes the computed code differ from the stored one.
        Files.writeString(f, xml("XML01", sst.toString(), "datI"));
        h = new HashCodeManagerXML(f.toString());
        h.startUP();
        assertNotEquals(h.computeHash(), h.readHash());
    }

    @Test
    void fileXMLNonAccettati() throws Exception {
        Path malformato = Files.writeString(cartella.resolve("m.xml"), xml("XML01", "", "dati").replace("</Documento>", ""));
        assertEquals(-2, new HashCodeManagerXML(malformato.toString()).leggiIntestazione());

        Path senzaIntestazione = Files.writeString(cartella.resolve("s.xml"), "<Fornitura><Documento/></Fornitura>");
        assertEquals(-1, new HashCodeManagerXML(senzaIntestazione.toString()).leggiIntestazione());
        // Rejected because the element after Fornitura is Documento, not Intestazione.
        assertFalse(new ReadXMLFileSAX(senzaIntestazione.toString()).absoluteXML());
        // The first non-blank character is A, not <.
        assertFalse(new ReadXMLFileSAX(Files.writeString(cartella.resolve("t.txt"), "A    ").toString()).isXML());
    }

    @Test
    void campiDelloSpazioServizioTelematico() {
        GestioneSpazioServizioTelematicoXML sst = new GestioneSpazioServizioTelematicoXML();
        sst.setDATA_MODULO_CONTROLLO_N("20260101");
        sst.setVERSIONE_MODULO_CONTROLLO_N("V1.2");
        sst.setFLAG_COMPILAZIONE_N("1");
        sst.setFLAG_CONTROLLO_N("2");
        sst.setFLAG_HASH_N("3");
        sst.setHASHCODE_N("ABCDEF01");
        sst.setCODICE_APPLICAZIONE_N("IM01010022072009");
        String testo = sst.toString();
        assertEquals(200, testo.length());
        // Trace: the 8-character date, the version padded to 8, three one-character flags and the
        // 8-character hash make 27 characters; blanks run up to 73, then the 16-character
        // application code runs up to 89, and blanks fill the rest to 200.
        assertEquals("20260101V1.2    123ABCDEF01", testo.substring(0, 27));
        assertEquals(" ".repeat(46), testo.substring(27, 73));
        assertEquals("IM01010022072009", testo.substring(73, 89));

        GestioneSpazioServizioTelematicoXML letto = new GestioneSpazioServizioTelematicoXML(testo);
        assertEquals("20260101", letto.getDATA_MODULO_CONTROLLO_N());
        // Parsing the 200 characters gives each field back, the version with its padding, and
        // toString rebuilds the same text.
        assertEquals("V1.2    ", letto.getVERSIONE_MODULO_CONTROLLO_N());
        assertEquals("1", letto.getFLAG_COMPILAZIONE_N());
        assertEquals("2", letto.getFLAG_CONTROLLO_N());
        assertEquals("ABCDEF01", letto.getHASHCODE_N());
        assertEquals(testo, letto.toString());
    }

    @Test
    void copiaConIntestazione() throws Exception {
        Path src = Files.writeString(cartella.resolve("src"), "contenuto");
        String dest = cartella.resolve("dest").toString();
        // Only the first 10 header bytes are written, so +altro is dropped; the result is 0 on
        // success and 1 when the source file is missing.
        assertEquals(0, new FileCopy(src.toString()).copyIntoPut(dest, "73014****N+altro".getBytes(), 10));
        assertEquals("73014****Ncontenuto", Files.readString(Path.of(dest)));
        assertEquals(1, new FileCopy(cartella.resolve("manca").toString()).copyIntoPut(dest, new byte[10], 10));
    }
}
