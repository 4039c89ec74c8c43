package talvalix.V9TJU000.utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

/**
 * Lista degli utenti, in ricezione/user_options.cfg: una riga per utente,
 * "username;password;cartella"; le righe vuote o che iniziano con # sono ignorate.
 */
public class MuspsFile {

    public String getNameMsupsFile() {
        return CurrentDirectory.getRoot() + "ricezione" + File.separator + "user_options.cfg";
    }

    /**
     * @return un Vector di String[] {username, password, cartella}, oppure null se il file non e'
     *         leggibile.
     */
    public Vector getLista(String nomeFile) {
        Vector lista = new Vector();
        try (BufferedReader in = new BufferedReader(new FileReader(nomeFile))) {
            String riga;
            while ((riga = in.readLine()) != null) {
                String[] campi = riga.split(";", -1);
                if (!riga.trim().startsWith("#") && campi.length >= 3) {
                    lista.addElement(new String[] { campi[0].trim(), campi[1].trim(), campi[2].trim() });
                }
            }
        } catch (IOException e) {
            return null;
        }
        return lista;
    }
}
