package talvalix.V9TJU000.utility;

/**
 * Verifica la cifra di controllo (l'undicesima) di una partita IVA.
 */
public class CkPartitaIva {

    public boolean controlPartIva(String partitaIva) {
        if (partitaIva == null || !partitaIva.matches("[0-9]{11}")) {
            return false;
        }
        int somma = 0;
        for (int i = 0; i < 10; i++) {
            int cifra = partitaIva.charAt(i) - '0';
            if (i % 2 == 1) {
                // le cifre in posizione pari si raddoppiano, togliendo 9 se superano 9
                cifra = cifra * 2 > 9 ? cifra * 2 - 9 : cifra * 2;
            }
            somma += cifra;
        }
        return (10 - somma % 10) % 10 == partitaIva.charAt(10) - '0';
    }
}
