/*
 * Holds one user's username and password, set only by the constructor; User extends it and adds a
 * folder name.
 */
package talvalix.V9TJU000.utility;

/**
 * Credenziali di un utente.
 */
public class Utenza {

    private String username;
    private String password;

    public Utenza(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
