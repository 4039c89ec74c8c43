package talvalix.V9TJU000.utility;

/**
 * Esecutore di comandi esterni: Apritore e Autenticatore ne dichiarano un campo e non ne usano
 * altro.
 */
public class ExecutorExt {
}
