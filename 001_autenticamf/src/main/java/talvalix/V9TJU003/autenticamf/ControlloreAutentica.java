package talvalix.V9TJU003.autenticamf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.MessageDigest;

import talvalix.V9TJU000.utility.GestioneIntestazioneXML;
import talvalix.V9TJU000.utility.GestioneSpazioServizioTelematicoXML;
import talvalix.V9TJU000.utility.GestoreListaAutentica;
import talvalix.V9TJU000.utility.HashCodeManager;
import talvalix.V9TJU000.utility.HashCodeManagerXML;
import talvalix.V9TJU000.utility.ReadXMLFileSAX;
import talvalix.V9TJU000.utility.XMLException;

/**
 * Runs the structural checks on a file before it is authenticated. Each failing check records a
 * message through setError and makes doControlli return false. Callers then read the message with
 * getError. One instance may be reused: doControlli resets codiceFornitura for each file, while
 * lenRecord and the name fields keep the values of the last file checked.
 */
public class ControlloreAutentica {

	private long lungFileCifrato = 0;
	private String nomeFile30 = "";
	private String estensione4 = "";
	private static String FS = File.separator;
	private String CF_recA = "";
	private String CFCert = "";
	private String nomeFileAutenticato = "";
	private String codiceFornitura = "";
	private int lenRecord = 0;
	private String msgerr = "";
	private PrintWriter fileLog;
	private String pathFileOut = "";
	private int lenNomeFile = 0;
	private boolean autenticaMF_F24 = false;
	//
	// Variabili per lo switch file da formato XML
	//
	boolean verificaXML = false;
	boolean verificaXML_absolute = false;
	boolean esitoHASH = false;
	private String intestazioneST = "";
	private HashCodeManagerXML hashXML = null;
	private boolean fileXMLGestito = false;
	private ReadXMLFileSAX XMLfile;
	private GestioneIntestazioneXML GI_XML;
	private GestoreListaAutentica GLA = new GestoreListaAutentica();
 
	private static final int ERR_NO_CHECKED = 1;
	private static final int ERR_LEN_NOME = 2;
	private static final int ERR_CAR_CONTR = 3;
	private static final int ERR_FILE_OPEN = 4;
	private static final int ERR_FILE_READ = 5;
	private static final int ERR_FILE_CLOSE = 6;
	private static final int ERR_NO_REC_A = 7;
	private static final int ERR_MUL_REC_A = 8;
	private static final int ERR_NO_REC_B = 9;
	private static final int ERR_NO_REC_Z = 10;
	private static final int ERR_MUL_REC_Z = 11;
	private static final int ERR_CF_FORN = 12;
	private static final int ERR_PRES_FILE = 13;
	private static final int ERR_NOK = 14;
	private static final int ERR_COORD_BANC = 15;
	private static final int ERR_NO_CODAUT = 16;
	private static final int ERR_COMPUTE_HASH = 17;
	private static final int ERR_NOK_DOC_F24 = 18;
	private static final int ERR_LEN_FILE = 19;
	private static final int ERR_FILE_XML = 20;
	private static final int ERR_LEN_FILE_60MB = 21;

	/**
	 * FL must not be null, because setError writes every message to it. This constructor leaves
	 * pathFileOut empty, so the name checked for an existing file becomes FS + name + ".ccf".
	 */
	public ControlloreAutentica(PrintWriter FL) {

		fileLog = FL;

	}

	public ControlloreAutentica(PrintWriter FL, String str) {

		fileLog = FL;
		pathFileOut = str;

	}

/**
 * Metodo che controlla se il codice fiscale del fornitore
 * e quello dell'utente sono congruenti
 */

	private boolean controllaCF1(String CF) {

		// Only the argument is trimmed and upper-cased. CF_recA is compared as stored, and a null
		// CF throws.
		if(!CF.trim().toUpperCase().equals(CF_recA)) {
			return false;
		}
		else {
			return true;
		}
	}


/**
 * Metodo che verifica la presenza di un
 * file gia' autenticato con lo stesso nome
 */

	public boolean controllaEsistenzaFile() {

		boolean lsEsiste = false;

		nomeFileAutenticato = "";

		// nomeFile30 is filled by elaboraNomeFile. doControlli calls that before reaching this
		// check.
		nomeFileAutenticato = pathFileOut + FS + nomeFile30 + ".ccf";

		if(new File(nomeFileAutenticato).exists()) {
			lsEsiste = true;
		}

		return lsEsiste;
	}


/**
 * Metodo che verifica che il file non superi la lunghezza massima indicata
 */
	private boolean controllaLunghezza(long maxLungFile, String pathFileIn) {

		lungFileCifrato = new File(pathFileIn).length();

		if (lungFileCifrato > maxLungFile) {
			return false;
		}
		else {
			return true;
		}
	}


/**
 * Metodo che controlla se il nome di File a cui
 * aggiunto il dominio non ha lunghezza superiore
 * ai limiti richiesti
 */

	private boolean controllaNomeFile(String nome) {

		String nomeFileCompleto = nome + estensione4;
		GestoreListaAutentica GLAC = new GestoreListaAutentica();
		lenNomeFile = 26;

		// Codes starting with "XXXXX" skip the lookup and keep the 26-character limit.
		// leggiPrimoRecordXML sets "XXXXX00000" when reading the XML header fails.
		if(!codiceFornitura.startsWith("XXXXX")) {
					String len = GLAC.getLunghezzaNomeFile(codiceFornitura);
					if(len.equals("0")) {
						lenNomeFile = 8;
					}
		}

		// The extra 4 leaves room for an extension such as ".txt". With the default 26 a name may
		// be 30 characters in all; when the lookup returns "0" the limit is 12.
		if(nomeFileCompleto.length() > lenNomeFile + 4) {
		     return false;
		}
		//
		// Inizio controllo sui caratteri ammessi
		//
		int lungh = nome.length();
		int violazioni = 0;

		if(lungh == 0) {
		    return false;
		}

		String caratteri = "1234567890qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM_-";

		for(int i = 0; i < lungh; i++) {

			char car = nome.charAt(i);
			int viol = 0;
			// caratteri holds 10 digits, 26 lower-case letters, 26 upper-case letters, '_' and
			// '-'. A '.' left inside nomeFile30 counts as a violation.
			for(int j = 0; j < caratteri.length(); j++) {
				if(car == caratteri.charAt(j)) {
					viol ++;
				}
			}
			if(viol == 0) {
				violazioni ++;
			}
		}

		if(violazioni > 0) {
			return false;
		}
		//
		// Fine controllo caratteri ammessi
		//
		return true;
	}


/**
 * Metodo che controlla la presenza dei caratteri
 * "cr" e "lf" al termine del primo record
 * trovato nel file da autenticare
 */

	public boolean controlloCaratteriFineRec(String pathFileIn) {

		// per questi codici fornitura il controllo non viene eseguito
		if (codiceFornitura.equals("IRA11") ||
				codiceFornitura.equals("IRA12") ||
				codiceFornitura.equals("IRA13") ||
				codiceFornitura.equals("73012") ||
				codiceFornitura.equals("73013") ||
				codiceFornitura.equals("SCE12") ||
				codiceFornitura.equals("SCS12") ||
				codiceFornitura.equals("RLI12") ||
				codiceFornitura.equals("SCE13") ||
				codiceFornitura.equals("SCS13") ||
				codiceFornitura.equals("SCC13") ||
				codiceFornitura.equals("73014") ||
				codiceFornitura.equals("IRA14") ||
				codiceFornitura.equals("SCE14") ||
				codiceFornitura.equals("SCS14") ||
				codiceFornitura.equals("SCC14") ||
				codiceFornitura.equals("SCP14")) {

			// These supply codes skip the end-of-record check and always pass.
			return true;

   		}
		int ilTot = 0;
		boolean ritorno = false;
		int dimensioneBuffer = 65335;
		byte[] intestazione = new byte[dimensioneBuffer];
		File miofile = new File(pathFileIn);
		byte[] rec = new byte[lenRecord];
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(miofile);
        }
		catch (IOException ex1) {
			ritorno = false;
        }
		// se il arc. non e' vuoto leggo l'intestazione dello stesso
		while (ilTot < lenRecord) {
			try {
				int letti = fis.read(intestazione,0,dimensioneBuffer);
				// The file ends before lenRecord bytes, so the record has no end.
				if (letti == -1) break;
				// Only the first lenRecord bytes of the first read are copied into rec.
				for(int i = 0; i < lenRecord; i++) {
					rec[ilTot + i] = intestazione[i];
				}
				ilTot += letti;
		// The record passes when its last two bytes are CR followed by LF, or CR followed by byte
		// value 21.
		if ((rec[lenRecord - 1] == '\n'|| rec[lenRecord - 1] == 21) && rec[lenRecord - 2] == '\r') {
		   ritorno = true;
		}
	}
			 catch (IOException ex2) {
          ritorno = false;
          }		}
		try {
	      	fis.close();
        }
		catch (IOException ex3) {
			ritorno = false;
		}
	   System.out.println("bytes letti: "+ilTot);
       return ritorno;
	}


/**
 * Metodo che esegue i controlli sulla struttura del file
 *
 */

	public boolean doControlli(String pathFileIn) {

		// Reset for each file, since leggiPrimoRecordXML sets fileXMLGestito only for XML-managed
		// supplies, and codiceFornitura only for XML files.
		verificaXML = false;
		verificaXML_absolute = false;
		fileXMLGestito = false;
		codiceFornitura = "";
		//
		// Cerco di catturare eventuali eccezioni
		// che potrebbero arrivare dalla classe XMLfile
		// quando non riesce a riconoscere la struttura di un
		// file.
		try {
			// gestisco la presenza di un file XML
			XMLfile = new ReadXMLFileSAX(pathFileIn);
			verificaXML = XMLfile.isXML();
        }
  	    catch (Throwable th2) {
  		  setError(ERR_NOK,null);
          return false;
		}

		try {

			if(verificaXML) {

				verificaXML_absolute = XMLfile.absoluteXML();
				if(verificaXML_absolute) {
				// Il file ha una struttura accettata dal
				// sistema.
			    // adesso leggo l'area dell'intestazione per
				// dedurre il tipo di documento = codfor
				  codiceFornitura = leggiPrimoRecordXML(pathFileIn);
				}
			}

			// "00000" is set by leggiPrimoRecordXML when leggiIntestazione returns -2. The
			// ERR_FILE_XML message was already logged there, and setError now replaces it with
			// ERR_NOK.
			if(codiceFornitura.startsWith("00000")) {
				setError(ERR_NOK,null);
				return false;
            }
			// Non-XML files, and XML files not of type "X", take their supply code from the first
			// text line instead.
			if(!fileXMLGestito) {
				codiceFornitura = leggiFile(pathFileIn);
			}

//
// Inizio controllo lunghezza files
//
			if(codiceFornitura.equals("IRA11")) {
				// 31457280 is 30 × 1024 × 1024, matching the 30 MB message. 62914560 is 60 MB.
				// Files that are neither IRA11 nor XML-managed get no size check here.
				if(!controllaLunghezza(31457280,pathFileIn)) {
					setError(ERR_LEN_FILE,null);
					return false;
				}
			} else {

				if(fileXMLGestito) {
					if(!controllaLunghezza(62914560,pathFileIn)) {
						setError(ERR_LEN_FILE_60MB,null);
						return false;
					}
				}
			}
// Fine controllo lunghezza
		} // end try
		catch (Throwable th1) {
			// Any failure while reading the code ends up as ERR_NOK. This includes the rethrow
			// from leggiFile, so its ERR_FILE_READ message is replaced.
			setError(ERR_NOK,null);
			return false;
		}
	    if(codiceFornitura.startsWith("FTR")) {
			// il file richiede l'inserimento delle coordinate bancarie.
            setError(ERR_COORD_BANC,null);
            return false;
		}
		if(codiceFornitura.startsWith("LOC")) {
			// il file richiede l'inserimento delle coordinate bancarie.
			setError(ERR_COORD_BANC,null);
			return false;
		}
		if (codiceFornitura.startsWith("F24")) {
			// autenticaMF_F24 is set only by leggiFile, from the first record.
			if(!autenticaMF_F24) {
			    setError(ERR_NOK_DOC_F24,null);
			    return false;
			}
		}
		elaboraNomeFile(pathFileIn);
		System.out.println("lenRecord:"+lenRecord + " codiceFornitura:" +codiceFornitura);
		int esito_controllo = 1;
		if(fileXMLGestito) {
		    if(!isFileControllatoXML(pathFileIn)) {
				setError(ERR_NO_CHECKED, null);
				return false;
			}
        }
		else {
		   // lenRecord includes the 2 end-of-line bytes. Records of 1800 or fewer bytes skip the
		   // hash check.
		   if(lenRecord > 1800) {
				esito_controllo = isFileControllato(pathFileIn);
				if(esito_controllo == 0) {
					setError(ERR_NO_CHECKED, null);
					return false;
				}
				if(esito_controllo == 2) {
					setError(ERR_NO_CODAUT, null);
					return false;
				}
				if(esito_controllo == 3) {
					setError(ERR_COMPUTE_HASH, null);
					return false;
				}
		   }
		}       // end else (fileXMLGestito == false)

    // Controlla la lunghezza del nome di file
		 if(!controllaNomeFile(nomeFile30)) {
			 setError(ERR_LEN_NOME,null);
			 return false;
		 }

		 // The end-of-record check still runs for XML-managed files, but its result is ignored for
		 // them.
		 if(!controlloCaratteriFineRec(pathFileIn) && !fileXMLGestito) {
			 setError(ERR_CAR_CONTR,null);
			 System.out.println("*************** controllo caratterifinerec NOK *************");

			 return false;
		 }
    // Controlla se il cod.fisc. fornitore sull'A e' diverso da quello della firma
         if(!codiceFornitura.equals("ARCA0")) {
			 if(!fileXMLGestito) {
				 if(!estraiCfRecA(pathFileIn)) {
					 return false;
				 }
			 }
		 }
		 // ARCA0 files skip CF extraction and comparison; only the existing-file check applies.
		 if(codiceFornitura.equals("ARCA0")) {
			 if(controllaEsistenzaFile()) {
				 setError(ERR_PRES_FILE,nomeFileAutenticato);
				 return false;
			 }
		 }
		 else {
 	  	     if(controllaEsistenzaFile()) {
	  	         setError(ERR_PRES_FILE,nomeFileAutenticato);
		             return false;
		    }
			 // A CF mismatch is only a warning. The message is set and logged, but true is still
			 // returned, so callers should read getError even after success.
			 if(!controllaCF1(CFCert)) {
				 setError(ERR_CF_FORN,null);
			 }
		 }
        return true;
	}


/**
 * Metodo che,una volta letto il percorso completo del File, separa
 * il nome dall' estensione
 */

	private void elaboraNomeFile(String nomeFileIn) {

		int k = 0;
		int punto = 0;
		String nomeFileCompleto = "";

		// The split uses the last separator and then the last dot. For example, "a.b.txt" gives
		// nomeFile30 "a.b" and estensione4 ".txt", and controllaNomeFile then rejects "a.b".
		k = nomeFileIn.lastIndexOf(FS);
		if(k != -1) {
			nomeFileCompleto = nomeFileIn.substring(k + 1);
		}
		else {
			nomeFileCompleto = nomeFileIn;
		}

		punto = nomeFileCompleto.lastIndexOf(".");
		if(punto != -1) {
			nomeFile30 = nomeFileCompleto.substring(0, punto);
			estensione4 = nomeFileCompleto.substring(punto);
		}
		else {
			nomeFile30 = nomeFileCompleto;
			estensione4 = "";
		}
	}


	/**
	 * Returns the first 8 hex characters, upper-cased, of the MD5 digest of hsh in the platform
	 * default charset. That is the first 4 digest bytes, two hex digits per byte.
	 */
	private static String encryptHash(String hsh) throws Exception
    {
		MessageDigest mdObject;

		mdObject = MessageDigest.getInstance("MD5");
		mdObject.update (hsh.getBytes());
		byte[] hashArr = mdObject.digest();
		StringBuffer hsg = new StringBuffer();
		for (int i = 0; i<hashArr.length; i++)
		{
			String pr = Integer.toHexString(0xFF & hashArr[i]);
			// Pads single-digit bytes: 0x0A becomes "0a", not "a", so every byte gives two
			// characters.
			if (pr.length()==1) hsg.append('0');
			hsg.append(pr);
		}

		// primi 8 caratteri esadecimali del digest, in maiuscolo
		return hsg.toString().substring(0,8).toUpperCase();
    }


/**
 * Metodo che estrae il codice fiscale del fornitore
 * dal primo record di tipo A
 */

	 public boolean estraiCfRecA(String nomeFileIn) {

		CF_recA = "";
//
// apertura del file di input
//

		BufferedReader f = null;
		try {
          f = new BufferedReader (new FileReader(nomeFileIn));
        }
		catch (FileNotFoundException ex1) {
			setError(ERR_FILE_OPEN,null);
			return false;
        }
		//
		// lettura del primo record
		//

		try {
		      String str = f.readLine();
			  f.close();

		      // On an A record the CF is at positions 22 to 37 (16 characters), trimmed. If the
		      // first line is not an A record, CF_recA stays empty and the later CF comparison
		      // fails. An A record too short to hold the CF is a read error.
		      if(str.substring(0,1).equals("A")) {
			      CF_recA = str.substring(22,38).trim();
			  }
        }
		catch (IOException | StringIndexOutOfBoundsException ex2) {
			setError(ERR_FILE_READ,null);
			return false;
		}
		//
		// chiusura file di input
		//
		try {
		      f.close();
        }
		catch (IOException ex3) {
			setError(ERR_FILE_CLOSE,null);
			return false;
		}

		return true;
    }


/**
 * Metodo che restituisce il messaggio d'errore da stampare
 */

	public String getError() {

		return msgerr;
    }


/**
 * Metodo che controlla se il file da autenticare contiene il hash code calcolato.
 * @return 1 se il file supera il controllo, 0 se l'hash code non corrisponde,
 * 2 in caso di errore, 3 se l'hash code calcolato e' vuoto
 */

   private int isFileControllato(String pathFileIn) {

	   // The results map in doControlli to: 0 gives ERR_NO_CHECKED, 2 gives ERR_NO_CODAUT, 3 gives
	   // ERR_COMPUTE_HASH.
	   int ritorno = 0;
	   String hashcode_calc = "";
	   String hashcode_recZ = "";
	   String hs = "";

	   // Controllo se il file contiene l'hash code

 	   try {
       	   HashCodeManager manaHash = new HashCodeManagerMF(pathFileIn);
		   try {
    	   	  hashcode_recZ = manaHash.readHash();
       	      hashcode_calc = manaHash.computeHash();
       	      hs = encryptHash(hashcode_calc);

			  // The stored value may be either the full computed hash or its 8-character MD5 form.
			  if (hashcode_calc.equals(hashcode_recZ) || hs.equals(hashcode_recZ)) {
				  ritorno = 1;
			  }
			  else {
				  ritorno = 0;
			  }
	      	  // An empty computed hash gives 3 even when it matches the stored value.
	      	  if (hashcode_calc.trim().equals("")) {
				  ritorno = 3;
	      	  }
		   }
  		   catch (Throwable th1) {
			  ritorno = 2;
              }
           finally {
                // Runs on match, mismatch and exception alike.
                manaHash.delFileTemp();
           }
	   } // end try
       catch (Throwable th2) {
		   ritorno = 2;
		   th2.printStackTrace();
	   }

       return ritorno;
   }

 /**
  * Metodo che controlla il risultato dell'operazione di calcolo del checksum del
  * file XML
  * @return true se il file supera il controllo, false altrimenti
  */
 private boolean isFileControllatoXML(String pathFileIn) {
 	 boolean esito = false;
 	 String zero8 = "00000000";
 	 String hashcode_calc = "";
 	 String hashcode_recZ = GestioneSpazioServizioTelematicoXML.HASHCODE;
 	 String hs = "";
     // Controllo se il file in formato XML contiene l'hash code
 	 try {
  	   hashXML = new HashCodeManagerXML(pathFileIn);
  	   hashXML.setEnabledWriting("AUTENTICA");
 	   String temp = hashXML.startUP();
 	   // If the SST length check fails, the stored value stays
 	   // GestioneSpazioServizioTelematicoXML.HASHCODE.
 	   if(hashXML.verificaLunghezzaSST(temp)) {
             hashcode_recZ = hashXML.readHash();
       }
 	   hashcode_calc = hashXML.computeHash();
 	   hs = encryptHash(hashcode_calc);
 	   hashXML.finalize();
 	   if (hashcode_calc.equals(hashcode_recZ) || hs.equals(hashcode_recZ)) {
 	 	  esito = true;
       }
 	   if (hashcode_calc.equals(zero8)) {
 	 	  esito = true;
 	   }
   	   System.out.println("rit         <" + esito + ">");
   	   hashXML = null;
 	} catch (Throwable th3) {
 	     th3.printStackTrace();
 	}
    return esito;
 }

/**
 * Metodo che estrae dal primo record di file il codice fornitura
 * ed uguaglia la lunghezza del record trovato
 * al numero di caratteri presenti fino alla fine record
 */
    private String leggiFile(String nomeFileIn) throws Throwable {

        String rit = "";
        lenRecord = 0;
        BufferedReader f = null;
        autenticaMF_F24 = false;

        try {
            f = new BufferedReader (new FileReader(nomeFileIn));
            String str = f.readLine();
            // readLine strips CR LF, so 2 is added back. lenRecord sizes the buffer in
            // controlloCaratteriFineRec and feeds the 1800 test.
            lenRecord = str.length() + 2; // +2 a causa del cr lf

            // This runs before the empty-line test, so a first line shorter than 22 characters
            // throws here. The catch sets ERR_FILE_READ and rethrows.
            String check_coord = str.substring(17, 22);
            if (!str.equals("")) {
                // The supply code is normally at positions 15 to 19. For the codes listed below it
                // is read from positions 17 to 21 instead.
                rit = str.substring(15, 20);
                if (check_coord.equals("73098") ||
                        check_coord.equals("UNI98") ||
                        check_coord.equals("75098") ||
                        check_coord.equals("76098") ||
                        check_coord.equals("77098") ||
                        check_coord.equals("76198") ||
                        check_coord.equals("SCE98") ||
                        check_coord.equals("IVA98")) {

                    rit = str.substring(17, 22);
                }
            }
            
            if (rit.startsWith("F24")) {
                // F24 files are allowed only when position 1673 holds "1". A shorter first record
                // throws and is reported as a read error.
                if (str.substring(1673, 1674).equals("1")) {
                    autenticaMF_F24 = true;
                }
            }
            f.close();
        }
        catch (Throwable th1) {
            f.close();
            th1.printStackTrace();
            setError(ERR_FILE_READ,null);
            throw th1;
        }
        return rit;
    }

 /**
  * Metodo che estrae dal primo record del file XML il codice fornitura
  */
	private String leggiPrimoRecordXML(String nomeFileIn) throws Throwable, XMLException {
		codiceFornitura = "";
    	int esito = 0;
    	String tipo = "";
        fileXMLGestito = false;

       try
		{
      	  hashXML = new HashCodeManagerXML(nomeFileIn);
		  hashXML.setEnabledWriting("AUTENTICA");
      	  esito = hashXML.leggiIntestazione();
          // -2 returns the "00000" sentinel that doControlli rejects. -1 returns "", so
          // doControlli falls back to leggiFile.
          if(esito == -2) {
			  setError(ERR_FILE_XML,null);
			  codiceFornitura = "00000";
              return codiceFornitura;
          }
          else
          if(esito == -1) {
			  codiceFornitura = "";
              return codiceFornitura;
          }
          GI_XML = new GestioneIntestazioneXML();
          GI_XML = hashXML.getIntestazione();
          codiceFornitura = GI_XML.getCodiceFornitura();
          CF_recA = GI_XML.getCodiceFiscaleFornitore();
		  // Only type "X" makes the file XML-managed. Any other type leaves fileXMLGestito false,
		  // and the text reading replaces this code.
		  tipo = (GLA.getTipoRecord (codiceFornitura) ).toString() ;
		  if (tipo.equals("X")) {
			  fileXMLGestito = true;
		  }
		}
		catch (XMLException x)
	    {
	   	     System.out.println("eccezione durante la lettura dell'intestazione");
	   	     x.printStackTrace();
	   	     codiceFornitura = "XXXXX00000";
	   	     System.out.println("codiceFornitura: " + codiceFornitura);
	   	     return codiceFornitura;
	    }
        catch (Throwable th1) {
          // Other failures are only printed, and whatever code was set so far is returned.
          System.err.println("errore " + th1);
      	}
   	   return codiceFornitura;
    }


 /**
  * Metodo che prende il CF dell'utente da confrontare
  * con quello del fornitore sul primo record arc. da autenticare
  */

	public void setCFCert(String CF) {
		CFCert = CF;

	}


/**
 * Metodo che gestisce tutti i messsaggi di errore
 *
 */
	private void setError(int cod, String pathFile) {

		// Each call replaces msgerr, so getError returns only the latest message. Every message
		// goes to both standard output and fileLog.
		msgerr = "";


		switch (cod) {

		case ERR_NO_CHECKED: {
			msgerr = "Il file selezionato non risulta controllato.\n";
            break;
		}

		case ERR_LEN_NOME: {
			msgerr = "Il nome del file puo' essere composto da numeri, lettere\n";
			msgerr += "non accentate ed i seguenti caratteri speciali:\n";
			msgerr += "\"_\" o \"-\". La lunghezza massima per questo documento\n";
			msgerr += "prevista e' di " + lenNomeFile + " caratteri compresa l'estensione.\n";
            break;
		}

		case ERR_CAR_CONTR:  {
			msgerr = "Assenza caratteri di controllo.\n";
			msgerr += "Il file  selezionato non risponde alle specifiche\n";
			msgerr += "tecniche definite dal Ministero delle Finanze.\n";
            break;
		}

		case ERR_FILE_OPEN: {
			msgerr = "Errore in fase di apertura del file.\n";
            break;
		}

		case ERR_FILE_READ: {
			msgerr = "Errore durante la lettura del file.\n";
            break;
		}

		case ERR_FILE_CLOSE: {
			msgerr = "Errore in fase di chiusura del file.\n";
            break;
		}

		case ERR_NO_REC_A: {
			msgerr = "Assenza record A.\n";
			msgerr += "Il file  selezionato non risponde alle specifiche\n";
			msgerr += "tecniche definite dal Ministero delle Finanze.\n";
            break;
		}

		case ERR_MUL_REC_A: {
			msgerr = "Presenza di piu' record A.\n";
			msgerr += "Il file  selezionato non risponde alle specifiche\n";
			msgerr += "tecniche definite dal Ministero delle Finanze.\n";
            break;
		}

		case ERR_NO_REC_B: {
			msgerr = "Assenza record B.\n";
			msgerr += "Il file  selezionato non risponde alle specifiche\n";
			msgerr += "tecniche definite dal Ministero delle Finanze.\n";
            break;
		}

		case ERR_NO_REC_Z: {
			msgerr = "Assenza record Z.\n";
			msgerr += "Il file  selezionato non risponde alle specifiche\n";
			msgerr += "tecniche definite dal Ministero delle Finanze.\n";
            break;
		}

		case ERR_MUL_REC_Z: {
			msgerr = "Presenza di piu' record Z.\n";
			msgerr += "Il file  selezionato non risponde alle specifiche\n";
			msgerr += "tecniche definite dal Ministero delle Finanze.\n";
            break;
		}

		case ERR_CF_FORN:  {
			msgerr = "Il codice fiscale del fornitore (" + CF_recA + ")\n";
			msgerr += "presente sul record di testa del file da autenticare\n";
			msgerr += "non risulta uguale a quello contenuto nell'attestazione\n";
			msgerr += "d'iscrizione dell'utente (" + CFCert + ").\n\n";
			msgerr += "Il file " + nomeFileAutenticato + " potrebbe essere scartato.\n";
			break;
		}

		case ERR_PRES_FILE: {
			msgerr = "Un file autenticato con lo stesso nome\n";
			msgerr += "e' presente nella cartella di invio\n";
			msgerr += pathFile + "\n";
			break;
		}

		case ERR_NOK: {			
			msgerr = "Il file selezionato contiene un codice fornitura\n";
			msgerr += "non riconosciuto (" + codiceFornitura.trim().toUpperCase() + ").\n"; 
			break;
		}

		case ERR_COORD_BANC: {
			msgerr = "Il file selezionato non e' gestito dall'applicazione\n";
			msgerr += "poiche' richiede l'inserimento delle coordinate bancarie.\n";
			break;
		}

		case ERR_NO_CODAUT: {
			msgerr = "Il tipo documento " + codiceFornitura.trim().toUpperCase() + " contenuto nel file selezionato\n";
			msgerr += "non risulta gestito dalla versione corrente di Entratel.\n";
			msgerr += "Per poterlo autenticare tramite questa applicazione occorre\n";
			msgerr += "aggiornare la versione di Entratel\n";
			break;
		}

		case ERR_COMPUTE_HASH: {
			msgerr = "Non e' possibile procedere al calcolo del codice di riscontro\n";
			break;
		}

		case ERR_NOK_DOC_F24: {
			msgerr = "La funzione non consente la gestione di file\n";
			msgerr += "contenenti documenti di tipo " +  codiceFornitura.trim().toUpperCase() + " se il saldo\n";
			msgerr += "del versamento risulta positivo.";
			break;
		}
		
		case ERR_LEN_FILE: {
 		    msgerr = "Il file non pu\u00F2 essere trasmesso perche' ha una dimensione\n";
 		    msgerr += "superiore a 30 MB ";
 		    break;
 		}
		
		case ERR_FILE_XML: {
			msgerr = "Errore nella lettura del file in formato XML";
			break;
		}
		
		case ERR_LEN_FILE_60MB: {
 		    msgerr = "Il file non pu\u00F2 essere trasmesso perche' ha una dimensione\n";
 		    msgerr += "superiore a 60 MB ";
 		    break;
 		}

		}   // end switch

		writeLog("----------------------------------------------------------------------------");
		writeLog(msgerr);
	}

			private void writeLog(String msgIN) {

				System.out.println(msgIN);
				fileLog.println(msgIN);
			}

}   // end classe ControlloreAutentica
