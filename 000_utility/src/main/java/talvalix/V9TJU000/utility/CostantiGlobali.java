package talvalix.V9TJU000.utility;

/**
 * Costanti dell'ambiente in cui gira l'applicazione.
 */
public class CostantiGlobali {

    /** Sistema operativo: "WIN", "MAC" oppure "ALTRO"; aggiornato da getSistemaOp. */
    public static String SistemaOp = getSistemaOp();

    /**
     * Ricava il sistema operativo dalla proprieta' os.name e lo imposta in SistemaOp.
     */
    public static String getSistemaOp() {
        String os = System.getProperty("os.name");
        if (os.regionMatches(true, 0, "win", 0, 3)) {
            SistemaOp = "WIN";
        } else if (os.regionMatches(true, 0, "mac", 0, 3)) {
            SistemaOp = "MAC";
        } else {
            SistemaOp = "ALTRO";
        }
        return SistemaOp;
    }
}
