package talvalix.V9TJU003.inviomf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Vector;

import talvalix.V9TJU000.utility.CostantiGlobali;
import talvalix.V9TJU000.utility.CurrentDirectory;
import talvalix.V9TJU000.utility.MuspsFile;
import talvalix.V9TJU000.utility.OptionManager;
import talvalix.V9TJU000.utility.User;
import talvalix.V9TJU000.utility.UserProfils;
import talvalix.V9TJU000.utility.Userinfo;

/**
 * Checks the configuration files and the user id, then opens and closes the connection to the
 * Entratel service by running programs under exe. The last error text is kept in msgerr and
 * returned by getError.
 */
public class ControlloreInvio {
    // Variabili specifiche per l'ambiente JDK
    private static String FS = File.separator;

    // Variabili ready/writing
    private String msgerr = "";
    private OptionManager OM;
    private PrintWriter fileLog;

    // codici di errore
    private static final int ERR_NOK = 1;
    private static final int ERR_CONN_NOK = 2;
    private static final int ERR_CONN_NON_ATTIVA = 3;
    private static final int ERR_IDUTENTE_NOK = 4;
    private static final int ERR_DISCONN_NOK = 5;

    // Richiesta handler interni (true) o esterni (false)
    private static final boolean InternalHandler = false;

    private String lineaOutput = null;
    private String lineaLetta = null;
    private String IDutente = null;

    private MuspsFile ivjMuspsFile1 = null;
    private UserProfils ivjUserProfils1 = null;
    private Vector fieldUser = null;
    private boolean esistenzaUtente= false;

    private User UserInvio = null;

    private boolean disconnessione = false;

    // Secondi di attesa di connect.out dopo la fine del programma di connessione
    private static final int ATTESA_CONNECT_OUT = 5;

    /**
     * log must not be null, because writeLog and setError print to it.
     */
    public ControlloreInvio(PrintWriter log) {
        this.fileLog = log;
    }

    /**
     * Tenta di far connettere il sistema al servizio entratel Ritorna <tt>true</tt> se connesso
     * correttamente. <tt>false</tt> in caso contrario.
     * 
     * @return boolean Esito della connessione.
     */
    private boolean attivaConnessione(String ut) {
        boolean fine = false;
        OM = new OptionManager();
        writeLog("TIPO CONNESSIONE: "+OM.getConn());
        // Connection types 2, 3 and 4 expect the link to be up already, and only type 1 dials. Any
        // other value returns false.
        if ((OM.getConn().equals("3")) || (OM.getConn().equals("4")) || (OM.getConn().equals("2"))) {
            writeLog("ATTENZIONE!!! Si ricorda che con le correnti\n" +
                     "impostazioni la connessione deve essere gia' attiva." );
            return true;
        } else if (OM.getConn().equals("1")) {
            try {
                System.out.println("Connessione in corso...");
                // pezza x verifica in funzione dell url
                if (OM.getUrlInvio().startsWith("https://203.0.113.59.")){
                    System.out.println("Connessione con il servizio attivata");
                    return true;
                }
                // On a system other than WIN or MAC, fine stays false, so the connection check
                // fails.
                if (CostantiGlobali.SistemaOp.equals("WIN")) {
                    if (!connettiWin(ut)) {
                        System.out.println("Connessione con il servizio fallita");
                    }
                    else {
                        System.out.println("Connessione con il servizio attivata");
                        fine = true;
                    }
                } else if (CostantiGlobali.SistemaOp.equals("MAC")) {
                    int result = connettiMac(ut);
                    // A nonzero result from connettiMac leaves fine false. This includes -1111,
                    // returned when connect.in cannot be written, the program cannot start or it
                    // ends without writing connect.out.
                    if (result != 0) {
                    } else {
                        System.out.println("Connessione con il servizio attivata");
                        fine = true;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                fine = false;
            }
        }
        return fine;
    }

    /**
     * Tenta di far disconnettere il sistema dal servizio entratel. In caso di errore imposta il
     * messaggio di errore.
     * 
     */
    public void attivaDisconnessione() {
        // Only types 1 and 2 are disconnected; for other types msgerr is left unchanged.
        // disconnessione is never reset here, so once a disconnection succeeds, later calls run
        // nothing.
        if ((OM.getConn().equals("1")) || (OM.getConn().equals("2"))) {
            if (!disconnessione) {
                if (CostantiGlobali.SistemaOp.equals("WIN")) {
                    disconnetti();
                }else if (CostantiGlobali.SistemaOp.equals("MAC")) {
                    disconnettiMac();
                }
            }
            if (!disconnessione) {
                setError(ERR_DISCONN_NOK, "errore da impostare");
            }
            return;
        }
    }

    /**
     * Carica la lista degli utenti dal file user_options e verifica se tra questi e' presente
     * l'utente richiesto.
     * 
     */
    public boolean caricaUtenti() {
        boolean ret = false;
        ivjMuspsFile1 = new MuspsFile();
        Vector arg = new Vector();
        // Each row is a String[] of username, password and folder name. On a null list the method
        // returns false and fieldUser is not changed.
        arg = ivjMuspsFile1.getLista(ivjMuspsFile1.getNameMsupsFile());

        if (arg != null) {
            Vector user = new Vector();
            for (int i = 0; i < arg.size(); i++) {
                user.addElement(tablaStringtoUser((String[]) arg.elementAt(i)));
            }
            fieldUser = user;
            // IDutente must be set before this loop, as controllaUtente does, because
            // usertoTableString compares against it. The first user whose folder matches ends the
            // search.
            for (int i = 0; i < fieldUser.size(); i++) {
                usertoTableString((User) fieldUser.elementAt(i));
                if (esistenzaUtente){
                    return true;
                }
            }
            return ret;
        }else{
            return ret;
        }
    }

    /**
     * Effettua la connessione in ambiente MAC
     * 
     * @param user
     * @return int
     */
    private int connettiMac(String user) {
        String bufferFile = new String();
        String callString = "";
        
        boolean ffilepar = true;
        
        // Versions 9.x use connect9 and 10.x (such as 10.9.5) connectX; both take no input file
        // (ffilepar false), and every other version uses connect with connect.in.
        if (System.getProperty("os.version").startsWith("9.")) {
            callString = ("exe"+FS+"connect9 ");
            ffilepar = false;
        } else if (System.getProperty("os.version").startsWith("10.")) {
            System.out.println("connectX");
            callString = ("exe"+FS+"connectX ");
            ffilepar = false;
        } else { 
            callString = ("exe"+FS+"connect ");
        }
        
        Process p = null;
        boolean ex = false;

        File fIn = new File("exe"+FS+"connect.in");
        File fOut = new File("exe"+FS+"connect.out");

        // Old connect.in and connect.out files are removed, so that connect.out appearing later
        // comes from this run.
        if (fOut.exists())
            fOut.delete();
        if (fIn.exists())
            fIn.delete();

        if (ffilepar) {
            String phoneNumber = "";
            if (OM.getConn().equals("1")) {
                phoneNumber = OM.getNumTelephone();
            }
            // connect.in holds the phone number, then the username and password, each ended by a
            // carriage return (char 13). With a type other than 1, only a single carriage return
            // is written.
            bufferFile = phoneNumber + '\r';
            String userName = "";
            String password = "";
            if (OM.getConn().equals("1")) {
                userName = Userinfo.getUserName().toUpperCase();
                password = Userinfo.getPassword().toUpperCase();
            }
            // The credentials are added only when the username is not empty. Both values are
            // upper-cased.
            if (!(userName.equals(null) || userName.equals(""))) {
                bufferFile += (userName + '\r' + password + '\r');
            }

            try {
                RandomAccessFile fMacroIn = new RandomAccessFile("exe"+FS+"connect.in", "rw");
                fMacroIn.writeBytes(bufferFile);
                fMacroIn.close();
            } catch (IOException e) {
                ex = false;
                fIn.delete();
                fOut.delete();
                return -1111;
            }
        }

        try {
            Runtime r = Runtime.getRuntime();
            p = r.exec(callString);
            ex = true;
           
        } catch (IOException e) {
            ex = false;
            fIn.delete();
            fOut.delete();
            return -1111;
        }

        // For connect9 and connectX the method only waits until connect.out exists, while the
        // program runs and ATTESA_CONNECT_OUT seconds after it ends. It does not read the file and
        // falls through to return 0, leaving connect.out in place; disconnettiMac removes it.
        if (ex && !ffilepar) {
            try {
                int attese = 0;
                while (!fOut.exists() && (p.isAlive() || attese++ < ATTESA_CONNECT_OUT)) {
                    Thread.sleep(1000);
                }
                if (!fOut.exists()) {
                    fIn.delete();
                    return -1111;
                }

            } catch (InterruptedException e) {
                fIn.delete();
                fOut.delete();
                e.printStackTrace();
            }
        }

        if (ex && ffilepar) {

            try {
                // The process exit code is replaced by the first line of connect.out read as an
                // integer, for example "0" gives 0. An unreadable file, or one still missing
                // ATTESA_CONNECT_OUT seconds after the program ended, gives -1111. A non-numeric
                // line throws NumberFormatException, which reaches the Throwable handler in
                // attivaConnessione.
                int exitCode = p.waitFor();

                // attende che il file connect.out venga creato prima di leggerlo
                int attese = 0;
                while (!fOut.exists() && attese++ < ATTESA_CONNECT_OUT) {
                    Thread.sleep(1000);
                }

                try {
                    BufferedReader fMacroOut = new BufferedReader(new FileReader("exe"+FS+"connect.out"));
                    String rc = fMacroOut.readLine();
                    fMacroOut.close();

                    exitCode = Integer.parseInt(rc);
                } catch (IOException e) {
                    e.printStackTrace();
                    exitCode = -1111;
                }

                fIn.delete();
                fOut.delete();

                return exitCode;
            } catch (InterruptedException e) {
                fIn.delete();
                fOut.delete();
                e.printStackTrace();
            }
        }
        // This is reached for connect9 and connectX, or after an interrupt. It returns 0 without
        // removing connect.out.
        fIn.delete();
        return 0;
    }

    /**
     * Tenta di far connettere il sistema al servizio entratel in ambiente Win. Ritorna true se
     * correttamente connesso. false in caso contrario.
     */
    private boolean connettiWin(String nomeIdentificativo) {
        Vector vUser = new Vector();
        String callString;

        vUser.addElement(nomeIdentificativo);
        ivjUserProfils1 = new UserProfils(UserInvio);
        Userinfo userInfo = new Userinfo();
        userInfo.setUserProfiles(ivjUserProfils1);

        OptionManager OM = new OptionManager();
        callString = "";
        try {
            // Only type 1 builds the rasdial95 command: connection name, then the upper-cased
            // username and password from Userinfo.
            if (OM.getConn().equals("1")) {
                callString = (("exe"+FS+"rasdial95 " + OM.getConnectionName())
                        + (" " + Userinfo.getUserName().toUpperCase() + " " + Userinfo
                                .getPassword().toUpperCase()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any nonzero exit code means failure, including -1111 when the program cannot start.
        int ext = handleExt(callString);
        if (ext != 0)
            return false;
        return true;
    }

    /**
     * Controlla se l'id utente passato in invocazione coincide con quello definito in
     * user_options. Ritorna <tt>true</tt> se uguale, <tt>false</tt> altrimenti.<br>
     * Se l'id utente non esiste nel file user_options ritorna false.
     * 
     * @return boolean Esito del controllo.
     */
    private boolean controllaUtente(String ut) {
        IDutente = ut;

        // The return value is ignored; esistenzaUtente, set during the scan, decides the result.
        caricaUtenti();
        if (!esistenzaUtente){
            return false;
        }
        // The matched user's profile is given to Userinfo before the connection commands read
        // Userinfo.getUserName and getPassword.
        ivjUserProfils1 = new UserProfils(UserInvio);
        Userinfo userInfo = new Userinfo();
        userInfo.setUserProfiles(ivjUserProfils1);

        return true;

    }

    /**
     * Controlla se il file passato in ingresso al sistema è autenticato. Ritorna <tt>true</tt> se
     * autenticato, <tt>false</tt> altrimenti.
     * 
     * @return boolean Esito del controllo.
     */
    private boolean controlloAutenticazione(String file) {
        boolean b = false;

        // The match ignores case, and the name must end with ".CCF". For example, "invio.ccf"
        // passes and "a.CCF.bak" does not.
        String fileApp = file.toUpperCase();
        if (fileApp.endsWith(".CCF")) {
            b = true;
        }
        return (b);
    }

    /**
     * 
     * Controlla se il file nella directory corrente è leggibile. Ritorna <tt>true</tt> se
     * leggibile, <tt>false</tt> altrimenti.
     * 
     * @return boolean Esito del controllo.
     */
    private boolean controlloConnessione(String file) {
        boolean b = false;
        File in = new File(file);
        // The file must exist, be non-empty and have a readable first line.
        if (in.exists() && (in.length() > 0)) {
            try {
                RandomAccessFile raf = new RandomAccessFile(file, "r");
                raf.readLine();
                raf.close();
                b = true;
            } catch (IOException e) {
                b = false;
            }
        } else {
            b = false;
        }
        return (b);
    }

    /**
     * Disconnette il sistema dal servizio entratel.
     */
    private void disconnetti() {
        String callString = ("exe"+FS+"rasdial95 " + OM.getConnectionName()) + " /disconnect";

        int ext = handleExtDisconnessione(callString);

        if (ext != 0) {
            disconnessione = false;
        } else if (lineaOutput != null) {
            // Success needs both exit code 0 and a first output line starting with one of these
            // two texts. Any other text, or none, leaves disconnessione false.
            if (lineaOutput.trim().startsWith("Disconnecting from")) {
                disconnessione = true;
            }

            else if (lineaOutput.trim().startsWith("You are not connected to")) {
                disconnessione = true;
            }
        }
    }

    /**
     * Disconnette il sistema dal servizio entratel eseguendo l'eseguibile in Mac.
     */
    private void disconnettiMac() {
        String callString= "";
        if (System.getProperty("os.version").startsWith("9.")) {
            callString = ("exe"+FS+"disconnect9 ");
        } else if (System.getProperty("os.version").startsWith("10.")) {
            callString = ("exe"+FS+"disconnectX ");
        }else {
            callString = ("exe"+FS+"disconnect ");
        }
        try {

            // disconnessione becomes true as soon as the program starts, without waiting for it to
            // finish.
            Runtime.getRuntime().exec(callString);

            disconnessione = true;
            
            File fOut = new File("exe"+FS+"connect.out");
            if (fOut.exists()){
                fOut.delete();
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            disconnessione = false;
        }
    }

    /**
     * Effettua controlli generali sulla presenza dei file di confiigurazione.
     */
    public boolean doControlliGenerali() {
        boolean rit = true;

        CostantiGlobali.getSistemaOp();

        String fileOptions = CurrentDirectory.getRoot() + "prog" + FS + "options.cfg";
        String fileUserOptions = CurrentDirectory.getRoot() + "ricezione" + FS + "user_options.cfg";

        // controllo la configurazione della connessione
        if (!controlloConnessione(fileOptions)) {
            setError(ERR_CONN_NOK, fileOptions);
            return false;
        }

        // controllo il file di configurazione del ricevitore
        if (!controlloConnessione(fileUserOptions)) {
                setError(ERR_CONN_NOK, fileUserOptions);
                return false;
            }

        return rit;
    }

    /**
     * Effettua controlli generali sulla presenza dei file di configurazione.
     * 
     * @param idUser
     *            identificativo utente
     * 
     */
    public boolean doControlliGenerali(String idUser) {
        boolean rit = true;

        CostantiGlobali.getSistemaOp();

        String fileOptions = CurrentDirectory.getRoot() + "prog" + FS + "options.cfg";
        String fileUserOptions = CurrentDirectory.getRoot() + "ricezione" + FS + "user_options.cfg";

        // With a non-blank id the user file is per user. For example, id "ABC" gives root +
        // "ricezione/ABC/user_options.cfg".
        if (idUser.trim().length() != 0)
            fileUserOptions = CurrentDirectory.getRoot() + "ricezione" + FS + idUser + FS+ "user_options.cfg";

        // controllo la configurazione del ricevitore
        if (!controlloConnessione(fileOptions)) {
            setError(ERR_CONN_NOK, fileOptions);
            return false;
        }

        // The id is checked before the per-user file, so an unknown id reports ERR_IDUTENTE_NOK
        // rather than a missing file.
        if (idUser.trim().length() != 0) {
            if (!controllaUtente(idUser.trim())) {
                setError(ERR_IDUTENTE_NOK, idUser.trim());
                return false;
            }
        }

        // controllo il file di configurazione del ricevitore
        if (!controlloConnessione(fileUserOptions)) {
            setError(ERR_CONN_NOK, fileUserOptions);
            return false;
        }

        if (idUser.trim().length() != 0) {
            if (!controllaUtente(idUser.trim())) {
                setError(ERR_IDUTENTE_NOK, idUser.trim());
                return false;
            }
        }

        // attivo la connessione
        if (!attivaConnessione(idUser.trim())) {
            setError(ERR_CONN_NON_ATTIVA, "errore da impostare");
            return false;
        }
        return rit;
    }

    /**
     * Effettua controlli sul file passato per parametro: <br>
     * Verifica che sia un file autenticato al fine di essere trasmesso (visibilità sulla servizio
     * entratel). Se il file passato per parametro non è autenticato imposta il messaggio di
     * errore.
     * 
     * @param fileName
     *            nome del file da controllare.
     */
    public boolean doControlliSingoloFile(String fileName) {

        boolean rit = true;

        // controllo se il file è autenticato e quindi correttamente codificato
        if (!controlloAutenticazione(fileName)) {
            setError(ERR_NOK, fileName);
            return false;
        }
        return rit;
    }

    /**
     * Restituisce una stringa contenente il messaggio di errore.
     * 
     * @return String
     */
    public String getError() {
        return msgerr;
    }

    /**
     * Esegue il comando esterno indicato e ne attende la terminazione. In caso di codice di
     * uscita diverso da zero legge la prima riga dello standard error. Ritorna il codice di
     * uscita del comando.
     */
    private int handleExt(String np) {
        Process p = null;
        boolean ex = false;
        try {
            Runtime r = Runtime.getRuntime();
            p = r.exec(np);
            System.out.println("esecuzione :" + np);
            ex = true;
        } catch (IOException e) {
            ex = false;
            e.printStackTrace();
            return -1111;
        }
        if (ex) {
            try {
                int exitCode = p.waitFor();
                // InternalHandler is the constant false, so the else branch always runs.
                if (InternalHandler) {
                } else {
                    // Standard error is read only on a nonzero exit, and only its first line is
                    // kept in lineaLetta.
                    if (exitCode != 0) {
                        InputStream es = p.getErrorStream();

                        BufferedReader dis = new BufferedReader(new InputStreamReader(es));
                        lineaLetta = dis.readLine();
                        es.close();
                    }
                }

                p.destroy();
                return exitCode;
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached after an interrupt or read failure; callers treat the 0 as success.
        return 0;
    }

    /**
     * Esegue il comando esterno di disconnessione, ne attende la terminazione e legge la prima
     * riga dello standard output. Ritorna il codice di uscita del comando.
     */
    private int handleExtDisconnessione(String np) {
        Process p = null;
        boolean ex = false;
        try {
            Runtime r = Runtime.getRuntime();
            p = r.exec(np);
            ex = true;
        } catch (IOException e) {
            ex = false;
            return -1111;
        }
        if (ex) {
            try {
                int exitCode = p.waitFor();

                if (InternalHandler) {
                } else {
                    // The first line of standard output goes to lineaOutput, which disconnetti
                    // inspects after this returns.
                    InputStream es = p.getInputStream();

                    BufferedReader dis = new BufferedReader(new InputStreamReader(es));
                    lineaOutput = dis.readLine();
                    es.close();
                }

                p.destroy();
                return exitCode;
            } catch (InterruptedException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return 0;
    }

    /**
     * 
     * Metodo da utilizzare prima di usare la connect (per settare l'id utente)
     */
    public void impostaIDUtente() {
        try {
            // Uses the first loaded user. Any exception, such as fieldUser being null or empty, is
            // ignored and leaves the earlier profile in place.
            ivjUserProfils1 = new UserProfils((User) fieldUser.elementAt(0));
            Userinfo userInfo = new Userinfo();
            userInfo.setUserProfiles(ivjUserProfils1);
        } catch (Exception e) {
        }
    }

    /**
     * 
     * Invoca il metodo per assegnare la stringa di errore in base al codice passato in invocazione.
     * 
     * @param codice
     *            int Codice dell'errore.
     * @param param
     */
    private void setError(int codice, String param) {
        // An unknown code leaves msgerr empty but still prints an empty line to the log and the
        // console.
        msgerr = "";
        switch (codice) {
        case ERR_NOK: {
            msgerr = "   Il file " + param + " non e' un file autenticato (in formato CCF).\n";
            break;
        }
        case ERR_CONN_NOK: {
            msgerr = "   Il file " + param + "\n";
            msgerr += "   non esiste oppure risulta vuoto o non leggibile.\n";
            msgerr += "   Verificare le impostazioni della connessione mediante\n"
                    + "l'applicazione Entratel.";
            break;
        }
        case ERR_CONN_NON_ATTIVA: {
            msgerr = "   La connessione non e' stata attivata.\n";
            break;
        }
        case ERR_IDUTENTE_NOK: {
            // The text shows IDutente, the last id given to controllaUtente, not param.
            msgerr = "   L'identificativo utente indicato <" + IDutente + ">\n";
            msgerr += "   non risulta definito in Entratel.";

            break;
        }
        case ERR_DISCONN_NOK: {
            msgerr = "   La disconnessione non e' avvenuta automaticamente.\n";
            msgerr += "   Procedere manualmente.";
            break;
        }
        }
        fileLog.println(msgerr);
        System.out.println(msgerr);
    }

    /**
     * Converte una riga di Stringhe di tipo rigaUserOpt in un oggetto User.
     */
    public User tablaStringtoUser(String[] arg) {
        // arg needs at least three elements: username, password and folder name.
        return new User(arg[0], arg[1],
                arg[2]);
    }

    /**
     * Converte un User in una tabella di Stringhe rigaUserOpt e, se la cartella coincide con
     * l'id utente richiesto, lo imposta come utente per l'invio.
     */
    public void usertoTableString(User arg) {
        
        String Tab[] = new String[3];
        Tab[0] = arg.getUsername();
        Tab[1] = arg.getPassword();
        Tab[2] = arg.getNomeCartella();
        
        // The folder name must equal the requested id exactly, case included.
        if (IDutente.equals(Tab[2])) {
            esistenzaUtente = true;
            UserInvio= arg;
        }
    }

    /**
     * Scrive il messaggio su console e sul file di log.
     */
    private void writeLog(String msg) {
        System.out.println(msg);
        fileLog.println(msg);
    }
}
