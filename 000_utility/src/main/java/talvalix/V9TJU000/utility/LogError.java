package talvalix.V9TJU000.utility;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Log degli errori dell'applicazione, unico per il programma: getInstance lo apre in aggiunta sul
 * file indicato, getLogError lo restituisce (null finche' non e' stato aperto).
 */
public class LogError {

    private static LogError logError = null;

    private PrintWriter fileLog;

    private LogError(PrintWriter log) {
        fileLog = log;
    }

    public static synchronized LogError getInstance(String nomeFile) throws IOException {
        if (logError != null) {
            logError.fileLog.close();
        }
        logError = new LogError(new PrintWriter(new FileWriter(nomeFile, true), true));
        return logError;
    }

    public static LogError getLogError() {
        return logError;
    }

    public synchronized void debug(String testo) {
        fileLog.println(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()) + " " + testo);
    }
}
