package talvalix.V9TJU000.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Riconosce una fornitura in formato XML: un documento con radice Fornitura che inizia con
 * l'Intestazione.
 */
public class ReadXMLFileSAX {

    private String path;

    public ReadXMLFileSAX(String path) {
        this.path = path;
    }

    /** true se il file e' XML: il primo carattere, dopo gli spazi, e' "<". */
    public boolean isXML() throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            int c = in.read();
            while (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == 0xEF || c == 0xBB || c == 0xBF) {
                c = in.read();
            }
            return c == '<';
        }
    }

    /**
     * true se il file ha la struttura accettata: la radice Fornitura e, come suo primo elemento,
     * l'Intestazione. Il resto del documento e' letto da HashCodeManagerXML.
     */
    public boolean absoluteXML() {
        final String[] primi = new String[2];
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(new File(path), new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes a) throws SAXException {
                    primi[primi[0] == null ? 0 : 1] = qName;
                    if (primi[1] != null) {
                        throw new SAXException("struttura letta");
                    }
                }
            });
        } catch (Exception e) {
            // fine della lettura, o file non leggibile
        }
        return "Fornitura".equals(primi[0]) && "Intestazione".equals(primi[1]);
    }
}
