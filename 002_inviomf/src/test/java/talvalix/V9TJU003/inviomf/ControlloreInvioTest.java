/*
 * Tests the general checks of ControlloreInvio against a working directory that is rebuilt before
 * each test. Before each test, prog, ricezione and exe are emptied, the rasdial95, connect and
 * disconnect programs are copied from stubs/exe, and a user list and an options file are written.
 * The operating system is faked by overriding os.name and os.version, and the real values are put
 * back after each test. Each test calls doControlliGenerali, and sometimes attivaDisconnessione,
 * then compares its result with the calls the dialer programs logged in exe/chiamate.log.
 */
package talvalix.V9TJU003.inviomf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * I controlli generali di ControlloreInvio, con connessione e disconnessione tramite i programmi
 * di exe/ (le controfigure di stubs/exe). La radice e' la cartella di lavoro dei test.
 */
class ControlloreInvioTest {

    /**
     * Every path the tests build resolves against the JVM working directory; the dialer copy
     * climbs three levels up from it to reach stubs/exe.
     */
    static final Path RADICE = Path.of(System.getProperty("user.dir"));
    /**
     * The real os.name and os.version are read once at class load so that ripristinaSistema can
     * restore them; otherwise a faked "Linux" would carry over into later tests in the same JVM.
     */
    static final String OS_NAME = System.getProperty("os.name");
    static final String OS_VERSION = System.getProperty("os.version");

    @BeforeAll
    static void avviaUnProcesso() throws Exception {
        // il JDK sceglie come avviare i processi al primo avvio, da os.name: va fatto prima di
        // fingere un altro sistema
        new ProcessBuilder("true").start().waitFor();
    }

    @BeforeEach
    void preparaRadice() throws IOException {
        // Reverse order visits children before their parent folder, because File.delete cannot
        // remove a folder that still has entries.
        for (String cartella : new String[] { "prog", "ricezione", "exe" }) {
            if (Files.exists(RADICE.resolve(cartella))) {
                try (Stream<Path> s = Files.walk(RADICE.resolve(cartella))) {
                    s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }
            }
        }
        Files.createDirectories(RADICE.resolve("ricezione/ID000001"));
        Files.createDirectories(RADICE.resolve("exe"));
        for (String dialer : new String[] { "rasdial95", "connect", "disconnect" }) {
            // COPY_ATTRIBUTES keeps the executable permission, so the controller can run the
            // copies.
            Files.copy(RADICE.resolve("../../../stubs/exe/" + dialer), RADICE.resolve("exe/" + dialer),
                    StandardCopyOption.COPY_ATTRIBUTES);
        }
        // ID000001 is on the second line, so the lookup has to skip a non-matching entry; ID000009
        // is absent, which controlliGeneraliNonSuperati relies on.
        Files.writeString(RADICE.resolve("ricezione/user_options.cfg"), "altro;pw;ID000002\nutente1;password1;ID000001\n");
        Files.writeString(RADICE.resolve("ricezione/ID000001/user_options.cfg"), "opzioni dell'utente\n");
        opzioni(1, "Linea");
    }

    @AfterEach
    void ripristinaSistema() {
        System.setProperty("os.name", OS_NAME);
        System.setProperty("os.version", OS_VERSION);
    }

    /**
     * opzioni(1, "Linea") selects a type-1 connection that runs a dialer; types 2 to 4 run none,
     * as connessioniGiaAttiveSenzaDialer shows.
     */
    static void opzioni(int connessione, String nomeConnessione) throws IOException {
        Files.createDirectories(RADICE.resolve("prog"));
        Files.writeString(RADICE.resolve("prog/options.cfg"), "CONNESSIONE=" + connessione
                + "\nURL_INVIO=https://servizio/invio\nNUMERO_TELEFONO=0612345678\nNOME_CONNESSIONE=" + nomeConnessione + "\n");
    }

    /**
     * Setting os.version to 14.0 makes Mac use exe/connect; connessioneMacSecondoLaVersione
     * changes it to 10.9.5 to get connectX.
     */
    static void sistema(String nome) {
        System.setProperty("os.name", nome);
        System.setProperty("os.version", "14.0");
    }

    /**
     * A missing log counts as no calls, so a test where no dialer ran can compare with "".
     */
    static String chiamate() throws IOException {
        Path log = RADICE.resolve("exe/chiamate.log");
        return Files.exists(log) ? Files.readString(log) : "";
    }

    ControlloreInvio controllore() {
        // The output goes to a discarded StringWriter; only getError is checked.
        return new ControlloreInvio(new PrintWriter(new StringWriter(), true));
    }

    @Test
    void connessioneEDisconnessioneSuWindowsESuMac() throws Exception {
        sistema("Windows 10");
        ControlloreInvio ci = controllore();
        assertTrue(ci.doControlliGenerali("ID000001"), ci.getError());
        ci.attivaDisconnessione();
        assertEquals("", ci.getError());
        // On Windows both steps go through rasdial95 with the connection name. The user and
        // password from user_options.cfg arrive uppercased (utente1 becomes UTENTE1), and
        // disconnecting passes /disconnect.
        assertEquals("rasdial95 Linea UTENTE1 PASSWORD1\nrasdial95 Linea /disconnect\n", chiamate());

        // Clearing the log makes the Mac assertions see only the Mac calls.
        Files.delete(RADICE.resolve("exe/chiamate.log"));
        sistema("Mac OS X");
        ci = controllore();
        assertTrue(ci.doControlliGenerali("ID000001"), ci.getError());
        ci.attivaDisconnessione();
        assertEquals("", ci.getError());
        // exe/disconnect e' avviato senza attenderne la fine
        for (int i = 0; i < 100 && !chiamate().endsWith("disconnect\n"); i++) {
            Thread.sleep(50);
        }
        assertEquals("connect UTENTE1 PASSWORD1\ndisconnect\n", chiamate());
    }

    /** Scrive in exe/ un programma di connessione di prova. */
    static void programma(String nome, String comandi) throws IOException {
        Files.writeString(RADICE.resolve("exe/" + nome), "#!/bin/sh\n" + comandi + "\n");
        // Without the execute bit the script could not be started.
        RADICE.resolve("exe/" + nome).toFile().setExecutable(true);
    }

    @Test
    @Timeout(60)
    void connessioneMacSecondoLaVersione() throws Exception {
        // Mac OS X 10.9.5 usa connectX, che non legge connect.in
        sistema("Mac OS X");
        System.setProperty("os.version", "10.9.5");
        // This connectX logs its call and writes 0 to exe/connect.out; the next case shows a run
        // that writes no connect.out counts as a failure.
        programma("connectX", "echo connectX >> exe/chiamate.log; echo 0 > exe/connect.out");
        ControlloreInvio ci = controllore();
        assertTrue(ci.doControlliGenerali("ID000001"), ci.getError());
        assertEquals("connectX\n", chiamate());

        // un programma di connessione che termina senza scrivere connect.out: connessione fallita
        programma("connectX", "exit 1");
        assertFalse(ci.doControlliGenerali("ID000001"));
        assertTrue(ci.getError().contains("La connessione non e' stata attivata"), ci.getError());

        // At 14.0 the controller switches back to connect, so replacing connect with a failing
        // script makes the same check fail.
        System.setProperty("os.version", "14.0");
        programma("connect", "exit 1");
        assertFalse(ci.doControlliGenerali("ID000001"));
        assertTrue(ci.getError().contains("La connessione non e' stata attivata"), ci.getError());
    }

    @Test
    void controlliGeneraliNonSuperati() throws Exception {
        sistema("Windows 10");
        ControlloreInvio ci = controllore();
        assertFalse(ci.doControlliGenerali("ID000009"));
        assertTrue(ci.getError().contains("L'identificativo utente indicato <ID000009>"), ci.getError());

        // il dialer fallisce senza il nome della connessione
        opzioni(1, "");
        assertFalse(ci.doControlliGenerali("ID000001"));
        assertTrue(ci.getError().contains("La connessione non e' stata attivata"), ci.getError());

        // con la connessione di tipo 1 su un sistema che non e' ne' WIN ne' MAC
        sistema("Linux");
        opzioni(1, "Linea");
        assertFalse(ci.doControlliGenerali("ID000001"));
        assertTrue(ci.getError().contains("La connessione non e' stata attivata"), ci.getError());

        // Without options.cfg both the no-argument form and the form with an ID fail, and the
        // error names the missing or empty file.
        Files.delete(RADICE.resolve("prog/options.cfg"));
        assertFalse(controllore().doControlliGenerali());
        assertFalse(ci.doControlliGenerali("ID000001"));
        assertTrue(ci.getError().contains("options.cfg\n   non esiste oppure risulta vuoto"), ci.getError());
    }

    @Test
    void connessioniGiaAttiveSenzaDialer() throws Exception {
        sistema("Windows 10");
        // Each iteration rewrites options.cfg with the next type before building a new controller.
        for (int tipo = 2; tipo <= 4; tipo++) {
            opzioni(tipo, "Linea");
            ControlloreInvio ci = controllore();
            assertTrue(ci.doControlliGenerali("ID000001"), ci.getError());
            assertTrue(ci.doControlliGenerali());
        }
        // None of types 2 to 4 started a dialer, so the log was never created.
        assertEquals("", chiamate());
    }
}
