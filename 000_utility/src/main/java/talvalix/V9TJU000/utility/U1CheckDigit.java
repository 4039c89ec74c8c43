package talvalix.V9TJU000.utility;

/**
 * Verifica il carattere di controllo (il sedicesimo) di un codice fiscale di persona fisica.
 */
public class U1CheckDigit {

    private static final String CARATTERI = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    // valori dei caratteri in posizione dispari (prima, terza, ...), nell'ordine di CARATTERI;
    // le cifre valgono come le lettere A-J
    private static final int[] DISPARI = { 1, 0, 5, 7, 9, 13, 15, 17, 19, 21, 1, 0, 5, 7, 9, 13, 15, 17,
            19, 21, 2, 4, 18, 20, 11, 3, 6, 8, 12, 14, 16, 10, 22, 25, 24, 23 };

    private String codiceFiscale;

    public U1CheckDigit(String codiceFiscale) {
        this.codiceFiscale = codiceFiscale;
    }

    public boolean controllaCorrettezza() {
        if (codiceFiscale == null || codiceFiscale.length() != 16) {
            return false;
        }
        int somma = 0;
        for (int i = 0; i < 15; i++) {
            int k = CARATTERI.indexOf(codiceFiscale.charAt(i));
            if (k == -1) {
                return false;
            }
            // in posizione pari le cifre valgono se stesse, le lettere da A=0 a Z=25
            somma += (i % 2 == 0) ? DISPARI[k] : (k < 10 ? k : k - 10);
        }
        return codiceFiscale.charAt(15) == (char) ('A' + somma % 26);
    }
}
