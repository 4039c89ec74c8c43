package talvalix.V9TJU000.utility;

/**
 * L'intestazione di una fornitura XML non si puo' leggere.
 */
public class XMLException extends Exception {

    public XMLException(String messaggio) {
        super(messaggio);
    }
}
