package talvalix.V9TJU003.inviomf;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import talvalix.V9TJU000.utility.GestoreWeb;
import talvalix.V9TJU000.utility.GestoreWebException;

/**
 * Gestisce l'invio dei file.
 * <p>La procedura di invio viene effettuata mediante la classe
 * <code>GestoreWeb</code>.</p>
 */
public class InvioMF
{
	/**
	 * These are the error codes handled by showError.
	 */
	private static final int KEY_NOT_PRESENT = 1;
	private static final int DISK_NOT_PRESENT = 2;
	private static final int KEY_PASSW_NOT_CORRECT = 3;
	private static final int KEY_NOT_VALID = 4;
	private static String FS = File.separator;
	private String passwordKey = new String("");
	private PrintWriter fileLog;
	private String pathKey = new String("");
	private String connessione = new String("");
	private String porta = new String("");
	private String proxy = new String("");
	private String path = new String("");
	private String cf_incaricante = new String("");
	private String sede_incaricante = new String("");
	private Vector listaFileDaInviare = new Vector();
	private GestoreWeb GW = null;
	
	private int totOK = 0;
	private int totNOK = 0;
	private int totLista = 0;
	
	private static String URL = "https://telematici.agenziaentrate.gov.it/InvioClient/invio";
	
	private static String URLhttps = "https://telematici.agenziaentrate.gov.it/InvioClient/invio";
	
	private static String URLtest = "https://203.0.113.10/InvioClient/invio";
	
	/**
	 * Costruttore.
	 *
	 * @param log Il writer del file di log
	 */
	public InvioMF(PrintWriter log)
	{
		fileLog = log;
	}
	
	private void attendere(int ritardo) 
	{
	  try      
	  {
	    // An interrupt is swallowed, so the pause may end early and the thread's interrupt flag is
	    // cleared.
	    Thread.sleep(ritardo);
	  }
	  catch(InterruptedException e){}
	}
	
	public boolean checkEnvironment()
	{
		return controllaKey();
	}
	
	private boolean controllaKey()
	{
		boolean errore = false;	// non e' possibile controllare
		
		if( errore )
			return false;
		else 
			return true;
	}
	
	private boolean del(String fname) 
	{ 
	  File dummy = new File(fname); 
	  if(dummy.exists()){
		  // The return value reports whether the delete succeeded. A missing file counts as
		  // success.
		  return dummy.delete();
	  }	  
	  else
		return true; 
	}
	
	public String getCfIncaricante()
	{
		return cf_incaricante;
	}
	
	public String getKey()
	{
		return pathKey;
	}
	
	public Vector getListaFile()
	{
		return listaFileDaInviare;
	}
	
	public String getPassword()
	{
		return passwordKey;
	}
	
	public String getPath()
	{
		return path;
	}
	
	public String getPorta()
	{
		return porta;
	}
	
	public String getProxy()
	{
		return proxy;
	}
	
	public String getSedeIncaricante()
	{
		return sede_incaricante;
	}
	
	public String getTipoConnessione()
	{
		return connessione;
	}
	
	public int getTotNOK () {
		return totNOK;
	}
	
	public int getTotOK () {
		return totOK;
	}

	/**
	 * Gestisce l'invio dei file mediante la classe <code>GestoreWeb</code>.
	 * 
	 * @return "OK" oppure il messaggio di errore dell'invio.
	*/
	
	public String invio()
	{
		// This changes the JVM-wide default time zone on Windows only, and does so before the
		// start timestamp is formatted.
		String os=System.getProperty("os.name");
		if (os.startsWith("Win"))
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
		// Every file starts counted as failed, and each "00" reply moves one from totNOK to totOK.
		// For example, 3 files with one rejected end with totOK 2 and totNOK 1. totLista is fixed
		// when setListaFile(Vector) is called, so later changes to the list are not reflected.
		totNOK = totLista;
		String ret = "NOK - Errore in fase di invio del file";
		
		int k=0;
		String nome1 = "";
		String riga_err="";
		String stringa1 = "";
		String stringa2 = "";
		
		stringa1 = getKey();
		stringa2 = getPassword();
		
		if (listaFileDaInviare.size()>1)	
		{
		}
		
		String datadaPassare = "";
		Date d = new Date();
		
		SimpleDateFormat formatter = new SimpleDateFormat ("dd/MM/yyyy HH:mm:ss");
		datadaPassare = formatter.format( d );
	
		writeLog("\n\nINIZIO OPERAZIONE DI INVIO - "+datadaPassare+"\n\n");

		try {
			
			GW = new GestoreWeb(stringa1, stringa2);
		
			// A delegate is set only when both values are non-blank. Otherwise both are cleared,
			// so a half-filled pair is never sent.
			if(!getCfIncaricante().trim().equals("") && 
				!getSedeIncaricante().trim().equals("")){
						GW.setUserDelegante(getCfIncaricante().trim());
						GW.setSedeDelegante(getSedeIncaricante().trim());
			} else {
				GW.setUserDelegante("");
				GW.setSedeDelegante("");
			}
			
			// in presenza del file filetest00 si invia all'URL di test
			File fileTest = new File("filetest00");
			String UrlInvio = URL;
			
			// The filetest00 file is looked up in the working directory and takes priority over
			// connection type "2".
			if(fileTest.exists()) {
				GW.setHTTPS();
				UrlInvio = URLtest;
			}
			else if(connessione.equals("2")) {
			
				GW.setHTTPS();
				UrlInvio = URLhttps;
			}
			
			// A proxy is used only when both host and port are non-blank.
			if(!getProxy().trim().equals("") && 
				!getPorta().trim().equals(""))
					GW.setProxy(getProxy().trim(), getPorta().trim());

			nome1= "";
			
			
			for(k=0; k < listaFileDaInviare.size(); k++){
				
				nome1 = (String) listaFileDaInviare.elementAt(k);
				writeLog("Invio del file "+nome1+".");
								
				GW.invia(UrlInvio,nome1);	
				
        // A rejected file is logged and the loop goes on to the next one.
        if(! GW.getPageCode().equals("00")) {
          riga_err = "Invio del file interrotto.\n" + GW.getInvioResponse()+ ".\n                  ----------\n";
		  writeLog(riga_err);
        }
        else {
			totNOK--;
			totOK++; 
			writeLog("Invio del file effettuato correttamente.\n" + GW.getInvioResponse()+ ".\n                  ----------\n");
        }
        
      
      // The pause runs between files only, so 3 files give 2 pauses of 7 seconds each, 14 seconds
      // in total.
      if(k < listaFileDaInviare.size()-1){  
				System.out.println("Attendere...");

				attendere(7000);
      }
				
		}
			GW = null;
      // "OK" only means no exception was thrown. Files rejected by a page code other than "00" are
      // counted in totNOK, not in the return value.
      ret = "OK";
      return ret;
		}
		catch(GestoreWebException e)
		{
		
        System.out.println("GestoreWebException: " +  e.getErrornum());
        switch (e.getErrornum()) {
		  	case GestoreWeb.WEB_USERNOTVALID :
		  		System.out.println("GestoreWebException - WEB_USERNOTVALID");
		  		e.printStackTrace();
		  		riga_err = "Invio del file interrotto\nERRORE: " + e.getErrornum() + "\n"+e.getMessaggio();
				  writeLog(riga_err);
          break;
		  	default :
		  		System.out.println("GestoreWebException - Altro");
          e.printStackTrace();
		  		riga_err = "Invio del file interrotto\nERRORE: " + e.getErrornum() + "\n"+e.getMessaggio();
		  		riga_err +="\nVerificare che la connessione sia attiva.";
		 			writeLog(riga_err);
        }
		
		GW = null;
		
	   // Files sent before the exception stay in totOK, and ret is still the error text.
	   return ret;//KO Inviomf
	   
		}// fine catch
		catch(Exception e)
		{
        	System.out.println("Eccezioni generiche");
        	e.printStackTrace();
		// nome1 is the file being sent, or empty if the failure happened before the loop.
		riga_err = "\nIl file \""+nome1+"\" non e' stato inviato\nin quanto si e' verificato un errore in fase di invio.\n (Errore: 900.\n\n";
		writeLog(riga_err);
      	GW = null;
	   return ret;//KO Inviomf
   }

	}

	public void setCfIncaricante()
	{	
	}

	public void setCfIncaricante(String c)
	{
		cf_incaricante = c;
	}

	/**
	 * Setta il percorso per la chiave di crittografia.
	 * 
	 * @param newPathKey Il percorso della chiave di crittografia.
	 */
	public void setKey(String newPathKey)
	{
		pathKey = newPathKey;
	}

	public void setListaFile(String passw)
	{
		passwordKey = passw;
	}

	/**
	 * totLista takes its value from this list's size, so call this before invio().
	 */
	public void setListaFile(Vector vlista)
	{
		listaFileDaInviare = vlista;
		totLista = vlista.size();
	}

	/**
	 * Setta la password per la chiave.
	 * 
	 * @param passw
	 */
	public void setPassword(String passw)
	{
		passwordKey = passw;
	}

	public void setPath(String p)
	{
		path = p;
	}

	public void setPorta(String p)
	{
		porta = p;
	}

	public void setProxy(String px)
	{
		proxy = px;
	}

	public void setSedeIncaricante()
	{
	}

	public void setSedeIncaricante(String s)
	{
		sede_incaricante = s;
	}

	public void setTipoConnessione(String c)
	{
		connessione = c;
	}
	
	/**
	 * Visualizza messaggi di errore in base a codici
	 * precedentemente impostati.
	 * <p>I codici sono cosi' impostati:</p>
	 * <dl>
	 * <dd>1 - Il floppy inserito non contiene la chiave privata dell'utente.</dd>
	 * <dd>2 - Il floppy non e' inserito nel drive o non contiene  la chiave privata  dell'utente.</dd>
	 * <dd>3 - Attenzione : la password indicata non e' corretta.</dd>
	 * <dd>4 - Attenzione : la chiave privata non risulta integra.
	 *            Errore: n. + codice.</dd>
	 * </dl>
	 * 
	 * @param codice Il codice dell'errore (vedi sopra).
	 */
	private void showError(int codice, String param1)
	{
		String msgerr = "";

		switch (codice)
		{
			case KEY_NOT_PRESENT :
				msgerr = "Il floppy inserito non contiene\n";
				msgerr += "la chiave privata dell'utente.\n";
				break;
			case DISK_NOT_PRESENT :
				msgerr = "Il floppy non e' inserito nel drive o non\n";
				msgerr += "contiene  la chiave privata  dell'utente.\n";
				break;
			case KEY_PASSW_NOT_CORRECT :
				msgerr = "Attenzione : la password indicata\n";
				msgerr += "non e' corretta.\n";
				break;

			case KEY_NOT_VALID :
				msgerr = "Attenzione : la chiave privata\n";
				msgerr += "non risulta integra.\n";
				msgerr += "Errore: n. " + param1+"\n";
				break;

			default :

		}
		// An unknown code leaves msgerr empty, so an empty line is written.
		fileLog.println(msgerr);
		System.out.println(msgerr);
	}
	
	/**
	 * Scrive una stringa sia su un file di log
	 * che su system.out
	 * 
	 * @param msg Il messaggio da scrvere su log, e in console
	 */
	private void writeLog(String msg)
	{
		System.out.println(msg);
		fileLog.println(msg);
	}
}
