package talvalix.V9TJU000.utility;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Copia di un file con un'intestazione davanti.
 */
public class FileCopy {

    private String src;

    public FileCopy(String src) {
        this.src = src;
    }

    /**
     * Scrive in dest i primi n byte di header, poi il contenuto del file sorgente.
     *
     * @return 0 a copia eseguita, 1 in caso di errore
     */
    public int copyIntoPut(String dest, byte[] header, int n) {
        try (OutputStream out = new FileOutputStream(dest)) {
            out.write(header, 0, n);
            Files.copy(Path.of(src), out);
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
    }
}
