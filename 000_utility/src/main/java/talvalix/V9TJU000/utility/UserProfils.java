package talvalix.V9TJU000.utility;

/**
 * Profilo dell'utente che si collega al servizio.
 */
public class UserProfils {

    User user;

    public UserProfils(User user) {
        this.user = user;
    }
}
