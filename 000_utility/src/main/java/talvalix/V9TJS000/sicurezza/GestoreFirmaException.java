package talvalix.V9TJS000.sicurezza;

/**
 * Errore nella firma o nella verifica di un file.
 */
public class GestoreFirmaException extends Exception {

    /** il file non contiene dati firmati */
    public static final int FIRMA_ASSENTE = 1;
    /** la firma non e' valida */
    public static final int FIRMA_NON_VALIDA = 2;
    /** il firmatario non e' tra i certificati della chiave dell'utente */
    public static final int FIRMATARIO_SCONOSCIUTO = 3;
    /** errore di lettura o scrittura */
    public static final int FIRMA_IO = 4;

    private int errornum;
    private String messaggio;
    private String dettaglio;

    public GestoreFirmaException(int errornum, String messaggio, String dettaglio) {
        super(messaggio + " (" + dettaglio + ")");
        this.errornum = errornum;
        this.messaggio = messaggio;
        this.dettaglio = dettaglio;
    }

    public int getErrornum() {
        return errornum;
    }

    public String getMessaggio() {
        return messaggio;
    }

    public String getDettaglio() {
        return dettaglio;
    }
}
