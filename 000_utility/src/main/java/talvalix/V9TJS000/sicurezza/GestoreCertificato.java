package talvalix.V9TJS000.sicurezza;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

/**
 * Il certificato dell'utente: il soggetto porta il codice fiscale nel CN e, se c'e', la sede
 * nell'OU.
 */
public class GestoreCertificato {

    private X509Certificate certificato;

    public GestoreCertificato(X509Certificate certificato) {
        this.certificato = certificato;
    }

    /**
     * @return il codice fiscale del soggetto, seguito da "-" e dalla sede quando il soggetto ne
     *         indica una (per esempio "RSSMRA80A01H501U-001").
     */
    public String getCF() throws CertificateEncodingException {
        X500Name soggetto = new JcaX509CertificateHolder(certificato).getSubject();
        String sede = valore(soggetto, BCStyle.OU);
        return valore(soggetto, BCStyle.CN) + (sede.isEmpty() ? "" : "-" + sede);
    }

    private static String valore(X500Name nome, ASN1ObjectIdentifier tipo) {
        RDN[] rdn = nome.getRDNs(tipo);
        return rdn.length == 0 ? "" : IETFUtils.valueToString(rdn[0].getFirst().getValue()).trim();
    }
}
