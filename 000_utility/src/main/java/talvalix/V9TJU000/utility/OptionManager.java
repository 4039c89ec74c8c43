package talvalix.V9TJU000.utility;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

/**
 * Impostazioni della connessione al servizio, lette da prog/options.cfg (righe CHIAVE=valore):
 * CONNESSIONE (1 = rete privata con chiamata, 2, 3, 4 = connessione gia' attiva), URL_INVIO,
 * NUMERO_TELEFONO, NOME_CONNESSIONE. Una chiave assente vale "".
 */
public class OptionManager {

    private Properties opzioni = new Properties();

    public OptionManager() {
        try (Reader in = new FileReader(CurrentDirectory.getRoot() + "prog" + File.separator + "options.cfg")) {
            opzioni.load(in);
        } catch (IOException e) {
            // senza file tutte le impostazioni valgono ""
        }
    }

    public String getConn() {
        return opzioni.getProperty("CONNESSIONE", "").trim();
    }

    public String getUrlInvio() {
        return opzioni.getProperty("URL_INVIO", "").trim();
    }

    public String getNumTelephone() {
        return opzioni.getProperty("NUMERO_TELEFONO", "").trim();
    }

    public String getConnectionName() {
        return opzioni.getProperty("NOME_CONNESSIONE", "").trim();
    }
}
