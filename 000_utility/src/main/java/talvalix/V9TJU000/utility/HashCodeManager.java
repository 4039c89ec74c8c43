package talvalix.V9TJU000.utility;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Il codice di riscontro (hash) di una fornitura: quello scritto nello spazio del servizio
 * telematico e quello calcolato sul contenuto.
 */
public interface HashCodeManager {

    String readHash() throws Exception;

    String computeHash() throws Exception;

    /** Cancella i file temporanei del calcolo. */
    void delFileTemp();

    /** Il codice di riscontro dei dati: i primi 8 caratteri esadecimali, in maiuscolo, dell'MD5. */
    static String calcolaHash(byte[] dati) throws NoSuchAlgorithmException {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(dati);
        return String.format("%02X%02X%02X%02X", md5[0], md5[1], md5[2], md5[3]);
    }
}
