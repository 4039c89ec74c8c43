package talvalix.V9TJU000.utility;

/**
 * Lo spazio riservato al servizio telematico: 200 caratteri, a record fissi nel record A (posizioni
 * 1697-1896) e nell'elemento SpazioServizioTelematico delle forniture XML. I campi, per scostamento
 * dall'inizio dello spazio:
 * <pre>
 *   0  8  DATA_MODULO_CONTROLLO_N
 *   8  8  VERSIONE_MODULO_CONTROLLO_N
 *  16  1  FLAG_COMPILAZIONE_N
 *  17  1  FLAG_CONTROLLO_N
 *  18  1  FLAG_HASH_N
 *  19  8  HASHCODE_N
 *  58 15  data e ora dell'autenticazione (scritta da Autenticatore)
 *  73 16  CODICE_APPLICAZIONE_N
 * </pre>
 */
public class GestioneSpazioServizioTelematicoXML {

    public static final int LUNGHEZZA = 200;

    /** Il codice di riscontro preso quando non se ne puo' leggere uno: mai uguale a uno calcolato. */
    public static final String HASHCODE = "********";

    private StringBuilder spazio = new StringBuilder(" ".repeat(LUNGHEZZA));

    public GestioneSpazioServizioTelematicoXML() {
    }

    public GestioneSpazioServizioTelematicoXML(String testo) {
        scrivi(0, LUNGHEZZA, testo);
    }

    private String leggi(int inizio, int lunghezza) {
        return spazio.substring(inizio, inizio + lunghezza);
    }

    /** Scrive il valore nel campo, completato con spazi o troncato alla sua lunghezza. */
    private void scrivi(int inizio, int lunghezza, String valore) {
        String v = (valore == null ? "" : valore) + " ".repeat(lunghezza);
        spazio.replace(inizio, inizio + lunghezza, v.substring(0, lunghezza));
    }

    public String getDATA_MODULO_CONTROLLO_N() {
        return leggi(0, 8);
    }

    public void setDATA_MODULO_CONTROLLO_N(String valore) {
        scrivi(0, 8, valore);
    }

    public String getVERSIONE_MODULO_CONTROLLO_N() {
        return leggi(8, 8);
    }

    public void setVERSIONE_MODULO_CONTROLLO_N(String valore) {
        scrivi(8, 8, valore);
    }

    public String getFLAG_COMPILAZIONE_N() {
        return leggi(16, 1);
    }

    public void setFLAG_COMPILAZIONE_N(String valore) {
        scrivi(16, 1, valore);
    }

    public String getFLAG_CONTROLLO_N() {
        return leggi(17, 1);
    }

    public void setFLAG_CONTROLLO_N(String valore) {
        scrivi(17, 1, valore);
    }

    public String getFLAG_HASH_N() {
        return leggi(18, 1);
    }

    public void setFLAG_HASH_N(String valore) {
        scrivi(18, 1, valore);
    }

    public String getHASHCODE_N() {
        return leggi(19, 8);
    }

    public void setHASHCODE_N(String valore) {
        scrivi(19, 8, valore);
    }

    public void setCODICE_APPLICAZIONE_N(String valore) {
        scrivi(73, 16, valore);
    }

    @Override
    public String toString() {
        return spazio.toString();
    }
}
