/*
 * Signs a file and verifies a signed one as a CMS SignedData, using Bouncy Castle. Each operation
 * first opens the user's keystore through GestoreKeystore, so a wrong password or a missing
 * private key ends the call with GestoreKeyStoreException before any file is read. makeSign joins
 * the header and the file bytes, signs them with SHA-256 and the keystore's private key, and
 * embeds the signer certificate. makeVerify parses the SignedData, requires each signer's
 * certificate to be one of the keystore's certificates, checks every signature, and only then
 * writes its outputs. The header from setHeader stays on the instance and is used by every later
 * makeSign.
 */
package talvalix.V9TJS000.sicurezza;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Firma e verifica dei file: un CMS SignedData (DER) con la chiave privata dell'utente, che
 * contiene l'intestazione seguita dai byte del file e il certificato del firmatario.
 */
public class GestoreFirma {

    /**
     * Read only by makeVerify, as the folder where the verified SignedData is written as tmp.p7m.
     */
    private String pathTemp;
    /**
     * Empty by default, so a makeSign without setHeader signs the file bytes alone.
     */
    private String header = "";

    /**
     * @param pathTemp cartella in cui la verifica scrive tmp.p7m
     */
    public GestoreFirma(String pathTemp) {
        this.pathTemp = pathTemp;
    }

    /** Testo che la firma pone davanti al contenuto del file. */
    public void setHeader(String header) {
        this.header = header;
    }

    /**
     * Firma fileIn con la chiave dell'utente e scrive il SignedData in fileOut.
     *
     * @param modalita true: il contenuto e' incluso nel SignedData
     */
    public void makeSign(String keystore, String password, String fileIn, String fileOut, boolean modalita)
            throws GestoreKeyStoreException, GestoreFirmaException {
        GestoreKeystore gk = new GestoreKeystore(keystore, password);
        try {
            ByteArrayOutputStream dati = new ByteArrayOutputStream();
            // ISO-8859-1 turns each header character from 0 to 255 into exactly one byte, so the
            // header length in bytes equals its length in characters.
            dati.write(header.getBytes(StandardCharsets.ISO_8859_1));
            dati.write(Files.readAllBytes(Path.of(fileIn)));
            // JCA reports elliptic-curve keys as "EC", but the signature algorithm needs "ECDSA".
            // An EC key gives "SHA256withECDSA", and an RSA key gives "SHA256withRSA".
            String algoritmo = gk.chiavePrivata.getAlgorithm().equals("EC") ? "ECDSA" : gk.chiavePrivata.getAlgorithm();
            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            // The signer information is tied to the keystore's own certificate, so its SID is what
            // makeVerify later matches against the embedded certificates.
            gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .build(new JcaContentSignerBuilder("SHA256with" + algoritmo).build(gk.chiavePrivata), gk.certificato));
            // Embedding the certificate lets makeVerify find the signer by SID without needing a
            // separate file.
            gen.addCertificates(new JcaCertStore(List.of(gk.certificato)));
            // With modalita false the content is left out. makeVerify then finds no signed
            // content, hits a null, and reports FIRMA_ASSENTE.
            CMSSignedData firmato = gen.generate(new CMSProcessableByteArray(dati.toByteArray()), modalita);
            Files.write(Path.of(fileOut), firmato.getEncoded("DER"));
        } catch (IOException e) {
            // This catch must come before the generic one: IOException is also an Exception and
            // would otherwise be reported as FIRMA_NON_VALIDA.
            throw new GestoreFirmaException(GestoreFirmaException.FIRMA_IO, "Errore di lettura o scrittura", e.toString());
        } catch (Exception e) {
            // Every other failure, such as an algorithm the provider does not know, is reported as
            // an invalid signature, with the exception text as detail.
            throw new GestoreFirmaException(GestoreFirmaException.FIRMA_NON_VALIDA, "Impossibile firmare il file", e.toString());
        }
    }

    /**
     * Verifica il SignedData di fileIn, firmato da un certificato della chiave dell'utente, e ne
     * scrive il contenuto in fileOut e il SignedData in pathTemp/tmp.p7m.
     */
    public void makeVerify(String keystore, String password, String fileIn, String fileOut)
            throws GestoreKeyStoreException, GestoreFirmaException {
        GestoreKeystore gk = new GestoreKeystore(keystore, password);
        CMSSignedData firmato;
        byte[] contenuto;
        try {
            firmato = new CMSSignedData(Files.readAllBytes(Path.of(fileIn)));
            // The content of a parsed SignedData is a byte array. A detached signature has no
            // content, so the null fails here and is caught below.
            contenuto = (byte[]) firmato.getSignedContent().getContent();
        } catch (IOException e) {
            throw new GestoreFirmaException(GestoreFirmaException.FIRMA_IO, "Errore di lettura o scrittura", e.toString());
        } catch (Exception e) {
            // Any parse failure or missing content becomes FIRMA_ASSENTE. The detail is the file
            // name, not the exception.
            throw new GestoreFirmaException(GestoreFirmaException.FIRMA_ASSENTE, "Il file non contiene dati firmati", fileIn);
        }
        Collection<SignerInformation> firmatari = firmato.getSignerInfos().getSigners();
        if (firmatari.isEmpty()) {
            throw new GestoreFirmaException(GestoreFirmaException.FIRMA_ASSENTE, "Il file non contiene dati firmati", fileIn);
        }
        for (SignerInformation si : firmatari) {
            // Certificates are looked up among those embedded in the file, by the signer's issuer
            // and serial. Only the first match is used.
            Collection<X509CertificateHolder> cert = firmato.getCertificates().getMatches(si.getSID());
            // A signer is accepted only if its certificate equals, as a whole certificate, one
            // held in the keystore. A matching issuer and serial alone is not enough.
            if (cert.isEmpty() || !conosciuto(gk, cert.iterator().next())) {
                throw new GestoreFirmaException(GestoreFirmaException.FIRMATARIO_SCONOSCIUTO,
                        "Il firmatario non e' tra i certificati della chiave dell'utente", si.getSID().getIssuer() + "");
            }
            try {
                // A false result is turned into a CMSException so that a mismatch and a
                // verification error both leave through the same catch, as FIRMA_NON_VALIDA.
                if (!si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert.iterator().next()))) {
                    throw new CMSException("firma non corrispondente al contenuto");
                }
            } catch (Exception e) {
                throw new GestoreFirmaException(GestoreFirmaException.FIRMA_NON_VALIDA, "La firma del file non e' valida", e.toString());
            }
        }
        try {
            // Nothing is written until every signer has passed. If the second write fails, fileOut
            // has already been written.
            Files.write(Path.of(fileOut), contenuto);
            // The SignedData is encoded again as DER, so tmp.p7m can differ byte for byte from
            // fileIn when the input used another encoding.
            Files.write(new File(pathTemp, "tmp.p7m").toPath(), firmato.getEncoded("DER"));
        } catch (IOException e) {
            throw new GestoreFirmaException(GestoreFirmaException.FIRMA_IO, "Errore di lettura o scrittura", e.toString());
        }
    }

    /**
     * Scans the keystore certificates in list order. A certificate that cannot be converted is
     * skipped rather than failing the verification.
     */
    private static boolean conosciuto(GestoreKeystore gk, X509CertificateHolder firmatario) {
        for (X509Certificate c : gk.certificati) {
            try {
                if (new JcaX509CertificateHolder(c).equals(firmatario)) {
                    return true;
                }
            } catch (Exception e) {
                // certificato non leggibile: non e' il firmatario
            }
        }
        return false;
    }
}
