/*
 * Holds the three header values of an XML supply; its package-private fields are filled by
 * HashCodeManagerXML.getIntestazione and default to empty strings.
 */
package talvalix.V9TJU000.utility;

/**
 * L'intestazione di una fornitura XML, letta da HashCodeManagerXML.
 */
public class GestioneIntestazioneXML {

    String codiceFornitura = "";
    String tipoFornitore = "";
    String codiceFiscaleFornitore = "";

    public String getCodiceFornitura() {
        return codiceFornitura;
    }

    public String getCodiceFiscaleFornitore() {
        return codiceFiscaleFornitore;
    }

    public String getTipoFornitore() {
        return tipoFornitore;
    }
}
