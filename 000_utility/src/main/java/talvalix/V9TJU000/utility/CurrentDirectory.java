package talvalix.V9TJU000.utility;

import java.io.File;

/**
 * Cartella radice dell'applicazione: la cartella di lavoro del programma.
 */
public class CurrentDirectory {

    /**
     * @return la cartella di lavoro, terminata dal separatore (i chiamanti aggiungono "prog").
     */
    public static String getRoot() {
        return System.getProperty("user.dir") + File.separator;
    }
}
