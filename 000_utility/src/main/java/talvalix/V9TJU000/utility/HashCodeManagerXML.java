package talvalix.V9TJU000.utility;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * L'intestazione e il codice di riscontro di una fornitura XML:
 * <pre>
 * &lt;Fornitura&gt;
 *   &lt;Intestazione&gt;
 *     &lt;CodiceFornitura&gt;...&lt;/CodiceFornitura&gt;
 *     &lt;TipoFornitore&gt;...&lt;/TipoFornitore&gt;
 *     &lt;CodiceFiscaleFornitore&gt;...&lt;/CodiceFiscaleFornitore&gt;
 *     &lt;SpazioServizioTelematico&gt;(200 caratteri)&lt;/SpazioServizioTelematico&gt;
 *   &lt;/Intestazione&gt;
 *   ...
 * &lt;/Fornitura&gt;
 * </pre>
 * Il codice di riscontro e' calcolato sul file tolto il contenuto di SpazioServizioTelematico.
 */
public class HashCodeManagerXML {

    private static final String SPAZIO = "SpazioServizioTelematico";

    private String path;
    private String modalita = "";
    private Map<String, String> intestazione = null;
    private String spazio = null;

    public HashCodeManagerXML(String path) {
        this.path = path;
    }

    /** La modalita' in cui la fornitura e' usata (per esempio "AUTENTICA"). */
    public void setEnabledWriting(String modalita) {
        this.modalita = modalita;
    }

    /**
     * Legge l'intestazione.
     *
     * @return 0 se letta, -1 se il documento non ha l'Intestazione, -2 se non e' XML corretto
     */
    public int leggiIntestazione() {
        final Map<String, String> campi = new HashMap<>();
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(new File(path), new DefaultHandler() {
                private String elemento = null;
                private boolean inIntestazione = false;

                @Override
                public void startElement(String uri, String localName, String qName, Attributes a) {
                    if (qName.equals("Intestazione")) {
                        inIntestazione = true;
                        campi.put(qName, "");
                    } else if (inIntestazione) {
                        elemento = qName;
                        campi.put(qName, "");
                    }
                }

                @Override
                public void characters(char[] ch, int inizio, int lunghezza) {
                    if (elemento != null) {
                        campi.put(elemento, campi.get(elemento) + new String(ch, inizio, lunghezza));
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    elemento = null;
                    if (qName.equals("Intestazione")) {
                        inIntestazione = false;
                    }
                }
            });
        } catch (Exception e) {
            return -2;
        }
        if (!campi.containsKey("Intestazione")) {
            return -1;
        }
        intestazione = campi;
        return 0;
    }

    public GestioneIntestazioneXML getIntestazione() throws XMLException {
        if (intestazione == null || intestazione.getOrDefault("CodiceFornitura", "").trim().isEmpty()) {
            throw new XMLException("Intestazione senza CodiceFornitura: " + path);
        }
        GestioneIntestazioneXML gi = new GestioneIntestazioneXML();
        gi.codiceFornitura = intestazione.get("CodiceFornitura").trim();
        gi.tipoFornitore = intestazione.getOrDefault("TipoFornitore", "").trim();
        gi.codiceFiscaleFornitore = intestazione.getOrDefault("CodiceFiscaleFornitore", "").trim();
        return gi;
    }

    /**
     * Legge la fornitura.
     *
     * @return il testo dello spazio del servizio telematico, "" se manca
     */
    public String startUP() {
        if (intestazione == null) {
            leggiIntestazione();
        }
        spazio = intestazione == null ? "" : intestazione.getOrDefault(SPAZIO, "");
        return spazio;
    }

    /** true se lo spazio del servizio telematico ha la sua lunghezza. */
    public boolean verificaLunghezzaSST(String testo) {
        return testo != null && testo.length() == GestioneSpazioServizioTelematicoXML.LUNGHEZZA;
    }

    /** Il codice di riscontro scritto nello spazio del servizio telematico (dopo startUP). */
    public String readHash() {
        return new GestioneSpazioServizioTelematicoXML(spazio).getHASHCODE_N();
    }

    /** Il flag del codice di riscontro nello spazio del servizio telematico (dopo startUP). */
    public String getHashFlag() {
        return new GestioneSpazioServizioTelematicoXML(spazio).getFLAG_HASH_N();
    }

    /** Il codice di riscontro calcolato sul file, tolto il contenuto dello spazio del servizio telematico. */
    public String computeHash() throws Exception {
        String testo = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1);
        int inizio = testo.indexOf("<" + SPAZIO + ">");
        int fine = testo.indexOf("</" + SPAZIO + ">");
        if (inizio != -1 && fine > inizio) {
            testo = testo.substring(0, inizio + SPAZIO.length() + 2) + testo.substring(fine);
        }
        return HashCodeManager.calcolaHash(testo.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Rilascia quanto letto da startUP. */
    @Override
    public void finalize() {
        intestazione = null;
        spazio = null;
    }
}
