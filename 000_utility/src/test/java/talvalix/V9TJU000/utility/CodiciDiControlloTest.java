/*
 * Checks that U1CheckDigit and CkPartitaIva each accept a code with its correct control character
 * and reject the same code once that character is altered.
 */
package talvalix.V9TJU000.utility;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CodiciDiControlloTest {

    @Test
    void codiceFiscale() {
        assertTrue(new U1CheckDigit("RSSMRA80A01H501U").controllaCorrettezza());
        assertFalse(new U1CheckDigit("RSSMRA80A01H501X").controllaCorrettezza());
    }

    @Test
    void partitaIva() {
        assertTrue(new CkPartitaIva().controlPartIva("12345678903"));
        assertFalse(new CkPartitaIva().controlPartIva("12345678901"));
    }
}
