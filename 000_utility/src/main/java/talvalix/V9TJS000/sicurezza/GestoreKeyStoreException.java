package talvalix.V9TJS000.sicurezza;

/**
 * Errore nell'apertura della chiave dell'utente (UTENTE.KS).
 */
public class GestoreKeyStoreException extends Exception {

    /** chiave non trovata o non leggibile */
    public static final int KS_NON_LEGGIBILE = 1;
    /** la chiave non contiene la chiave privata dell'utente */
    public static final int KS_SENZA_CHIAVE = 2;
    /** password errata */
    public static final int KS_PASSWORD_ERRATA = 10;

    private int errornum;
    private String messaggio;

    public GestoreKeyStoreException(int errornum, String messaggio, Throwable causa) {
        super(messaggio, causa);
        this.errornum = errornum;
        this.messaggio = messaggio;
    }

    public int getErrornum() {
        return errornum;
    }

    public String getMessaggio() {
        return messaggio;
    }
}
