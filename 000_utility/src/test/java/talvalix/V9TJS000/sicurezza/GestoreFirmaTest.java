/*
 * Exercises GestoreFirma and GestoreKeystore with two RSA keystores that keytool generates once
 * into a folder all tests share. A signed file must verify back to its header plus its content. A
 * wrong password, a missing keystore, a changed byte, an unsigned file and a foreign signer must
 * each fail with their own error number.
 */
package talvalix.V9TJS000.sicurezza;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GestoreFirmaTest {

    static final String PASSWORD = "segreta12";

    @TempDir
    static Path cartella;

    static String utente;
    static String estraneo;

    /** Crea una chiave con keytool, come indica il README. */
    static String chiave(String nome, String dname) throws Exception {
        File ks = cartella.resolve(nome).toFile();
        // keytool is taken from the running JDK, and both keystores share one alias and one store
        // password.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-alias", "utente",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", dname).inheritIO().start();
        assertEquals(0, p.waitFor());
        return ks.getPath();
    }

    @BeforeAll
    static void creaChiavi() throws Exception {
        utente = chiave("UTENTE.KS", "CN=RSSMRA80A01H501U, OU=001");
        estraneo = chiave("ESTRANEO.KS", "CN=BNYMPC56Z59J325X");
    }

    /**
     * Reuses the fixed names fornitura and firmato, so each call overwrites the previous input and
     * signed output; the returned path is the signed file.
     */
    String firma(String keystore, byte[] contenuto) throws Exception {
        Path in = Files.write(cartella.resolve("fornitura"), contenuto);
        String out = cartella.resolve("firmato").toString();
        GestoreFirma gf = new GestoreFirma(cartella.toString());
        gf.setHeader("INTESTAZIONE\r\n");
        gf.makeSign(keystore, PASSWORD, in.toString(), out, true);
        return out;
    }

    /**
     * Always verifies with the user's keystore, so a signature made with the other key has an
     * unknown signer; the test fails if nothing is thrown.
     */
    int verificaFallita(String fileIn) {
        String out = cartella.resolve("verificato").toString();
        return assertThrows(GestoreFirmaException.class,
                () -> new GestoreFirma(cartella.toString()).makeVerify(utente, PASSWORD, fileIn, out)).getErrornum();
    }

    @Test
    void firmaEVerificaRestituisconoIntestazioneEFile() throws Exception {
        byte[] contenuto = "record A\r\nrecord Z\r\n".getBytes(StandardCharsets.ISO_8859_1);
        String firmato = firma(utente, contenuto);
        String verificato = cartella.resolve("verificato").toString();

        new GestoreFirma(cartella.toString()).makeVerify(utente, PASSWORD, firmato, verificato);

        assertEquals("INTESTAZIONE\r\nrecord A\r\nrecord Z\r\n", Files.readString(Path.of(verificato), StandardCharsets.ISO_8859_1));
        // Verification also leaves a tmp.p7m in the working folder that matches the signed input
        // byte for byte.
        assertArrayEquals(Files.readAllBytes(Path.of(firmato)), Files.readAllBytes(cartella.resolve("tmp.p7m")));
    }

    @Test
    void firmeEChiaviRifiutate() throws Exception {
        GestoreKeyStoreException e = assertThrows(GestoreKeyStoreException.class,
                () -> new GestoreFirma(cartella.toString()).makeSign(utente, "sbagliata", utente, "x", true));
        // A wrong store password while signing gives error 10; a keystore file that does not exist
        // gives error 1 already in the constructor.
        assertEquals(10, e.getErrornum());
        assertEquals(1, assertThrows(GestoreKeyStoreException.class,
                () -> new GestoreKeystore(cartella.resolve("NESSUNO.KS").toString(), PASSWORD)).getErrornum());

        // un byte del contenuto cambiato dopo la firma
        byte[] firmato = Files.readAllBytes(Path.of(firma(utente, "contenuto firmato".getBytes(StandardCharsets.ISO_8859_1))));
        // ISO-8859-1 maps each byte to one char, so the index found in the string is also the byte
        // index of the content inside the signed file.
        String testo = new String(firmato, StandardCharsets.ISO_8859_1);
        firmato[testo.indexOf("contenuto firmato")] = 'C';
        Path alterato = Files.write(cartella.resolve("alterato"), firmato);
        assertEquals(GestoreFirmaException.FIRMA_NON_VALIDA, verificaFallita(alterato.toString()));

        Path nonFirmato = Files.writeString(cartella.resolve("nonfirmato"), "testo qualsiasi");
        assertEquals(GestoreFirmaException.FIRMA_ASSENTE, verificaFallita(nonFirmato.toString()));

        assertEquals(GestoreFirmaException.FIRMATARIO_SCONOSCIUTO, verificaFallita(firma(estraneo, new byte[] { 1, 2, 3 })));
    }

    @Test
    void codiceFiscaleDelCertificato() throws Exception {
        // With an OU the result is the CN, a hyphen and the OU; without an OU it is the CN alone.
        assertEquals("RSSMRA80A01H501U-001", new GestoreKeystore(utente, PASSWORD).getX509Cifra().getCF());
        assertEquals("BNYMPC56Z59J325X", new GestoreKeystore(estraneo, PASSWORD).getX509Cifra().getCF());
    }
}
