package talvalix.V9TJU000.utility;

/**
 * Verifica della lunghezza del nome di un file: Autenticatore ne crea un'istanza e non ne usa
 * altro.
 */
public class VerificaLunghezzaNome {
}
