package talvalix.V9TJU000.utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * La lista delle forniture gestite (listaAutentica.txt, accanto a questa classe): per ogni codice
 * fornitura il tipo record e la lunghezza del nome del file.
 */
public class GestoreListaAutentica {

    private static Map<String, String[]> lista = null;

    public GestoreListaAutentica() {
        caricaLista();
    }

    private static synchronized void caricaLista() {
        if (lista != null) {
            return;
        }
        Map<String, String[]> righe = new HashMap<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                GestoreListaAutentica.class.getResourceAsStream("listaAutentica.txt"), StandardCharsets.UTF_8))) {
            for (String riga = in.readLine(); riga != null; riga = in.readLine()) {
                String[] campi = riga.split(";");
                if (!riga.startsWith("#") && campi.length == 3) {
                    righe.put(campi[0].trim(), campi);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        lista = righe;
    }

    private static String campo(String codiceFornitura, int k) {
        String[] campi = lista.get(codiceFornitura == null ? "" : codiceFornitura.trim());
        return campi == null ? "" : campi[k].trim();
    }

    /**
     * @return il tipo record della fornitura ("X" = gestita in XML), "" se non e' gestita.
     */
    public String getTipoRecord(String codiceFornitura) {
        return campo(codiceFornitura, 1);
    }

    /**
     * @return "0" se il nome del file e' limitato a 8 caratteri, "" se la fornitura non e' gestita.
     */
    public String getLunghezzaNomeFile(String codiceFornitura) {
        return campo(codiceFornitura, 2);
    }
}
