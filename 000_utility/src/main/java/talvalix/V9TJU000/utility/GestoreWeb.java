/*
 * Sends one file to the telematic service as a POST and splits the text reply into a page code and
 * a message. Setters configure the user who delegated, their office, HTTPS and the proxy, and must
 * be called before invia. Each invia clears both results first, so a failed call leaves them
 * empty. A 401 status becomes WEB_USERNOTVALID, any other status except 200 becomes WEB_RISPOSTA,
 * and any I/O failure becomes WEB_CONNESSIONE.
 */
package talvalix.V9TJU000.utility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/**
 * Invia un file al servizio telematico: una POST del contenuto del file, con l'utente e la
 * password in autenticazione Basic e il soggetto incaricante nelle intestazioni. La risposta del
 * servizio e' di testo: il codice della pagina sulla prima riga ("00" = file accettato), poi il
 * messaggio del servizio.
 */
public class GestoreWeb {

    /** utente o password rifiutati dal servizio */
    public static final int WEB_USERNOTVALID = 3;
    /** connessione al servizio non riuscita */
    public static final int WEB_CONNESSIONE = 1;
    /** risposta del servizio non prevista */
    public static final int WEB_RISPOSTA = 2;

    private String user;
    private String password;
    /**
     * Sent as an empty header value when never set.
     */
    private String userDelegante = "";
    private String sedeDelegante = "";
    private boolean https = false;
    /**
     * No proxy means a direct connection, until setProxy is called.
     */
    private Proxy proxy = Proxy.NO_PROXY;
    /**
     * Results of the last invia, empty until a 200 reply has been read.
     */
    private String pageCode = "";
    private String invioResponse = "";

    public GestoreWeb(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public void setUserDelegante(String userDelegante) {
        this.userDelegante = userDelegante;
    }

    public void setSedeDelegante(String sedeDelegante) {
        this.sedeDelegante = sedeDelegante;
    }

    /** L'invio usa il protocollo HTTPS; altrimenti l'indirizzo e' chiamato in HTTP. */
    public void setHTTPS() {
        https = true;
    }

    public void setProxy(String host, String porta) {
        // A port that is not a number throws NumberFormatException here, and one outside 0-65535
        // throws IllegalArgumentException, both at set time rather than at send time.
        proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, Integer.parseInt(porta)));
    }

    public void invia(String url, String nomeFile) throws GestoreWebException {
        pageCode = "";
        invioResponse = "";
        try {
            // The whole file is loaded into memory before the connection opens.
            byte[] contenuto = Files.readAllBytes(new File(nomeFile).toPath());
            String indirizzo = https ? url : url.replaceFirst("^https:", "http:");
            HttpURLConnection conn = (HttpURLConnection) new URL(indirizzo).openConnection(proxy);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Basic authentication is the Base64 of "user:password" in UTF-8. For example, user
            // "a" with password "b" gives "a:b", sent as "Basic YTpi".
            String credenziali = user + ":" + password;
            conn.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString(credenziali.getBytes(StandardCharsets.UTF_8)));
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            // Only the file name is sent, without its folders.
            conn.setRequestProperty("X-Nome-File", new File(nomeFile).getName());
            conn.setRequestProperty("X-Utente-Delegante", userDelegante);
            conn.setRequestProperty("X-Sede-Delegante", sedeDelegante);
            // Closing the stream finishes the request body before the status is read.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(contenuto);
            }
            int codice = conn.getResponseCode();
            // GestoreWebException is not an IOException, so the catch below lets it through with
            // its own code.
            if (codice == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new GestoreWebException(WEB_USERNOTVALID, "Utente o password non validi per il servizio: " + user);
            }
            if (codice != HttpURLConnection.HTTP_OK) {
                throw new GestoreWebException(WEB_RISPOSTA, "Risposta non prevista dal servizio: " + codice);
            }
            String risposta;
            try (InputStream in = conn.getInputStream()) {
                risposta = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // "00\nFile accettato" gives pageCode "00" and invioResponse "File accettato". A
            // trailing "\r" from CRLF is removed by trim. With no newline, the whole reply is the
            // page code and the message is "".
            int fineRiga = risposta.indexOf('\n');
            pageCode = (fineRiga == -1 ? risposta : risposta.substring(0, fineRiga)).trim();
            invioResponse = fineRiga == -1 ? "" : risposta.substring(fineRiga + 1).trim();
        } catch (IOException e) {
            // The detail is the exception's toString, which includes its class name.
            throw new GestoreWebException(WEB_CONNESSIONE, "Connessione al servizio non riuscita: " + e);
        }
    }

    public String getPageCode() {
        return pageCode;
    }

    public String getInvioResponse() {
        return invioResponse;
    }
}
