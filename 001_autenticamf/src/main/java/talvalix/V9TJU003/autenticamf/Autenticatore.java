/*
 * Prepares an input file for transmission by building a header and passing the file to
 * GestoreFirma.makeSign with the user's UTENTE.KS keystore and password, writing the result to a
 * temporary "fileappo" under the "prog" directory. The result is then copied to the output
 * directory behind a short mode header. Callers set the key path, password and transmission mode,
 * then run checkEnvironment before autentica. checkEnvironment is the only place that fills
 * cf_cert and sede_cert, which impostaDati puts at the front of the header. For XML input whose
 * supply code is marked "X", the first record is built from the XML heading and the hash check
 * (creaRecord_A); otherwise the file's first line is used. Failures come back as message strings
 * from autentica, or are printed to the log and console by showError.
 */
package talvalix.V9TJU003.autenticamf;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

import talvalix.V9TJS000.sicurezza.GestoreCertificato;
import talvalix.V9TJS000.sicurezza.GestoreFirma;
import talvalix.V9TJS000.sicurezza.GestoreFirmaException;
import talvalix.V9TJS000.sicurezza.GestoreKeyStoreException;
import talvalix.V9TJS000.sicurezza.GestoreKeystore;
import talvalix.V9TJU000.utility.CurrentDirectory;
import talvalix.V9TJU000.utility.ExecutorExt;
import talvalix.V9TJU000.utility.FileCopy;
import talvalix.V9TJU000.utility.GestioneIntestazioneXML;
import talvalix.V9TJU000.utility.GestioneSpazioServizioTelematicoXML;
import talvalix.V9TJU000.utility.GestoreListaAutentica;
import talvalix.V9TJU000.utility.HashCodeManagerXML;
import talvalix.V9TJU000.utility.LogError;
import talvalix.V9TJU000.utility.ReadXMLFileSAX;
import talvalix.V9TJU000.utility.VerificaLunghezzaNome;
import talvalix.V9TJU000.utility.XMLException;
import talvalix.V9TJU003.inviomf.VersioneApplicazione;

/**
 * One instance handles files one after another. autentica resets the XML flags and modelloAnno at
 * its start, while the certificate fields keep whatever the last checkEnvironment set.
 */
public class Autenticatore {

  // definizione errori
  private static final int CERT_UTE_NOT_FOUND = 1;
  private static final int CERT_AMM1_NOT_FOUND = 2;
  private static final int CERT_AMM2_NOT_FOUND = 3;
  private static final int SECURITY_NOT_VALID = 4;
  private static final int CERT_READ_ERROR = 5;
  private static final int HELP_ERROR = 6;
  private static final int KEY_NOT_PRESENT = 7;
  private static final int DISK_NOT_PRESENT = 8;
  private static final int CERT_UTE_CORRUPTED = 9;
  private static final int CERT_AMM1_CORRUPTED = 10;
  private static final int KEY_PASSW_NOT_CORRECT = 11;
  private static final int KEY_NOT_VALID = 12;
  private static final int ERR_FILE_XML = 13;

  private static String FS = File.separator;
  /**
   * Working directory for the temporary files "fileappo" and "fileIn", which autentica and
   * delFileAuth create or remove.
   */
  private String pathMacro = new String( CurrentDirectory.getRoot() + "prog" + FS );

  private ExecutorExt executor = null;

  // dati di appoggio relativi al certificato utente
  private String tipoUtenteCertificato = new String();
  private String codiceFiscaleCertificato = new String();

  // dati di appoggio relativi al certificato per la cifratura
  private String passwordKey = new String("");

  /**
   * Shared by leggiPrimoRecordXML, leggiPrimoRecord and creaRecord_A. Each of the two readers
   * resets it to "" before filling it, and creaRecord_A pads it in place to five characters.
   */
  private String codiceFornitura = "";
  private boolean txReale = false;

  private GestoreFirma GF = null;
  private GestoreCertificato GC = null;
  private GestoreKeystore GK = null;

  private PrintWriter fileLog;
  private String pathKey;
  /**
   * Filled only by checkCertificati from the certificate's fiscal code: the part before the first
   * "-" goes in cf_cert and the part after it in sede_cert, with "000" as the sede when there is
   * no dash.
   */
  private String cf_cert = "";
  private String sede_cert = "";
  private String sede = "";

  private String pathFileOut = "";

  boolean verificaXML = false;
  boolean verificaXML_absolute = false;
  boolean esitoHASH = false;

  private String intestazioneST = "";

  private HashCodeManagerXML hashXML = null;

  /**
   * True only when the XML heading was read and its supply code maps to record type "X". It
   * decides whether impostaDati synthesises record A and whether autentica rereads the first line
   * as text.
   */
  private boolean fileXMLGestito = false;
  private ReadXMLFileSAX XMLfile;
  private GestioneIntestazioneXML GI_XML;
  private GestoreListaAutentica GLA = new GestoreListaAutentica();

  private String fileIn = "";
  private String tipoFornitore = "";
  private String codFiscFile = "";
  private String hashFileIn = "";
  private String hashFileInCalcolato = "";
  private String dataVersioneControllo = "";
  private String versioneControllo = "";
  private boolean hashFlag;
  private boolean flagExistsFileHash = false;
  private String modelloAnno = "";

  /**
   * showError and writeLog print to fileLog without checking it, so it must be open for the
   * instance's whole life. pathFileOut is the directory that receives the final output file.
   */
  public Autenticatore( PrintWriter fileLog, String pathFileOut ) {
    this.fileLog = fileLog;
    this.pathFileOut = pathFileOut;
  }

  /**
   * Returns "OK" on success, or a message describing the first failure. The input is classified as
   * XML, the header is built, the file is signed into fileappo, the size is checked, and finally
   * the file is copied out with a mode header.
   */
  public String autentica( String fileIn, String nomeFileOut ) {
    this.fileIn = fileIn;
    String pathFileAppo = new String( pathMacro + "fileappo" );
    String pathUtenteKs = new String( getPathKey() + FS + "UTENTE.KS" );
    File file = new File( pathFileAppo );
    boolean modalita;
    modelloAnno = new String();
    verificaXML = false;
    verificaXML_absolute = false;
    fileXMLGestito = false;

    // Removes any leftover temporary file from an earlier run before makeSign writes a new one.
    if ( file.exists() ) {
      file.delete();
    }

    try {
      XMLfile = new ReadXMLFileSAX( this.fileIn );
      verificaXML = XMLfile.isXML();
      // Only XML that also passes absoluteXML has its heading read. That read sets
      // codiceFornitura, codFiscFile, tipoFornitore and fileXMLGestito, which impostaDati then
      // uses.
      if ( verificaXML ) {
        verificaXML_absolute = XMLfile.absoluteXML();
        if ( verificaXML_absolute ) {
          codiceFornitura = leggiPrimoRecordXML( this.fileIn );
        }
      }

      String v_header0_1 = "";

      v_header0_1 = impostaDati( this.fileIn );
      // impostaDati returns "" only when reading the input raises IOException. An empty input file
      // makes leggiFile return null, which fails later and is caught as Throwable below.
      if ( v_header0_1.trim().equals( "" ) ) {
        return "Errore - Impostazione dati della testata";
      }

      System.out.println( "\n\n------------\n\n INIZIO ELABORAZIONE DEL FILE:  " + this.fileIn );
      modalita = true;
      GF = new GestoreFirma( CurrentDirectory.getRoot() + "prog" );
      GF.setHeader( v_header0_1 );
      GF.makeSign( pathUtenteKs, getPassword(), this.fileIn, pathFileAppo, modalita );
    } catch ( GestoreKeyStoreException e ) {
      return "Attenzione!\n" + e.getMessaggio() + "\nErrore n. " + e.getErrornum();
    } catch ( GestoreFirmaException e ) {
      return "Attenzione!\n" + e.getMessaggio() + "\nErrore n. " + e.getErrornum();
    } catch ( OutOfMemoryError e ) {
      return "Errore - Memoria insufficiente";
    } catch ( Throwable e ) {
      return "Errore - NOT FOUND";
    }

    // 3145728 is 3 × 1024 × 1024 bytes. A missing fileappo has length 0 and passes.
    if ( controllaLunghezza( 3145728, pathFileAppo ) == false ) {
      return "Errore - File creato superiore a 3MB";
    }

    if ( controllaLunghezza( 3145728, pathFileAppo ) == false ) {
      return "Errore - File creato superiore a 3MB";
    }

    try {
      String header1 = "";
      // For managed XML, modelloAnno was already set by leggiPrimoRecordXML. Otherwise it is taken
      // from fixed columns of the first text line.
      if ( fileXMLGestito == false ) {
        modelloAnno = leggiPrimoRecord( this.fileIn );
      }

      // With a five-character modelloAnno, either suffix gives a ten-byte header, which matches
      // the count handed to copyIntoPut. The "T" variant is used when txReale is false.
      if ( getTrasmissioneReale() ) {
        header1 = modelloAnno + "****N";
      } else {
        header1 = modelloAnno + "T***N";
      }

      String fileDestinazione = ( pathFileOut + FS + nomeFileOut );
      FileCopy FC = new FileCopy( pathFileAppo );

      int iCopiaTral = FC.copyIntoPut( fileDestinazione, header1.getBytes(), 10 );

      // Only the failure path deletes fileappo here. On success the temporary file is left for
      // delFileAuth or the next autentica to remove.
      if ( iCopiaTral != 0 ) {
        if ( file.exists() ) {
          file.delete();
        }
        return "Errore - Scrittura file cifrato";
      }
    } catch ( Throwable e ) {
      return "Errore - Scrittura header";
    }

    System.out.println( "\n\n FINE ELABORAZIONE OK\n\n------------" );

    return "OK";
  }

  /**
   * Builds a string of spaces whose length is grandezza minus posizione. For example,
   * calcolaFiller(1697, 38) gives 1659 spaces. When posizione is already at or past grandezza, it
   * returns "".
   */
  private String calcolaFiller( int grandezza, int posizione ) {
    String filler = "";
    for ( int i = posizione; i < grandezza; i++ ) {
      filler = filler + " ";
    }
    return filler;
  }

  /**
   * Opens UTENTE.KS in the key directory with the stored password, and takes the fiscal code from
   * the encryption certificate. Each failure is reported through showError and turned into false.
   */
  private boolean checkCertificati() {
    try {
      String cf2 = "";
      // Passwords shorter than 8 characters after trimming are rejected before the keystore is
      // opened.
      if ( getPassword().trim().length() < 8 ) {
        showError( KEY_PASSW_NOT_CORRECT, null );
        return false;
      }
      String pathUtente = getPathKey() + FS + "UTENTE.KS";
      GK = new GestoreKeystore( pathUtente, getPassword() );
      GC = GK.getX509Cifra();
      cf2 = GC.getCF();
      // For example, a value such as "ABC-001" gives cf_cert "ABC" and sede_cert "001".
      if ( cf2.indexOf( "-" ) != -1 ) {
        cf_cert = cf2.substring( 0, cf2.indexOf( "-" ) );
        sede_cert = cf2.substring( cf2.indexOf( "-" ) + 1 );
      } else {
        cf_cert = cf2;
        sede_cert = "000";
      }
      setCFCert( cf_cert );
      System.out.println( "-------- lettura certificato FLOPPY ---------" );
    } catch ( GestoreKeyStoreException e ) {
      // A wrong password is reported as a password error. Every other keystore error is reported
      // as a corrupted user certificate, together with its number and message.
      if ( e.getErrornum() == GestoreKeyStoreException.KS_PASSWORD_ERRATA ) {
        showError( KEY_PASSW_NOT_CORRECT, null );
        return false;
      } else {
        showError( CERT_UTE_CORRUPTED, Integer.toString( e.getErrornum() ) + " " + e.getMessaggio() );
        return false;
      }
    } catch ( Exception e ) {
      System.out.println( "Eccezione: " + e );
      showError( CERT_UTE_CORRUPTED, "Errore n. : 999-AU Errore  nella  lettura  del certificato  dell' utente. " );
      return false;
    }
    return true;
  }

  /**
   * Must succeed before autentica, because it loads the certificate data used in the header. It
   * clears the temporary files first, and clears them again only when both checks pass.
   */
  public boolean checkEnvironment() {
    delFileAuth();
    if ( !checkCertificati() ) {
      return false;
    }
    if ( !controllaKey() ) {
      return false;
    }
    delFileAuth();
    return true;
  }

  /**
   * Rebuilds the telematic-service heading for the XML file in intestazioneST. It reuses the
   * control-module data from the stored heading and adds a freshly computed hash. On any failure,
   * intestazioneST stays "" and the XML error is shown.
   */
  private boolean controllaHashXML() {
    LogError.getLogError().debug( "Autentica - controllaHashXML: inizio " );
    System.out.println( "Autentica - controllaHashXML: inizio " );

    boolean esito = true;
    intestazioneST = "";
    String flagHash = " ";
    // These defaults stand when the stored heading has the wrong length, so readHash is skipped
    // and the comparison is made against the class's default HASHCODE.
    hashFileIn = GestioneSpazioServizioTelematicoXML.HASHCODE;
    hashFileInCalcolato = "00000000";
    hashFlag = true;
    flagExistsFileHash = false;

    String testata = "";

    VerificaLunghezzaNome VLN = new VerificaLunghezzaNome();

    try {
      hashXML = new HashCodeManagerXML( fileIn );
      hashXML.setEnabledWriting( "AUTENTICA" );
      testata = hashXML.startUP();
      if ( hashXML.verificaLunghezzaSST( testata ) ) {
        hashFileIn = hashXML.readHash(); // prendo hascode da spazio servizio
                                         // telematico
      }
      hashFileInCalcolato = hashXML.computeHash(); // calcolare Hash
      hashXML.finalize();

      LogError.getLogError().debug( "Autentica - controllaHash: hashFlag inizio    <" + hashFlag + ">" );
      LogError.getLogError().debug( "Autentica - controllaHash: hashFileIn         <" + hashFileIn + ">" );
      LogError.getLogError().debug( "Autentica - controllaHash: hashFile Calcolo 1 <" + hashFileInCalcolato + ">" );
      LogError.getLogError().debug( "Autentica - controllaHash: hash.getHashFlag() <" + hashXML.getHashFlag() + ">" );

      System.out.println( "hashFlag inizio <" + hashFlag + ">" );
      System.out.println( "hashFileIn         <" + hashFileIn + ">" );
      System.out.println( "hashFile Calcolo 1 <" + hashFileInCalcolato + ">" );
      System.out.println( "hash.getHashFlag() <" + hashXML.getHashFlag() + ">" );

      // The flag is "1" only when the computed and stored hashes match. A computed "00000000"
      // clears the flag but still counts as valid.
      flagHash = "1";
      if ( !hashFileInCalcolato.equals( hashFileIn ) ) {
        System.out.println( "hash diverso" );
        flagHash = " ";
        hashFlag = false;
      }
      if ( hashFileInCalcolato.equals( "00000000" ) ) {
        System.out.println( "hashFileInCalcolato: <" + hashFileInCalcolato + ">" );
        flagHash = " ";
        hashFlag = true;
      }
      // A blank computed hash is replaced by eight spaces, so the heading field keeps its width.
      if ( hashFileInCalcolato.trim().equals( "" ) ) {
        System.out.println( "hashFileInCalcolato: <" + hashFileInCalcolato + ">" );
        hashFileInCalcolato = "        ";
        hashFlag = true;
      }

      // ottengo la versione ENTRATEL
      LogError.getLogError().debug( "Autentica - controllaHashXML: versione Entratel  <" + VersioneApplicazione.getVersioneData() + ">" );

      // dalla testata XML riportoi i dati necessari alla composizione della
      // testata del file
      GestioneSpazioServizioTelematicoXML SST_NUOVO = new GestioneSpazioServizioTelematicoXML();
      // SST_LETTO parses the heading read from the file. SST_NUOVO copies the control-module date,
      // control-module version, compilation flag and control flag from it, and sets its own hash
      // fields and application version.
      GestioneSpazioServizioTelematicoXML SST_LETTO = new GestioneSpazioServizioTelematicoXML( testata );

      SST_NUOVO.setDATA_MODULO_CONTROLLO_N( "        " );
      SST_NUOVO.setDATA_MODULO_CONTROLLO_N( SST_LETTO.getDATA_MODULO_CONTROLLO_N() );
      SST_NUOVO.setVERSIONE_MODULO_CONTROLLO_N( SST_LETTO.getVERSIONE_MODULO_CONTROLLO_N() );

      versioneControllo = SST_LETTO.getVERSIONE_MODULO_CONTROLLO_N();
      dataVersioneControllo = SST_LETTO.getDATA_MODULO_CONTROLLO_N();

      SST_NUOVO.setFLAG_HASH_N( flagHash );
      SST_NUOVO.setHASHCODE_N( hashFileInCalcolato );
      SST_NUOVO.setCODICE_APPLICAZIONE_N( VersioneApplicazione.getVersioneData() );
      SST_NUOVO.setFLAG_COMPILAZIONE_N( SST_LETTO.getFLAG_COMPILAZIONE_N() );
      SST_NUOVO.setFLAG_CONTROLLO_N( SST_LETTO.getFLAG_CONTROLLO_N() );

      intestazioneST = SST_NUOVO.toString();

      SST_NUOVO = null;
      SST_LETTO = null;
      hashXML = null;

    } catch ( Throwable e ) {
      // The false result is not read by creaRecord_A, so callers learn about this failure only
      // from the logged message and an empty intestazioneST.
      e.printStackTrace();
      LogError.getLogError().debug( "Autentica - controllaHashXML: Throwable" );
      showError( ERR_FILE_XML, null );
      esito = false;
    }

    return esito;
  }

  /**
   * File.list returns null when the key path is not a readable directory. The resulting
   * NullPointerException is reported as a missing disk rather than a missing key.
   */
  private boolean controllaKey() {
    try {
      if ( discoChiavePrivata( getPathKey() ) == false ) {
        showError( KEY_NOT_PRESENT, null );
        return false;
      }
      return true;
    } catch ( NullPointerException e ) {
      showError( DISK_NOT_PRESENT, null );
      return false;
    }
  }

  /**
   * Returns true when the file is no longer than lunghezza bytes.
   */
  private boolean controllaLunghezza( long lunghezza, String fileDaControllare ) {
    File file = new File( fileDaControllare );
    if ( file.length() > lunghezza ) {
      return false;
    } else {
      return true;
    }
  }

  private String convertPath( String path ) {
    return path;
  }

  /**
   * Writes a fixed test text to nomefile. An IOException is printed and otherwise ignored.
   */
  private void creaFile( String nomefile ) {
    File file = new File( nomefile );
    try {
      BufferedWriter outputBuffer = new BufferedWriter( new FileWriter( nomefile ) );
      outputBuffer.write( "file da autenticare per la verifica dell'ambiente" );
      outputBuffer.close();
    } catch ( IOException e ) {
      e.printStackTrace();
    }
  }

  /**
   * Builds the first record for managed XML from the heading fields. The layout is "A", 14 spaces,
   * a 5-character supply code, a 2-character supplier type and the supplier's fiscal code, padded
   * with spaces to 1697 characters. After that come the heading padded to LUNGHEZZA and a closing
   * "A".
   */
  private String creaRecord_A() {
    controllaHashXML();
    String sID = "                ";
    String sTF = "              ";

    if ( tipoFornitore != null ) {
      // substring(0, 2 - length) pads to two characters, but a longer value gives a negative end
      // index and throws. That exception passes through impostaDati to autentica's Throwable
      // catch.
      tipoFornitore += sID.substring( 0, 2 - tipoFornitore.length() );
    } else {
      tipoFornitore = "  ";
    }
    tipoFornitore += sID.substring( 0, 2 - tipoFornitore.length() );

    codiceFornitura += sID.substring( 0, 5 - codiceFornitura.length() );

    String recordA = "A" + sTF + codiceFornitura + tipoFornitore + codFiscFile;
    // With a 16-character fiscal code, for example, the record is 1 + 14 + 5 + 2 + 16 = 38
    // characters here, so 1659 spaces bring it to 1697.
    String appo3 = calcolaFiller( 1697, recordA.length() );
    String appo4 = calcolaFiller( GestioneSpazioServizioTelematicoXML.LUNGHEZZA, intestazioneST.length() );

    recordA += appo3 + intestazioneST + appo4 + "A";

    return recordA;
  }

  /**
   * Deletes both temporary files under the "prog" directory when they exist.
   */
  private void delFileAuth() {

    File file1 = new File( pathMacro + "fileappo" );
    File file2 = new File( pathMacro + "fileIn" );

    if ( file1.exists() ) {
      file1.delete();
    }
    if ( file2.exists() ) {
      file2.delete();
    }

  }

  /**
   * On Windows, a directory with more than three entries is rejected before the name is checked.
   * Everywhere else it is enough for any entry to equal "UTENTE.KS", ignoring case.
   */
  private boolean discoChiavePrivata( String path ) throws NullPointerException {
    String[] listanomi = new File( path ).list();
    if ( System.getProperty( "os.name" ).regionMatches( true, 0, "win", 0, 3 ) ) { // WINDOWS
      if ( listanomi.length > 3 ) {
        return false;
      }
    }
    for ( int i = 0; i < listanomi.length; i++ ) {
      if ( listanomi[i].toUpperCase().equals( "UTENTE.KS" ) ) {
        return true;
      }
    }
    return false;
  }

  public String getCFCert() {
    return this.codiceFiscaleCertificato;
  }

  public String getPassword() {
    return this.passwordKey;
  }

  private String getPathKey() {
    return this.pathKey;
  }

  public boolean getTrasmissioneReale() {
    return txReale;
  }

  /**
   * Returns the header handed to GestoreFirma.setHeader. It is the certificate fiscal code padded
   * to 16 characters, then sede_cert, then the first record, then CRLF.
   */
  private String impostaDati( String fileIn ) {
    String risultato = ""; // solo testata con dati controfirma
    String appo1 = "";
    String appo3 = "";

    try {

      // tralasciamo l'ora
      String dataOra = VersioneApplicazione.getVersioneData().substring( 0, 8 );
      String dataOraControllo = VersioneApplicazione.getVersioneData().substring( 0, 8 );

      appo3 = "";
      String controfirma = "";
      String recordletto = "";

      Date oraCompleta = new Date();
      // The pattern "ddMMyyyy HHmmss" always gives 15 characters.
      String oraCompletayyyyMMdd = new SimpleDateFormat( "ddMMyyyy HHmmss" ).format( oraCompleta );

      // Only managed XML that also passed absoluteXML gets the synthesised record A. Everything
      // else uses the raw first line.
      if ( fileXMLGestito && verificaXML_absolute ) {
        recordletto = creaRecord_A();
      } else {
        recordletto = leggiFile( fileIn );
      }

      appo1 = cf_cert.trim();
      // Pads cf_cert to 16 characters. A value longer than 16 makes the end index negative and
      // throws.
      appo3 = "                     ".substring( 0, 16 - appo1.length() );
      controfirma = appo1 + appo3;

      // For records longer than 1800 characters, positions 1755 to 1785 are overwritten while the
      // length stays the same: 1755 + 15 (timestamp) + 8 + 8 = 1786, the index where the original
      // tail resumes. Shorter records are used unchanged.
      if ( recordletto.length() > 1800 ) {
        controfirma += sede_cert + recordletto.substring( 0, 1755 ) + oraCompletayyyyMMdd + dataOra + dataOraControllo + recordletto.substring( 1786 ) + "\r\n";
      } else {
        controfirma += sede_cert + recordletto + "\r\n";
      }

      return controfirma;
    } catch ( IOException e ) {
      return risultato;
    }
  }

  /**
   * Reports whether characters 5 to 9 of the first line are one of the listed codes. An empty file
   * gives false, and so does any failure, including a line shorter than 10 characters.
   */
  private boolean leggiCompresse( String pFileIn ) throws IOException {
    boolean isCompresso = false;
    try {
      BufferedReader Tabulato = new BufferedReader( new FileReader( pFileIn ) );
      String data = Tabulato.readLine();

      if ( data == null ) {
        Tabulato.close();
        return isCompresso;
      } else {
        String codiceFornitura = data.substring( 5, 10 );
        if ( codiceFornitura.equals( "RICEV" ) || codiceFornitura.equals( "RICE1" ) || codiceFornitura.equals( "RICE2" ) || codiceFornitura.equals( "ELEN1" )
            || codiceFornitura.equals( "RICE3" ) ) {
          isCompresso = true;
        } else {
          isCompresso = false;
        }
      }

      Tabulato.close();
    } catch ( Throwable e ) {
      return isCompresso;
    }

    return isCompresso;
  }

  /**
   * Reads only the first line. It returns null for an empty file, and rethrows open or read errors
   * after printing them.
   */
  private String leggiFile( String nomefile ) throws IOException {

    BufferedReader inputBuffer = null; // buffer da leggere
    String recordletto = null;

    try {
      inputBuffer = new BufferedReader( new FileReader( nomefile ) );
    } catch ( FileNotFoundException e ) {
      e.printStackTrace();
      throw e;
    }
    try {
      recordletto = inputBuffer.readLine(); // legge una intera riga
      inputBuffer.close();
    } catch ( IOException e ) {
      inputBuffer.close();
      e.printStackTrace();
      throw e;
    }
    return recordletto;
  }

  /**
   * Takes the supply code from characters 15 to 19 of the first line. When characters 17 to 21
   * hold one of the listed codes, that five-character slice is used instead. The result is also
   * left in the codiceFornitura field.
   */
  private String leggiPrimoRecord( String nomefile ) throws Throwable {
    codiceFornitura = ""; // stringa che definisce il modelloAnno

    RandomAccessFile randomFile = null;
    try {
      randomFile = new RandomAccessFile( nomefile, "r" );
      String recordletto = randomFile.readLine();

      // This is read before the empty check, so a first line shorter than 22 characters, or none
      // at all, throws and is rethrown after the file is closed.
      String codiceFornituraDoppio = recordletto.substring( 17, 22 );

      if ( recordletto.equals( "" ) != true ) {

        codiceFornitura = recordletto.substring( 15, 20 );

        if ( codiceFornituraDoppio.equals( "73098" ) || codiceFornituraDoppio.equals( "UNI98" ) || codiceFornituraDoppio.equals( "75098" )
            || codiceFornituraDoppio.equals( "76098" ) || codiceFornituraDoppio.equals( "77098" ) || codiceFornituraDoppio.equals( "76198" )
            || codiceFornituraDoppio.equals( "SCE98" ) || codiceFornituraDoppio.equals( "IVA98" ) ) {
          codiceFornitura = recordletto.substring( 17, 22 );
        }

      }
    } catch ( Throwable e ) {
      throw e;
    } finally {
      if ( randomFile != null ) {
        randomFile.close();
      }
    }
    return codiceFornitura;
  }

  /**
   * Reads the XML heading, filling the supply code, supplier fiscal code and supplier type, and
   * sets fileXMLGestito. modelloAnno is set only when the heading is read without error.
   */
  private String leggiPrimoRecordXML( String nomefile ) throws Throwable, XMLException {
    codiceFornitura = ""; // stringa che definisce il modelloAnno
    fileXMLGestito = false;
    versioneControllo = "";
    dataVersioneControllo = "";
    try {
      hashXML = new HashCodeManagerXML( nomefile );
      hashXML.setEnabledWriting( "AUTENTICA" );
      int VV = hashXML.leggiIntestazione(); // VV: ver_valida
      // A result of -2 is shown as an XML error and gives "00000". A result of -1 gives "" with no
      // message. Both return before fileXMLGestito can become true.
      if ( VV == -2 ) {
        showError( ERR_FILE_XML, null );
        codiceFornitura = "00000";
        return codiceFornitura;
      } else if ( VV == -1 ) {
        codiceFornitura = "";
        return codiceFornitura;
      }
      GI_XML = new GestioneIntestazioneXML();
      GI_XML = hashXML.getIntestazione();

      codiceFornitura = GI_XML.getCodiceFornitura();

      System.out.println( "codiceFornitura: " );

      codFiscFile = GI_XML.getCodiceFiscaleFornitore();
      tipoFornitore = GI_XML.getTipoFornitore();

      // il tipo record "X" indica un file XML gestito
      if ( GLA.getTipoRecord( codiceFornitura ).equals( "X" ) ) {
        fileXMLGestito = true;
      }
      modelloAnno = codiceFornitura;

    } catch ( XMLException e ) {
      System.out.println( "eccezione durante la lettura dell'intestazione" );
      e.printStackTrace();
      // A heading that cannot be parsed yields this ten-character marker, which autentica stores
      // in codiceFornitura.
      codiceFornitura = "XXXXX00000";
      System.out.println( "codiceFornitura: " + codiceFornitura );
      return codiceFornitura;

    } catch ( Throwable e ) {
      // Other failures are only printed, and whatever codiceFornitura held at that point is
      // returned.
      System.err.println( "errore " + e );
    }
    return codiceFornitura;
  }

  // Il metodo setCFCert serve per impostare il codice fiscale dell'tente
  // relativo al certificato cifra.
  private void setCFCert( String cf ) {
    this.codiceFiscaleCertificato = cf;
  }

  /**
   * Imposta il valore della password (getpassword(password)) per la chiave privata dell'utente.
   *
   * @param password
   *          Password per la chiave privata dell'utente inserita dall'operatore durante l'utilizzo dell'applicazione <code>main</code>.
   */
  public void setPassword( String password ) {
    this.passwordKey = password;
  }

  /**
   * Imposta il valore del path (pathKey) per la chiave privata dell'utente.
   *
   * @param pathKey
   *          path per la chiave privata dell'utente inserita dall'operatore durante l'utilizzo dell'applicazione <code>main</code>.
   */
  public void setPathKey( String pathKey ) {
    this.pathKey = pathKey;
  }

  // Imposta il valore della variabile txReale che indica se la trasmissione
  // del file e' reale.
  public void setTrasmissioneReale( boolean flag ) {
    this.txReale = flag;
  }

  // Il metodo setTUCert serve per impostare il tipo utente relativo
  // al certificato cifra.
  private void setTUCert( String tu ) {
    this.tipoUtenteCertificato = tu;
  }

  /**
   * Maps an error code to its message and prints it to both the log and the console. The detail
   * text is included only for the codes whose message uses it, and a code with no case prints an
   * empty line.
   */
  private void showError( int tipoErrore, String dettaglio ) {
    String messaggio = "";
    switch ( tipoErrore ) {
    case CERT_UTE_NOT_FOUND:
      messaggio = new String( "Non  risulta   l'attestazione  d'iscrizione\n" ) + "dell'utente   pertanto  il  file  selezionato\n"
          + "non puo' essere autenticato.  E' necessario  \n" + "richiederne una nuova copia.              \n";
      break;

    case CERT_AMM1_NOT_FOUND:
      messaggio = new String( "Non risulta l'attestazione dell'Amministrazione\n" ) + "finanziaria pertanto il file  selezionato non puo'\n"
          + "essere  autenticato.   E' necessario  richiederne\n" + "una  nuova  copia del file \"entrate.att\".      \n";
      break;

    case CERT_AMM2_NOT_FOUND:
      messaggio = new String( "Non risulta l'attestazione dell'Amministrazione\n" ) + "finanziaria pertanto il file  selezionato non puo'\n"
          + "essere  autenticato.   E' necessario  richiederne\n" + "una  nuova  copia del file \"dip.att\".           \n";
      break;

    case SECURITY_NOT_VALID:
      messaggio = new String( "Attenzione : l'ambiente di sicurezza non risulta\n" ) + "integro. Verificare i file relativi alle attestazioni\n"
          + "dell'utente  e  dell'ente destinatario e la chiave\n" + "privata  dell'utente. Errore n: " + dettaglio + "\n";
      break;

    case CERT_READ_ERROR:
      messaggio = new String( "Errore irreversibile\n" ) + "Errore nella CertIO\n";
      break;

    case HELP_ERROR:
      messaggio = new String( "Errore irrecuperabile. \n" ) + "L'opzione \"Aiuto\" non e' visualizzabile\n";
      break;

    case KEY_NOT_PRESENT:
      messaggio = new String( "Il floppy inserito non contiene\n" ) + "la chiave privata dell'utente.\n";
      break;

    case DISK_NOT_PRESENT:
      messaggio = new String( "Il floppy non e' inserito nel drive o non\n" ) + "contiene  la chiave privata  dell'utente.\n";
      break;

    case CERT_UTE_CORRUPTED:
      messaggio = new String( "L'attestazione  d'iscrizione dell'utente\n" ) + "non risulta integra.\n";
      messaggio += "Errore: n. " + dettaglio + "\n";
      break;

    case CERT_AMM1_CORRUPTED:
      messaggio = new String( "L'attestazione  dell'Amministrazione\n" ) + "finanziaria non risulta integra.\n";
      messaggio += "Errore: n. " + dettaglio + "\n";
      break;

    case KEY_PASSW_NOT_CORRECT:
      messaggio = new String( "Attenzione: la password indicata\n" ) + "non \u00e8 corretta.\n";
      break;

    case KEY_NOT_VALID:
      messaggio = new String( "Attenzione: la chiave privata\n" ) + "non risulta integra.\n";
      messaggio += "Errore: n. " + dettaglio + "\n";
      break;

    case ERR_FILE_XML:
      messaggio = "Errore nella lettura del file in formato XML";
      break;
    }
    fileLog.println( messaggio );
    System.out.println( messaggio );
  }

  /**
   * Sends the same text to the console and to the log.
   */
  private void writeLog( String messaggio ) {
    System.out.println( messaggio );
    fileLog.println( messaggio );
  }

  /**
   * Overwrites bytes in the input file starting at offset 1770 with newVersione, one byte per
   * character. 1770 is 1755 plus the 15-character timestamp, the point where impostaDati puts the
   * version date within a long first record.
   */
  public void writeVersioneFI( String newVersione, String nomeFileIn ) throws Throwable {
    String newString = "";
    int posizione = 1770;
    RandomAccessFile newfile = null;
    try {
      newfile = new RandomAccessFile( nomeFileIn, "rw" );
      String rigaLetta = newfile.readLine();
      // The line read just before is discarded; the seek is absolute, so only the fixed offset
      // matters.
      newfile.seek( posizione );

      newString = newVersione;
      newfile.writeBytes( newString );
      newfile.close();

    } catch ( Throwable t ) {
      // Any failure, including a failed open that leaves newfile null, is printed and then
      // dropped, because the rethrow sits inside a try whose catch takes every Throwable.
      t.printStackTrace();
      try {
        newfile.close();
        throw t;
      } catch ( Throwable tt ) {
        // l'errore viene ignorato
      }
    }
  }

}
