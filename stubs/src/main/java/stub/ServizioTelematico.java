/*
 * STAND-IN, not part of the program: a small working replacement of the telematic service that
 * receives the files sent by StartInvioMF, for tries and tests on this machine only.
 *
 * It listens on 127.0.0.1 as the HTTP proxy that prog/invioMF.txt names (ARG5/ARG6): it accepts
 * the CONNECT tunnel for whatever host:port is asked, and serves HTTPS inside it with a
 * certificate for that host, signed by its own authority, which it writes to
 * <folder>/fiducia.p12 (password changeit) for the client's trust store. It takes the POST that
 * GestoreWeb sends, refuses (401) a user and password other than the pair given at its start,
 * checks that the body is an authenticated file (a 10-character header, then a DER SEQUENCE that
 * fills the rest), stores what it accepts in <folder> and answers "00" with a protocol number
 * that it counts; a file that isn't authenticated gets "01" and the reason.
 *
 * Start: java -cp <classpath> stub.ServizioTelematico <port> <user> <password> <folder>
 */
package stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class ServizioTelematico {

    private static final char[] PASSWORD_FIDUCIA = "changeit".toCharArray();

    private final String credenziali;
    private final File cartella;
    private final ServerSocket server;
    private final KeyPair chiaveAutorita;
    private final X509Certificate autorita;
    private final Map<String, SSLContext> contesti = new HashMap<>();
    private int protocollo = 0;

    public ServizioTelematico(int porta, String utente, String password, File cartella) throws Exception {
        this.credenziali = utente + ":" + password;
        this.cartella = cartella;
        cartella.mkdirs();
        chiaveAutorita = nuovaChiave();
        autorita = certificato(new X500Name("CN=Autorita' del servizio di prova"), chiaveAutorita, null);
        KeyStore fiducia = KeyStore.getInstance("PKCS12");
        fiducia.load(null, null);
        fiducia.setCertificateEntry("servizio", autorita);
        try (OutputStream out = new FileOutputStream(new File(cartella, "fiducia.p12"))) {
            fiducia.store(out, PASSWORD_FIDUCIA);
        }
        server = new ServerSocket(porta, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws Exception {
        ServizioTelematico servizio = new ServizioTelematico(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]));
        System.out.println("Servizio di prova su 127.0.0.1:" + servizio.getPorta() + ", trust store "
                + new File(args[3], "fiducia.p12").getAbsolutePath());
        servizio.servi();
    }

    public int getPorta() {
        return server.getLocalPort();
    }

    /** Accetta le connessioni finche' il server non viene chiuso. */
    public void servi() {
        try {
            while (true) {
                Socket s = server.accept();
                new Thread(() -> tunnel(s)).start();
            }
        } catch (IOException e) {
            // server chiuso
        }
    }

    public void chiudi() throws IOException {
        server.close();
    }

    private static KeyPair nuovaChiave() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(256);
        return kpg.generateKeyPair();
    }

    /** Certificato dell'autorita' (host null) o dell'host, firmato dall'autorita'. */
    private X509Certificate certificato(X500Name soggetto, KeyPair chiave, String host) throws Exception {
        Date inizio = new Date(System.currentTimeMillis() - 86400000L);
        Date fine = new Date(System.currentTimeMillis() + 86400000L * 365);
        X500Name emittente = host == null ? soggetto : new X500Name(autorita.getSubjectX500Principal().getName());
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(emittente,
                BigInteger.valueOf(System.nanoTime()), inizio, fine, soggetto, chiave.getPublic());
        if (host == null) {
            b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        } else {
            boolean ip = host.matches("[0-9.]+") || host.contains(":");
            b.addExtension(Extension.subjectAlternativeName, false,
                    new GeneralNames(new GeneralName(ip ? GeneralName.iPAddress : GeneralName.dNSName, host)));
        }
        KeyPair firmatario = host == null ? chiave : chiaveAutorita;
        return new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(firmatario.getPrivate())));
    }

    private synchronized SSLContext contesto(String host) throws Exception {
        SSLContext ctx = contesti.get(host);
        if (ctx == null) {
            KeyPair chiave = nuovaChiave();
            X509Certificate cert = certificato(new X500Name("CN=" + host), chiave, host);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            ks.setKeyEntry("host", chiave.getPrivate(), PASSWORD_FIDUCIA, new X509Certificate[] { cert, autorita });
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD_FIDUCIA);
            ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            contesti.put(host, ctx);
        }
        return ctx;
    }

    /** Il CONNECT del proxy, poi la richiesta HTTPS nel tunnel. */
    private void tunnel(Socket s) {
        try (s) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] richiesta = leggiRiga(in).split(" ");
            while (!leggiRiga(in).isEmpty()) {
                // intestazioni del proxy, non usate
            }
            OutputStream out = s.getOutputStream();
            // Only CONNECT is handled here. A real HTTP proxy would also forward plain requests
            // that carry an absolute URI, but this stub answers them with 405 and closes.
            if (!richiesta[0].equals("CONNECT")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            // The port in the CONNECT target is dropped, and no connection to that host is ever
            // opened. A real HTTP proxy relays the tunnel's bytes unchanged to the requested host
            // and port. This stub instead ends TLS itself, with a certificate it makes for that
            // host, so the client talks to this stub whatever address it asks for.
            String host = richiesta[1].substring(0, richiesta[1].lastIndexOf(':'));
            if (host.startsWith("[")) {
                host = host.substring(1, host.length() - 1);
            }
            try (SSLSocket ssl = (SSLSocket) contesto(host).getSocketFactory().createSocket(s, in, true)) {
                ssl.setUseClientMode(false);
                rispondi(new BufferedInputStream(ssl.getInputStream()), ssl.getOutputStream(), host);
            }
        } catch (Exception e) {
            System.err.println("Servizio di prova: " + e);
        }
    }

    private void rispondi(InputStream in, OutputStream out, String host) throws IOException {
        String[] richiesta = leggiRiga(in).split(" ");
        Map<String, String> intestazioni = new HashMap<>();
        for (String riga = leggiRiga(in); !riga.isEmpty(); riga = leggiRiga(in)) {
            int k = riga.indexOf(':');
            intestazioni.put(riga.substring(0, k).trim().toLowerCase(), riga.substring(k + 1).trim());
        }
        byte[] corpo = in.readNBytes(Integer.parseInt(intestazioni.getOrDefault("content-length", "0")));
        String auth = intestazioni.getOrDefault("authorization", "");
        String attese = "Basic " + Base64.getEncoder().encodeToString(credenziali.getBytes(StandardCharsets.UTF_8));
        if (!richiesta[0].equals("POST")) {
            scrivi(out, "405 Method Not Allowed", "");
        } else if (!auth.equals(attese)) {
            scrivi(out, "401 Unauthorized", "Utente o password non validi");
        } else {
            String motivo = controllaFile(corpo);
            if (motivo != null) {
                scrivi(out, "200 OK", "01\nFile non accettato: " + motivo);
            } else {
                String nome = new File(intestazioni.getOrDefault("x-nome-file", "file")).getName();
                int n;
                synchronized (this) {
                    n = ++protocollo;
                }
                Files.write(new File(cartella, n + "_" + nome).toPath(), corpo);
                scrivi(out, "200 OK", "00\nFile " + nome + " acquisito da " + host + " con protocollo n. " + n
                        + (intestazioni.getOrDefault("x-utente-delegante", "").isEmpty() ? ""
                                : " per conto di " + intestazioni.get("x-utente-delegante") + " sede "
                                        + intestazioni.get("x-sede-delegante")));
            }
        }
    }

    /** @return null se il file e' autenticato, altrimenti il motivo. */
    private static String controllaFile(byte[] f) {
        if (f.length < 12) {
            return "file troppo corto";
        }
        if (f[10] != 0x30) {
            return "dopo l'intestazione di 10 caratteri non ci sono dati firmati";
        }
        int k = 12;
        long lunghezza = f[11] & 0xff;
        if (lunghezza >= 0x80) {
            int n = (int) (lunghezza & 0x7f);
            lunghezza = 0;
            for (int i = 0; i < n && k < f.length; i++) {
                lunghezza = (lunghezza << 8) | (f[k++] & 0xff);
            }
        }
        if (k + lunghezza != f.length) {
            return "la lunghezza dei dati firmati non corrisponde al file";
        }
        return null;
    }

    private static void scrivi(OutputStream out, String stato, String testo) throws IOException {
        byte[] corpo = testo.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + stato + "\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Length: "
                + corpo.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(corpo);
        out.flush();
    }

    private static String leggiRiga(InputStream in) throws IOException {
        ByteArrayOutputStream riga = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                riga.write(c);
            }
        }
        return riga.toString(StandardCharsets.ISO_8859_1);
    }
}
