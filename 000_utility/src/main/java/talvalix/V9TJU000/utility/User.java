package talvalix.V9TJU000.utility;

/**
 * Utente della lista di user_options.cfg, con la sua cartella (l'identificativo utente).
 */
public class User extends Utenza {

    private String nomeCartella;

    public User(String username, String password, String nomeCartella) {
        super(username, password);
        this.nomeCartella = nomeCartella;
    }

    public String getNomeCartella() {
        return nomeCartella;
    }
}
