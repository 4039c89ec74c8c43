/*
 * Drives StartAutenticaMF through its main method in a separate JVM, so its System.exit calls end
 * only the child and its output files land in the temporary root. A fresh keystore is generated
 * before each test. Helpers build fixed-record and XML supplies that carry a valid check code. The
 * tests cover a full AUTENTICA then APRI round trip, supplies each rejected by a control, wrong
 * passwords, unsigned or unarchivable received files, and the version field that Autenticatore
 * writes into record A.
 */
package talvalix.V9TJU003.autenticamf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talvalix.V9TJS000.sicurezza.GestoreFirma;
import talvalix.V9TJU000.utility.FileCopy;
import talvalix.V9TJU000.utility.GestioneSpazioServizioTelematicoXML;
import talvalix.V9TJU000.utility.HashCodeManagerXML;

/**
 * StartAutenticaMF AUTENTICA e APRI, in una JVM figlia che ha per radice una cartella di prova.
 */
class StartAutenticaMFTest {

    static final String PASSWORD = "segreta12";
    static final String CF = "RSSMRA80A01H501U";

    @TempDir
    Path radice;

    Path chiave;
    Path forniture;
    Path autenticati;
    Path aperti;

    @BeforeEach
    void prepara() throws Exception {
        chiave = Files.createDirectories(radice.resolve("chiave"));
        forniture = Files.createDirectories(radice.resolve("forniture"));
        autenticati = Files.createDirectories(radice.resolve("autenticati"));
        aperti = Files.createDirectories(radice.resolve("aperti"));
        // The certificate's CN is the fiscal code CF that the supplies name, and its OU 001
        // appears again at the start of each opened file.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-keystore", chiave.resolve("UTENTE.KS").toString(), "-storetype", "PKCS12", "-storepass", PASSWORD,
                "-alias", "utente", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + CF + ", OU=001").inheritIO().start();
        assertEquals(0, p.waitFor());
    }

    /** Record A di una fornitura a record fissi, di 1898 caratteri. */
    static String recordA(String inizio, String spazio) {
        // Trace: inizio is padded to 1697 characters, and the space is padded to 200 so it fills
        // positions 1697-1896. A final A brings the record to 1898 characters.
        return String.format("%-1697s%-200sA", inizio, spazio);
    }

    /** Una fornitura a record fissi col suo codice di riscontro; fineRiga separa i record. */
    Path fornituraMF(String nome, String inizioRecordA, String fineRiga) throws Exception {
        Path f = forniture.resolve(nome);
        // Two more 1898-character records, B and Z, follow record A, and fineRiga ends each line;
        // with an empty fineRiga everything stays on one line.
        String resto = fineRiga + String.format("%-1898s", "B record del documento") + fineRiga + String.format("%-1898s", "Z") + fineRiga;
        Files.writeString(f, recordA(inizioRecordA, "") + resto, StandardCharsets.ISO_8859_1);
        GestioneSpazioServizioTelematicoXML sst = new GestioneSpazioServizioTelematicoXML();
        // The code is computed while the space is blank, then record A is written again with the
        // code in HASHCODE_N; the rest of the file is unchanged.
        sst.setHASHCODE_N(new HashCodeManagerMF(f.toString()).computeHash());
        Files.writeString(f, recordA(inizioRecordA, sst.toString()) + resto, StandardCharsets.ISO_8859_1);
        return f;
    }

    static String inizioRecordA(String codice) {
        // An A followed by 14 blanks puts the supply code at positions 15-19, where
        // HashCodeManagerMF looks first; 01 and the fiscal code follow.
        return "A              " + codice + "01" + CF;
    }

    static String xml(String spazio) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Fornitura>\n  <Intestazione>\n"
                + "    <CodiceFornitura>XML01</CodiceFornitura>\n    <TipoFornitore>01</TipoFornitore>\n"
                + "    <CodiceFiscaleFornitore>" + CF + "</CodiceFiscaleFornitore>\n"
                + "    <SpazioServizioTelematico>" + spazio + "</SpazioServizioTelematico>\n  </Intestazione>\n"
                + "  <Documento>dati della fornitura</Documento>\n</Fornitura>\n";
    }

    Path fornituraXML(String nome) throws Exception {
        Path f = Files.writeString(forniture.resolve(nome), xml(" ".repeat(200)));
        GestioneSpazioServizioTelematicoXML sst = new GestioneSpazioServizioTelematicoXML();
        sst.setHASHCODE_N(new HashCodeManagerXML(f.toString()).computeHash());
        return Files.writeString(f, xml(sst.toString()));
    }

    /** Avvia StartAutenticaMF; restituisce l'output (che contiene il log). */
    String avvia(String funzione, Path in, Path out, String password) throws Exception {
        // The child runs with this test's class path and with the root as its working directory;
        // stderr is merged, so the returned text holds everything the run printed.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "talvalix.V9TJU003.autenticamf.StartAutenticaMF",
                funzione, in.toString(), out.toString(), chiave.toString(), password)
                .directory(radice.toFile()).redirectErrorStream(true).start();
        // All output is read before waiting, so the child never stalls on a full pipe; the wait is
        // capped at 60 seconds.
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return output;
    }

    @Test
    void autenticaEApre() throws Exception {
        byte[] mf = Files.readAllBytes(fornituraMF("fornitura1.txt", inizioRecordA("73014"), "\r\n"));
        byte[] xml = Files.readAllBytes(fornituraXML("fornitura2.xml"));

        String log = avvia("AUTENTICA", forniture, autenticati, PASSWORD);

        String[] ccf = autenticati.toFile().list();
        Arrays.sort(ccf);
        // The child's output serves as the failure message, so a failed check shows what the run
        // logged.
        assertEquals("[fornitura1.ccf, fornitura2.ccf]", Arrays.toString(ccf), log);
        // Each .ccf starts with a 10-byte header: the supply code followed by ****N.
        assertEquals("73014****N", new String(Files.readAllBytes(autenticati.resolve("fornitura1.ccf")), 0, 10, StandardCharsets.ISO_8859_1));
        assertEquals("XML01****N", new String(Files.readAllBytes(autenticati.resolve("fornitura2.ccf")), 0, 10, StandardCharsets.ISO_8859_1));
        assertTrue(Files.readString(radice.resolve("autenticaMF.log")).contains("Autenticazione : OK"));

        // una ricevuta CQT00 si apre in <nome>.rel.p7m
        Path ricevuta = Files.writeString(radice.resolve("ricevuta"), "contenuto della ricevuta");
        GestoreFirma gf = new GestoreFirma(radice.toString());
        gf.makeSign(chiave.resolve("UTENTE.KS").toString(), PASSWORD, ricevuta.toString(), radice.resolve("firmata").toString(), true);
        // The signed receipt gets a CQT00 header and goes into the folder that APRI reads next.
        new FileCopy(radice.resolve("firmata").toString()).copyIntoPut(autenticati.resolve("ricevuta.ccf").toString(), "CQT00****N".getBytes(), 10);

        log = avvia("APRI", autenticati, aperti, PASSWORD);

        assertEquals("contenuto della ricevuta", Files.readString(aperti.resolve("ricevuta.rel.p7m")), log);

        // The fixed-record supply and the XML supply both open to the same layout, and each leaves
        // an .rcc copy under documenti/ricevute/compresse.
        for (String nome : new String[] { "fornitura1", "fornitura2" }) {
            byte[] rel = Files.readAllBytes(aperti.resolve(nome + ".rel"));
            byte[] originale = nome.equals("fornitura1") ? mf : xml;
            // il contenuto firmato: codice fiscale e sede del certificato, record A (1898), CR LF, poi il file
            assertEquals(CF + "001A", new String(rel, 0, 20, StandardCharsets.ISO_8859_1), log);
            assertEquals(16 + 3 + 1898 + 2 + originale.length, rel.length);
            assertArrayEquals(originale, Arrays.copyOfRange(rel, rel.length - originale.length, rel.length));
            assertTrue(Files.exists(radice.resolve("documenti/ricevute/compresse/" + nome + ".rcc")));
        }
        // Each opened file leaves the input folder, so the folder ends up empty.
        assertEquals(0, autenticati.toFile().list().length);
    }

    @Test
    void fornitureNonAutenticate() throws Exception {
        // Each of the eight supplies below is expected to be rejected; the messages checked after
        // the run give the reasons.
        Path cambiata = fornituraMF("cambiata.txt", inizioRecordA("73014"), "\r\n");
        // The data change after the code was computed, so the stored code no longer matches.
        Files.writeString(cambiata, Files.readString(cambiata, StandardCharsets.ISO_8859_1).replace("B record", "B recorD"), StandardCharsets.ISO_8859_1);
        fornituraMF("doppio.txt", inizioRecordA("73014"), "\r\n");
        // A .ccf with the same name already sits in the output folder.
        Files.writeString(autenticati.resolve("doppio.ccf"), "gia' autenticato");
        // The + in the name is not accepted.
        fornituraMF("nome+errato.txt", inizioRecordA("73014"), "\r\n");
        // Here the code sits at positions 17-21, as for '98 supplies, and the records end with LF
        // only.
        fornituraMF("f98.txt", "A                73098" + CF, "\n");
        // ZZZ99 is not in the list; the 19 blanks fill the date, version and flags, so ABCDEF01
        // lands in HASHCODE_N.
        Files.writeString(forniture.resolve("ignota.txt"), recordA(inizioRecordA("ZZZ99"), " ".repeat(19) + "ABCDEF01") + "\r\n");
        // FTR14 and F24E1 are refused with their own messages, one about bank coordinates and one
        // about the F24E1 balance.
        Files.writeString(forniture.resolve("ftr.txt"), recordA(inizioRecordA("FTR14"), "") + "\r\n");
        Files.writeString(forniture.resolve("f24.txt"), recordA(inizioRecordA("F24E1"), "") + "\r\n");
        // una sola riga, senza fine riga: il file finisce prima della fine del record
        fornituraMF("nofine.txt", "A                73098" + CF, "");

        String log = avvia("AUTENTICA", forniture, autenticati, PASSWORD);

        // Only the doppio.ccf that the test wrote is left in the output folder.
        assertEquals("[doppio.ccf]", Arrays.toString(autenticati.toFile().list()), log);
        assertTrue(log.contains("Il file selezionato non risulta controllato."), log);
        assertTrue(log.contains("Un file autenticato con lo stesso nome\ne' presente nella cartella di invio\n" + autenticati.resolve("doppio.ccf")), log);
        assertTrue(log.contains("Il nome del file puo' essere composto da numeri, lettere"), log);
        assertTrue(log.contains("Assenza caratteri di controllo."), log);
        assertTrue(log.contains("Il tipo documento ZZZ99 contenuto nel file selezionato\nnon risulta gestito"), log);
        assertTrue(log.contains("poiche' richiede l'inserimento delle coordinate bancarie."), log);
        assertTrue(log.contains("documenti di tipo F24E1 se il saldo\ndel versamento risulta positivo."), log);
        // Eight occurrences split the log into nine parts, one occurrence for each rejected file.
        assertEquals(8, log.split("File non autenticato").length - 1, log);

        // lo stesso controllore, dopo una fornitura XML che non si legge, riconosce una fornitura a record fissi
        ControlloreAutentica CA = new ControlloreAutentica(new PrintWriter(new StringWriter()), aperti.toString());
        assertFalse(CA.doControlli(Files.writeString(radice.resolve("troncata.xml"), xml(" ".repeat(200)).replace("</Fornitura>", "")).toString()));
        // getError serves as the failure message, so a rejection shows its reason.
        assertTrue(CA.doControlli(fornituraMF("valida.txt", inizioRecordA("73014"), "\r\n").toString()), CA.getError());
    }

    @Test
    void passwordErrateEFileNonFirmati() throws Exception {
        fornituraMF("fornitura1.txt", inizioRecordA("73014"), "\r\n");

        // A password that is too short and a wrong one both stop the run before any file is
        // authenticated.
        String log = avvia("AUTENTICA", forniture, autenticati, "corta");
        assertTrue(log.contains("Attenzione: la password indicata\nnon \u00e8 corretta.") && log.contains("PROCEDURA DI AUTENTICAZIONE INTERROTTA"), log);

        log = avvia("AUTENTICA", forniture, autenticati, "sbagliata");
        assertTrue(log.contains("Attenzione: la password indicata\nnon \u00e8 corretta.") && log.contains("PROCEDURA DI AUTENTICAZIONE INTERROTTA"), log);
        assertEquals(0, autenticati.toFile().list().length);

        avvia("AUTENTICA", forniture, autenticati, PASSWORD);
        // Files authenticated with the right password cannot be opened with a wrong one.
        log = avvia("APRI", autenticati, aperti, "sbagliata");
        assertTrue(log.contains("Apertura : Attenzione!\n\nPASSWORD ERRATA"), log);

        // la cartella delle ricevute compresse non si puo' creare: il file aperto non si archivia
        Files.delete(radice.resolve("documenti/ricevute/compresse"));
        Files.createFile(radice.resolve("documenti/ricevute/compresse"));
        log = avvia("APRI", autenticati, aperti, PASSWORD);
        assertTrue(log.contains("Apertura : Attenzione!\nErrore durante la fase di\nelaborazione delle ricevute."), log);
        // When archiving fails, the received file stays in the input folder.
        assertTrue(Files.exists(autenticati.resolve("fornitura1.ccf")));

        // A valid header over unsigned content gives error 1, while a 5-byte file is shorter than
        // the 10-byte header.
        Files.writeString(autenticati.resolve("fornitura1.ccf"), "73014****Nnon firmato");
        Files.writeString(autenticati.resolve("corto.ccf"), "73014");
        log = avvia("APRI", autenticati, aperti, PASSWORD);
        assertTrue(log.contains("Apertura : Attenzione!\nIl file non contiene dati firmati\nErrore n. 1"), log);
        assertTrue(log.contains("Apertura : Errore - Header non valida"), log);
    }

    @Test
    void versioneScrittaInPosizione1770() throws Throwable {
        // A record A of 1898 characters plus CR LF gives 1900 characters.
        Path f = Files.writeString(radice.resolve("fornitura.txt"), recordA(inizioRecordA("73014"), "") + "\r\n");
        new Autenticatore(new PrintWriter(new StringWriter()), radice.toString()).writeVersioneFI("IM01010022072009", f.toString());
        String record = Files.readString(f);
        // Trace: 1770 is 1697 plus 73, the offset of the 16-character application code in the
        // service space, so the code fills positions 1770-1785.
        assertEquals("IM01010022072009", record.substring(1770, 1786));
        assertEquals(recordA(inizioRecordA("73014"), "").substring(0, 1770), record.substring(0, 1770));
        // Everything before 1770 is unchanged and the length stays 1900, so the field is
        // overwritten in place.
        assertEquals(1900, record.length());
    }
}
