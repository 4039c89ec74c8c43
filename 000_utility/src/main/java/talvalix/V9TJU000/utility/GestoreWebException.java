/*
 * Carries one of the WEB_ codes from GestoreWeb. getMessaggio returns the same text handed to the
 * superclass, so it equals getMessage.
 */
package talvalix.V9TJU000.utility;

/**
 * Errore nell'invio di un file al servizio telematico.
 */
public class GestoreWebException extends Exception {

    private int errornum;
    private String messaggio;

    public GestoreWebException(int errornum, String messaggio) {
        super(messaggio);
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
