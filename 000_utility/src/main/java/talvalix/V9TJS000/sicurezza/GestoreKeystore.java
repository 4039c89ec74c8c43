/*
 * Opens a password-protected keystore file, letting KeyStore.getInstance detect its type, and
 * collects every certificate it holds together with the first private key and that key's leaf
 * certificate. The three fields are package-private and are read directly by GestoreFirma. Each
 * failure maps to one code: wrong password, unreadable store, or no private key.
 */
package talvalix.V9TJS000.sicurezza;

import java.io.File;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * La chiave dell'utente, UTENTE.KS: un keystore protetto da password (PKCS12 o JKS) che contiene
 * la chiave privata dell'utente e il suo certificato.
 */
public class GestoreKeystore {

    /**
     * Taken from the first alias, in the keystore's enumeration order, that is a key entry with a
     * certificate chain.
     */
    PrivateKey chiavePrivata;
    /**
     * The first certificate of the chain that belongs to chiavePrivata.
     */
    X509Certificate certificato;
    /** tutti i certificati del keystore */
    List<X509Certificate> certificati = new ArrayList<>();

    public GestoreKeystore(String path, String password) throws GestoreKeyStoreException {
        char[] pwd = password.toCharArray();
        KeyStore ks;
        try {
            // The password both unlocks the store and is reused below for the key.
            ks = KeyStore.getInstance(new File(path), pwd);
        } catch (Exception e) {
            // A wrong password reaches here as an exception whose cause is
            // UnrecoverableKeyException. This is told apart from a missing or corrupt file.
            if (e.getCause() instanceof UnrecoverableKeyException) {
                throw new GestoreKeyStoreException(GestoreKeyStoreException.KS_PASSWORD_ERRATA, "Password errata", e);
            }
            throw new GestoreKeyStoreException(GestoreKeyStoreException.KS_NON_LEGGIBILE,
                    "La chiave dell'utente " + path + " non e' presente o non e' leggibile", e);
        }
        try {
            for (String alias : Collections.list(ks.aliases())) {
                // A key entry contributes its whole chain, while a certificate entry contributes
                // its single certificate. A secret-key entry has a null chain.
                Certificate[] catena = ks.isKeyEntry(alias) ? ks.getCertificateChain(alias) : new Certificate[] { ks.getCertificate(alias) };
                for (Certificate c : catena == null ? new Certificate[0] : catena) {
                    // A certificate that is not X.509 fails the cast and ends up as
                    // KS_NON_LEGGIBILE.
                    certificati.add((X509Certificate) c);
                }
                // A null chain, as for a secret key, is skipped, and once a key is found later key
                // entries do not replace it.
                if (chiavePrivata == null && ks.isKeyEntry(alias) && catena != null) {
                    chiavePrivata = (PrivateKey) ks.getKey(alias, pwd);
                    certificato = (X509Certificate) catena[0];
                }
            }
        } catch (UnrecoverableKeyException e) {
            throw new GestoreKeyStoreException(GestoreKeyStoreException.KS_PASSWORD_ERRATA, "Password errata", e);
        } catch (Exception e) {
            throw new GestoreKeyStoreException(GestoreKeyStoreException.KS_NON_LEGGIBILE,
                    "La chiave dell'utente " + path + " non e' leggibile", e);
        }
        // Reached when the store opened but no key entry with a chain was found.
        if (chiavePrivata == null) {
            throw new GestoreKeyStoreException(GestoreKeyStoreException.KS_SENZA_CHIAVE,
                    "La chiave dell'utente " + path + " non contiene la chiave privata dell'utente", null);
        }
    }

    /** Il certificato dell'utente. */
    public GestoreCertificato getX509Cifra() {
        return new GestoreCertificato(certificato);
    }
}
