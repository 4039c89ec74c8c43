package talvalix.V9TJU003.inviomf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.ServizioTelematico;

/**
 * StartInvioMF INVIA, in una JVM figlia che ha per radice una cartella di prova, contro il servizio
 * di prova raggiunto come proxy.
 */
class StartInvioMFTest {

    static ServizioTelematico servizio;
    static File ricevuti;

    @TempDir
    Path radice;

    @BeforeAll
    static void avviaServizio(@TempDir Path cartella) throws Exception {
        ricevuti = cartella.toFile();
        servizio = new ServizioTelematico(0, "UTENTE01", "segreta1", ricevuti);
        new Thread(servizio::servi).start();
    }

    @AfterAll
    static void fermaServizio() throws Exception {
        servizio.chiudi();
    }

    /** Un file autenticato: intestazione di 10 caratteri e una SEQUENCE DER. */
    static byte[] fileAutenticato() {
        byte[] f = "73014****N\u0030\u0003\u0002\u0001\u0005".getBytes(StandardCharsets.ISO_8859_1);
        return f;
    }

    String configurazione(String... righe) {
        return String.join("\n", righe) + "\n";
    }

    String configurazioneCompleta(String... altre) {
        return configurazione("ARG1 " + radice.resolve("invio"), "ARG2 UTENTE01", "ARG3 " + radice.resolve("invio.log"),
                "ARG4 2", "ARG5 127.0.0.1", "ARG6 " + servizio.getPorta()) + configurazione(altre);
    }

    String invia(String invioMF, String password) throws Exception {
        return invia(invioMF, "INVIA", password);
    }

    /** Scrive prog/invioMF.txt (se non null) e avvia StartInvioMF; restituisce l'output e il log. */
    String invia(String invioMF, String funzione, String password) throws Exception {
        Files.createDirectories(radice.resolve("prog"));
        if (invioMF != null) {
            Files.writeString(radice.resolve("prog/invioMF.txt"), invioMF);
        }
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djavax.net.ssl.trustStore=" + new File(ricevuti, "fiducia.p12"), "-Djavax.net.ssl.trustStorePassword=changeit",
                "-cp", System.getProperty("java.class.path"), "talvalix.V9TJU003.inviomf.StartInvioMF", funzione, password)
                .directory(radice.toFile()).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        Path log = radice.resolve("invio.log");
        return output + (Files.exists(log) ? Files.readString(log) : "");
    }

    void cartellaInvio(String... ccf) throws Exception {
        Path invio = Files.createDirectories(radice.resolve("invio"));
        for (String nome : ccf) {
            Files.write(invio.resolve(nome), fileAutenticato());
        }
        Files.writeString(invio.resolve("leggimi.txt"), "non autenticato");
    }

    static String riepilogo(int elaborati, int nonAutenticati, int nonInviati, int inviati) {
        return String.format("   Totale file elaborati       : %20d\n      di cui \n   Totale file non autenticati : %20d\n"
                + "   Totale file non inviati     : %20d\n   Totale file inviati         : %20d\n",
                elaborati, nonAutenticati, nonInviati, inviati);
    }

    @Test
    void inviaIFileAutenticatiDellaCartella() throws Exception {
        cartellaInvio("primo.ccf", "secondo.ccf");
        int giaRicevuti = ricevuti.list().length;

        String log = invia(configurazioneCompleta("ARG7 RSSMRA80A01H501U", "ARG8 001"), "segreta1");

        assertTrue(log.contains(riepilogo(3, 1, 0, 2)), log);
        assertTrue(log.contains(" con protocollo") && !log.contains("acquisito da 203.0.113.10"), log);
        assertTrue(log.contains("per conto di RSSMRA80A01H501U sede 001"), log);
        assertEquals(giaRicevuti + 2, ricevuti.list().length);

        // con filetest00 nella cartella di lavoro l'invio va all'indirizzo di prova
        Files.createFile(radice.resolve("filetest00"));
        Files.delete(radice.resolve("invio/secondo.ccf"));
        log = invia(configurazioneCompleta(), "segreta1");
        assertTrue(log.contains("acquisito da 203.0.113.10 con protocollo"), log);
        assertTrue(log.contains(riepilogo(2, 1, 0, 1)), log);

        // la funzione si puo' scrivere anche in minuscolo
        Files.delete(radice.resolve("invio.log"));
        log = invia(configurazioneCompleta(), "invia", "segreta1");
        assertTrue(log.contains(riepilogo(2, 1, 0, 1)), log);
    }

    @Test
    void ilServizioRifiutaIlFileOUtente() throws Exception {
        cartellaInvio();
        Files.write(radice.resolve("invio/alterato.ccf"), "73014****Nnon firmato".getBytes(StandardCharsets.ISO_8859_1));
        String log = invia(configurazioneCompleta(), "segreta1");
        assertTrue(log.contains("Invio del file interrotto.\nFile non accettato: dopo l'intestazione"), log);
        assertTrue(log.contains(riepilogo(2, 1, 1, 0)), log);

        log = invia(configurazioneCompleta(), "sbagliata");
        assertTrue(log.contains("Invio del file interrotto\nERRORE: 3\nUtente o password non validi"), log);
    }

    @Test
    void configurazioneErrataInterrompeLInvio() throws Exception {
        cartellaInvio("primo.ccf");
        String interrotta = "PROCEDURA DI INVIO INTERROTTA";

        String out = invia(null, "segreta1");
        assertTrue(out.contains("Il file di configurazione non esiste o e' vuoto") && out.contains(interrotta), out);

        out = invia(configurazione("ARG1 " + radice.resolve("invio"), "ARG2 UTENTE01"), "segreta1");
        assertTrue(out.contains("Il file di configurazione non contiene tutti i parametri richiesti"), out);

        out = invia(configurazioneCompleta().replace("ARG2 UTENTE01", "ARG2 RSSMRA80A01H501X"), "segreta1");
        assertTrue(out.contains("ARG3  - Errore nella verifica del codice fiscale indicato per l'accesso ai servizi"), out);

        out = invia(configurazioneCompleta("ARG7 RSSMRA80A01H501X", "ARG8 001"), "segreta1");
        assertTrue(out.contains("ARG7  - Errore nella verifica del codice fiscale del soggetto incaricante"), out);

        out = invia(configurazioneCompleta("ARG7 12345678901", "ARG8 001"), "segreta1");
        assertTrue(out.contains("ARG7  - Errore nella verifica del codice fiscale del soggetto incaricante"), out);

        out = invia(configurazioneCompleta("ARG7 12345678903"), "segreta1");
        assertTrue(out.contains("ARG8  - Indicare la sede relativa al soggetto incaricante"), out);

        out = invia(configurazioneCompleta("ARG7 12345678903", "ARG8 01"), "segreta1");
        assertTrue(out.contains("ARG8  - Il progressivo sede del soggetto incaricante deve essere numerico"), out);

        assertTrue(!Files.exists(radice.resolve("invio.log")));
    }
}
