package talvalix.V9TJU000.utility;

/**
 * Utente corrente dell'applicazione: le credenziali del profilo impostato per ultimo.
 */
public class Userinfo {

    private static UserProfils profilo = null;

    public void setUserProfiles(UserProfils profilo) {
        Userinfo.profilo = profilo;
    }

    public static String getUserName() {
        return profilo.user.getUsername();
    }

    public static String getPassword() {
        return profilo.user.getPassword();
    }
}
