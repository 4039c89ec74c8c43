/*
 * Reads a configuration file of ARG-prefixed lines, checks its values and the folder of files to
 * send, then passes the files that pass per-file checks to an InvioMF sender and logs a summary.
 * main stores the function and password from the command line and calls avvia, which runs
 * initInvia, then doListaInviaFromDir, then doInvio. This order is required: initInvia opens
 * fileLog and creates CI, and both later steps use them. Any configuration or validation error
 * prints a message to the console and ends the process with System.exit(0). The counters of sent,
 * failed and rejected files are shared fields: they are filled during listing and sending and then
 * read by the summary.
 */
package talvalix.V9TJU003.inviomf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.Vector;

import talvalix.V9TJU000.utility.CkPartitaIva;
import talvalix.V9TJU000.utility.CurrentDirectory;
import talvalix.V9TJU000.utility.LogError;
import talvalix.V9TJU000.utility.U1CheckDigit;

/**
 * <p>Descrizione: Gestisce l'invio di file mediante l'applicativo Java "InvioMF"</p>
 * 
 * <p>Questa classe è deputata a leggere un file di configurazione contenente i parametri necessari
 * per avviare l'applicazione di spedizione dei file</p>
 */
public class StartInvioMF
{
	
	
 	private    static  final  int   IS_IN_LIST      =  1;
    
    /**
     * Platform path separator, used to join pathFileIn with each entry name and to build the
     * configuration file path.
     */
    private    static   String  FS  =   File.separator;
    /**
     * A new sender is built on each doInvio call, so no state carries over from an earlier run.
     */
    private    InvioMF          IMF              =  null;
    /**
     * Per-file checker. It is created at the end of initInvia with the opened log, and
     * doListaInviaFromDir needs it to be set.
     */
    private    ControlloreInvio   CI               =  null;
	 
	/**
	 * Opened with auto-flush by initInvia. writeLog, writeOnlyLog and the summary all need it to
	 * be open first.
	 */
	private    PrintWriter      fileLog          =  null;
     
	
	private    int              TotFileInviati       =  0;
	private    int              TotFileOK            =  0;
	private    int              TotFileNOK           =  0;
	   
	private  String  function       =  "";
    private  String  pathFileConfig  =  "";
     private  String  pathFileIn     =  "";
 	/**
 	 * Comes from the second command-line argument, not from the configuration file.
 	 */
 	private String  password        =  "";      
    private String  servicesKey     =  "";      
	/**
	 * Set to "2" whenever an ARG4 line is present, whatever follows it, so the check in initInvia
	 * passes once ARG4 exists.
	 */
	private String  conn      =  "";  
	private String  proxy      =  ""; 
	private String  porta      =  ""; 
    private  String  pathFileLog     =  "";  
    private  String cf_incaricante="";
    private  String sede_incaricante="";

	 
	/**
	 * Full paths (folder + separator + name) of the files accepted by CI, handed to InvioMF as the
	 * list to send.
	 */
	private  Vector       listaInvii;    
	/**
	 * Files rejected by CI while listing. They are added to the total but are never passed to the
	 * sender.
	 */
	private int  totNO_autenticati = 	0;
	
	private VersioneApplicazione VA = new VersioneApplicazione();
	
	private U1CheckDigit CD   	    =  null;  
	private CkPartitaIva CP         =  null;  	 
		
	 
		
	/**
	 * costruisce l'oggetto
	 */
	public StartInvioMF(){
 		 
		
	} // Costruttore
	
	
	/**
	 * avvia la procedura
	 */
	public void avvia() {
	
		try  {

	        
			// Only "INVIA" does any work; any other function value makes avvia return without
			// doing anything.
			if(function.equals("INVIA")){
				// initInvia already calls System.exit on every failure it detects, so a false
				// return here ends the run as well.
				if(!initInvia()) System.exit(0);
	         // A failure while listing, such as an unreadable folder, is logged and stops the
	         // process before anything is sent.
	         try{
	            	   	doListaInviaFromDir() ;    
					
			       }catch(Throwable e){
					   writeLog("Errore nel comporre la lista dei file da inviare");
			    	   e.printStackTrace();
			    	   System.exit(0);
			      }	
 
				doInvio();   
		
		
			} 
			

		}catch(Throwable e){
	       	// Catches errors thrown while sending; they are logged, but the process is not exited
	       	// here.
	       	writeLog("Errore nella fase elaborativa");
	    	e.printStackTrace();
		}
			
	} // avvia end 
		
 


	
	
	/**
	 * Copies every configuration value and the accepted file list into a new InvioMF, runs the
	 * send, and reads back how many files succeeded and how many failed.
	 */
	public void doInvio(){
		

         /* *************************************************************************
		  * su Windows imposta il fuso orario predefinito a Europe/Rome             *
		  **************************************************************************/   			
  		String os = System.getProperty("os.name");
		
		// On Windows the default time zone is set before sending, so the timestamps formatted
		// later use that zone.
		if(os.startsWith("Win")){
			TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
		}
    	   	
      	   	

     	    
           // Reset before the send so the totals reflect only this run.
           TotFileOK   =   0; 
           TotFileNOK  =   0;
           
           IMF = new InvioMF(fileLog);
    	   IMF.setKey(servicesKey);
    	   IMF.setPassword(password);
    	   IMF.setPath(pathFileIn);
    	   IMF.setTipoConnessione(conn);
    	   IMF.setProxy(proxy);
    	   IMF.setPorta(porta);
    	   IMF.setListaFile(listaInvii);
    	   IMF.setCfIncaricante(cf_incaricante);
    	   IMF.setSedeIncaricante(sede_incaricante);
    	   
    	   IMF.invio();
    	    
    	   // The OK and NOK counts are read only after invio() has returned.
    	   TotFileOK   =   IMF.getTotOK();
    	   TotFileNOK  =   IMF.getTotNOK();
    	
    	   // The total covers rejected files as well. Example: 5 OK + 1 NOK + 2 not authenticated
    	   // gives 8.
    	   TotFileInviati =  TotFileOK+TotFileNOK+totNO_autenticati;
       	   
    	   String datadaPassare = "";
          	   
          	java.util.Date d     = new java.util.Date();
          	 SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
          	 datadaPassare = formatter.format(d);
          	   
              
               writeLog("\nFINE OPERAZIONE DI INVIO - "+datadaPassare+"\n\n");
		        

		      // The summary is skipped when no regular file was found, for example when the folder
		      // holds only subdirectories.
		      if(TotFileInviati!=0)
			       showRiepilogoInvio(); 
    	   

	}   
	
	  /*****************************************************************
	   *  Prepara la lista dei file da inviare estraendo i nomi
	   *  dalla directory indicata con  <pathFileIn>
	   *****************************************************************/
	private void doListaInviaFromDir() {
	

    // initInvia has already checked that this path is a directory with at least one entry.
    File dir = new File(pathFileIn);
	  String  fileSel = new String();
 		String[]  files = dir.list();  
        // A new Vector is created on each call, so entries from an earlier listing never build up.
        listaInvii = new Vector();
        listaInvii.removeAllElements();
    

	  
	 int i = 0;

	  
	  writeLog("\n\nLISTA FILE DA INVIARE :  ");
	  for(i = 0 ; i < files.length; i++) {
			fileSel =  pathFileIn + FS  + files [i];
			// Every entry is logged, subdirectories included, before any filtering.
			writeLog("\n - "+ fileSel);
			File f = new File(fileSel);
			// Subdirectories are skipped without being counted anywhere.
			if(f.isFile()) {
			    // CI decides on each file: accepted paths go to the list, rejected ones only
			    // increase totNO_autenticati.
			    if (CI.doControlliSingoloFile(fileSel)) 
					listaInvii.addElement(fileSel);  
			
				else totNO_autenticati++ ;
			}
   }
			
	  // This count covers only the accepted files, not the rejected ones.
	  writeLog("\nTOTALE FILE DA INVIARE :  "+ listaInvii.size());		  

	}

	  /*****************************************************************
	   *  Inizializza il motore dell'applicazione
	   *****************************************************************/
	private boolean initInvia(){ 
		// Loads the configuration, then checks in turn the folder, the connection mode, the
		// services key, and the principal's tax code and office. After that it opens the log and
		// creates CI. The first failed check exits the process.
		int esito=0;
	  		
		System.out.println("\n");
		System.out.println(VA.getVersione());
		System.out.println("\n");

		// 0 means at least four parameters were read; -1 means the file is missing or empty; -2
		// means a read error; -9 means too few parameters.
		esito = leggiFileConfig();
	
		switch(esito) {                
	      
			case  -1:
			      System.out.println("\n"); 
				 System.out.println("Il file di configurazione non esiste o e' vuoto o non risulta leggibile");
				 System.out.println("PROCEDURA DI INVIO INTERROTTA");
			     System.exit(0);
			     return false;
			
			case -2:
			      System.out.println("\n"); 
				  System.out.println("Il file di configurazione non esiste o e' vuoto o non risulta leggibile");
				  System.out.println("PROCEDURA DI INVIO INTERROTTA");
			      System.exit(0);
			      return false;
			
			case -9:
			      System.out.println("\n"); 
				  System.out.println("Il file di configurazione non contiene tutti i parametri richiesti"); 
			      System.out.println("PROCEDURA DI INVIO INTERROTTA");
			      System.exit(0);
			      return false; 
			
 
      }
       
	      //verifica la presenza della directory
	       File dir = new File(pathFileIn);
	      
	       if(!dir.isDirectory()){
	    	   System.out.println("\n");
	    	   System.out.println("ARG1  - Cartella contenente i file da inviare inesistente : <"+pathFileIn+">");
			   System.out.println("PROCEDURA DI INVIO INTERROTTA");
		       System.exit(0);
		       return false;
	
   	       }else{
	   	   //controlla se c'è almeno un file nella cartella di invio
	   	   String file [] = dir.list();
	   	   // dir.list counts subdirectories too, so a folder holding only subfolders passes this
	   	   // check.
	   	   if(file.length==0){
	   	       System.out.println("\n");
		       System.out.println("ARG1  - Cartella contenente i file da inviare vuota : <"+pathFileIn+">");
			   System.out.println("PROCEDURA DI INVIO INTERROTTA");
    		   System.exit(0);
	    	   return false;
	  	   }
	         //controlla che non superi i 200 file nella cartella di invio
	   	   if(file.length>200){
	   	       System.out.println("\n");
		       System.out.println("ARG1  - Cartella contenente "+file.length+" file da inviare : <"+pathFileIn+">");
		       System.out.println("ARG1  - Non e' possibile inviare piu' di 200 file");
			   System.out.println("PROCEDURA DI INVIO INTERROTTA");
			   System.exit(0);
		       return false;
	  	   }  
	         
       } 
	      
	     // Only "1" or "2", after trimming, is accepted.
	     if(!(conn.trim().equals("1") || conn.trim().equals("2"))){
  	    	System.out.println("\n");
  	    	System.out.println("ARG2  - Indicare correttamente la modalita' di accesso al ");
  	    	System.out.println("ARG2  - Servizio Telematico Entratel : <"+conn+">"); 
  	    	System.out.println("ARG2  - 1 = accesso tramite rete privata Entratel"); 
  	    	System.out.println("ARG2  - 2 = accesso tramite internet "); 
  	    	System.out.println("PROCEDURA DI INVIO INTERROTTA");
  	    	System.exit(0);
  	    	return false;
  	     }  
	      
	      // controlla che sia stata indicata la chiave di accesso ai servizi 
	     
	    	if(servicesKey.trim().length()==0){
	    		System.out.println("\n");
	    	    System.out.println("ARG3  - Il nome utente della sezione 2 della busta (accesso ai servizi) : <" + servicesKey+"> non e' stato indicato");
			    System.out.println("PROCEDURA DI INVIO INTERROTTA");
			    System.exit(0);
			    return false;
	    	}
	      
	         // controlla che sia stata indicata correttamente la chiave di accesso ai servizi  
    	    if(!(servicesKey.trim().length()==8 || servicesKey.trim().length()==16)){
	    		System.out.println("\n");
	    	    System.out.println("ARG3  - Il nome utente per l'accesso ai servizi : <" + servicesKey+"> non e' stato indicato correttamente: deve avere " +
	    	    "lunghezza di 8 caratteri se corrisponde con la chiave della sez.2 della busta, oppure una lunghezza di 16 caratteri corrispondenti al proprio codice fiscale.");
			    System.out.println("PROCEDURA DI INVIO INTERROTTA");
			    System.exit(0);
			    return false;
	    	}   
    	    
    	    // Verifica il codice fiscale indicato per l'accesso ai servizi (codice fiscale persona fisica)
    	    if(servicesKey.trim().length()==16){
    		    CD = new U1CheckDigit(servicesKey.trim().toUpperCase());
    		    if(!CD.controllaCorrettezza()) {
    		    	System.out.println("\n");
    		    	System.out.println("ARG3  - Errore nella verifica del codice fiscale indicato per l'accesso ai servizi: <"+servicesKey+">.");
    		    	System.out.println("PROCEDURA DI INVIO INTERROTTA");
    		        System.exit(0);
    		        return false;
    		        }
    	    }
    	    
         // Verifica se è stata indicata la sede del soggetto incaricante senza codice fiscale.
    	    if(cf_incaricante.trim().length()==0 && sede_incaricante.trim().length()>0){
    	    	System.out.println("\n");
		    	System.out.println("ARG7  - Indicare il codice fiscale del soggetto incaricante per il quale si e' indicata la sede: <"+sede_incaricante+">.");
		    	System.out.println("PROCEDURA DI INVIO INTERROTTA");
		    	System.exit(0);
		        return false;
    	    }
    	    
    	     // Verifica se è stato indicato il codice fiscale del soggetto incaricante senza sede.
    	    if(cf_incaricante.trim().length()>0 && sede_incaricante.trim().length()==0){
    	    	System.out.println("\n");
		    	System.out.println("ARG8  - Indicare la sede relativa al soggetto incaricante: <"+cf_incaricante+">.");
		    	System.out.println("PROCEDURA DI INVIO INTERROTTA");
		    	System.exit(0);
		        return false;
    	    }
 
        // Verifica il codice fiscale del soggetto incaricante per l'utenza (persona fisica o persona giuridica)
    	    if(cf_incaricante.trim().length()!=0){
    	    	  // An 11-character value is checked with CkPartitaIva and a 16-character one with
    	    	  // U1CheckDigit; every other length is rejected first.
    	    	  if(!(cf_incaricante.trim().length()==11 || cf_incaricante.trim().length()==16)){
  	    		    System.out.println("\n");
  	    	        System.out.println("ARG7  -  Errore nella verifica del codice fiscale del soggetto incaricante: <" + cf_incaricante+">: deve avere una lunghezza di 11 caratteri (se numerico) oppure di 16 caratteri (se non numerico).");
  			        System.out.println("PROCEDURA DI INVIO INTERROTTA");
  			        System.exit(0);
  			        return false;
  	    	     }
    	    	  
    	    	if(cf_incaricante.trim().length()==11){
    	    		CkPartitaIva CP = new CkPartitaIva();
    	    		if(!CP.controlPartIva(cf_incaricante.trim())) {
        		    	System.out.println("\n");
        		    	System.out.println("ARG7  - Errore nella verifica del codice fiscale del soggetto incaricante :<"+cf_incaricante+">.");
        		    	System.out.println("PROCEDURA DI INVIO INTERROTTA");
        		        System.exit(0);
        		        return false;
        		        } 
    	    	}
    	    	
    	    	if(cf_incaricante.trim().length()==16){
        		    CD = new U1CheckDigit(cf_incaricante.trim().toUpperCase());
        		    if(!CD.controllaCorrettezza()) {
        		    	System.out.println("\n");
        		    	System.out.println("ARG7  - Errore nella verifica del codice fiscale del soggetto incaricante :<"+cf_incaricante+">.");
        		    	System.out.println("PROCEDURA DI INVIO INTERROTTA");
        		        System.exit(0);
        		        return false;
        		        } 
        	    }  
    	   }
    	    	
         // Verifica il progressivo sede del soggetto incaricante per l'utenza (persona fisica o persona giuridica)
    	 if(sede_incaricante.trim().length()!=0){
    		 // The office must be exactly 3 characters and must parse as a long. For example,
    		 // "001" passes and "1A2" fails.
    		 if(sede_incaricante.trim().length()!=3) {
	    		    System.out.println("\n");
	    	        System.out.println("ARG8  - Il progressivo sede del soggetto incaricante deve essere numerico ed avere una lunghezza di 3 caratteri:<" + sede_incaricante+">.");
			        System.out.println("PROCEDURA DI INVIO INTERROTTA");
			     
			        System.exit(0);
			        return false;
	    	     }
	    		
    		 if(!isNumeric(sede_incaricante.trim())){
		    	System.out.println("\n");
		    	System.out.println("ARG8  - Il progressivo sede del soggetto incaricante deve essere numerico ed avere una lunghezza di 3 caratteri:<"+sede_incaricante+">.");
		    	System.out.println("PROCEDURA DI INVIO INTERROTTA");
		    	System.exit(0);
		        return false;
		    }
    		  
    	 }   	   

	      // apre il file di log
	    try{	                   
	         // FileOutputStream without append, so each run overwrites the previous log.
	         // Auto-flush writes each println at once.
	         fileLog = new PrintWriter(new FileOutputStream(pathFileLog), true);
            }catch (Throwable e){
               System.out.println("\n");  
	           System.out.println("ARG4  - Impossibile aprire il file di Log : <" + pathFileLog+">");
			   System.out.println("PROCEDURA DI INVIO INTERROTTA");
		       System.exit(0);
		       return false;	
            }	
            
           
           // The version goes only to the log because it was already printed to the console at the
           // start of this method.
           writeOnlyLog("\n"+VA.getVersione()+"\n\n");
	  
            // CI writes to the same log as this class.
            CI = new ControlloreInvio(fileLog);   
	   
	        return true;
}
                        

         /**
          * Returns true only when the trimmed text parses as a long; text outside the long range,
          * or with non-digits, gives false.
          */
         private boolean isNumeric(String stringa){
        	 boolean rit = false;
       		    try {
       		      Long.parseLong(stringa.trim());
       		      rit = true;
       		    } catch (NumberFormatException e) {
       		      rit = false;
       		    }
       		    return rit;
          }
	 
	  /*****************************************************************
	   *  Legge i parametri di configurazione necessari al funzionamento
	   *  della procedura. I parametri vengono letti dal file invioMF.txt
	   *  posizionato sotto la directory prog dell'applicazione
	   *****************************************************************/
	  private int leggiFileConfig(){
  
		  // Stays -9 and is returned when the lines read count three or fewer parameters.
		  int esito    = -9;

		  String RigaCheLegge   = ""; 

		    
		 // The file is looked for as prog/invioMF.txt under CurrentDirectory.getRoot().
		 pathFileConfig = CurrentDirectory.getRoot() + "prog"+FS+"invioMF.txt";
		  
		  File f = new File(pathFileConfig);
		  if(!f.exists() || f.length()==0) return -1;
		  
		  try {

		  	
	         BufferedReader In = null ;
	         In = new BufferedReader( new FileReader(pathFileConfig)) ;
	                    
	         RigaCheLegge   =   In.readLine();  
	         int ctrParam = 0;
	         if( RigaCheLegge == null)   return -1;
	  	         			 
		     while(( RigaCheLegge != null ) )  {

		       // Lines starting with "#" are comments. Each other line is matched by prefix
		       // against ARG1 to ARG8.
		       if((!RigaCheLegge.startsWith("#"))) {
			
			        // legge la cartella dei file da inviare
			        if((RigaCheLegge.startsWith("ARG1"))){
		  	           // The value is the text after the first space, trimmed. For example, "ARG1
		  	           // /data/out" gives "/data/out". Without a space, indexOf returns -1, so the
		  	           // whole line is kept.
		  	           pathFileIn  =   RigaCheLegge.substring(RigaCheLegge.indexOf(" ")+1).trim();   	    	        	  
 				       System.out.println("ARG1: <" +pathFileIn+">");
 				        ctrParam++;
				    } 
			        
			        // legge la chiave di accesso ai servizi
			        if((RigaCheLegge.startsWith("ARG2"))){
				        servicesKey   = RigaCheLegge.substring(RigaCheLegge.indexOf(" ")+1).trim();
				        ctrParam++;
				        System.out.println("ARG2: <" +servicesKey+">");
				    } 
			    
			        // legge il file di log
			        if((RigaCheLegge.startsWith("ARG3"))){
				         pathFileLog   =  RigaCheLegge.substring(RigaCheLegge.indexOf(" ")+1).trim();
			   	         ctrParam++;
				         System.out.println("ARG3: <" +pathFileLog+">");
				     } 
				   
				    // imposta sempre la modalità di connessione internet
			        	if((RigaCheLegge.startsWith("ARG4"))){
			        	// Only the presence of ARG4 matters: its value is not read, and conn
			        	// becomes "2".
			        	conn = "2";
			        	ctrParam++;
			        	System.out.println("ARG4: <" +conn+">");
			        } 
				    
			        // legge il proxy per la modalità di connessione internet
			        if((RigaCheLegge.startsWith("ARG5"))){
				        proxy = "";
				        // A length over 5 means some text follows "ARG5 ". Only then is the value
				        // taken and counted; otherwise proxy stays empty and is not counted.
				        if(RigaCheLegge.length()>5){
				           proxy = RigaCheLegge.substring(RigaCheLegge.indexOf(" ")+1).trim();
				           ctrParam++;
				        }
				        System.out.println("ARG5: <" +proxy+">");
				        }
			        
			         // legge la porta per la modalità di connessione internet
				    if((RigaCheLegge.startsWith("ARG6"))){
				        porta = "";
				        if(RigaCheLegge.length()>5){
				           porta = RigaCheLegge.substring(RigaCheLegge.indexOf(" ")+1).trim();
				           ctrParam++;
				        }
				        System.out.println("ARG6: <" +porta+">");
				    } 
				    
				       
				    if((RigaCheLegge.startsWith("ARG7"))){
				        cf_incaricante = "";
				        if(RigaCheLegge.length()>5){
				           cf_incaricante = RigaCheLegge.substring(RigaCheLegge.indexOf(" ")+1).trim();
				           ctrParam++;
				        }
				        System.out.println("ARG7: <" +cf_incaricante+">");
				    } 
				 
				    
				       if((RigaCheLegge.startsWith("ARG8"))){
				        sede_incaricante = "";
				        if(RigaCheLegge.length()>5){
				        	sede_incaricante = RigaCheLegge.substring(RigaCheLegge.indexOf(" ")+1).trim();
				           ctrParam++;
				        }
				        System.out.println("ARG8: <" +sede_incaricante+">");
				    } 
 
		    }                
		    // Reads the next line; null ends the loop.
		    RigaCheLegge = In.readLine();

		  	
		   }  

		   In.close();

		   System.err.println("N. parametri impostati: " + ctrParam);
		   // Any four counted lines are enough, and duplicate lines count twice. For example,
		   // ARG1, ARG2, ARG3 and a valued ARG5 give 4 and return 0 even without ARG4; initInvia
		   // then rejects the empty conn.
		   if(ctrParam>3) return 0;
			           
		  }catch( Throwable e ){
			  	// Any exception while reading gives -2, which initInvia treats like a missing
			  	// file.
			  	e.printStackTrace();
		        return -2;
		   }
		   
           System.err.println("Il file di configurazione (invioMF.txt) non contiene tutti i parametri. Errore = " + esito);
 	
		   return esito;
	 }  
	  
	  	  
	
 /**
	 * main()
	 * @param args funzione (INVIA) e password per l'accesso ai servizi
	 */              
 public static void main (String[] args)
    {
 
  		 try
         {
     		// The error log from an earlier run is deleted before LogError is initialised on the
     		// same file name.
     		File f = new File("logerror.txt");
			if(f.exists())f.delete();
			LogError.getInstance("logerror.txt");
		 
 
		        StartInvioMF gestoreMF = new StartInvioMF();
				       
		        System.out.println("\n\nStartInvioMF <INVIA> <password per accesso ai servizi>");
		         
				 // Both the function and the password are required; with fewer arguments the
				 // process exits before anything is read.
				 if(args.length < 2){
				   	 System.out.println("Comando incompleto: parametri assenti");
					 System.exit(0);
				 }
						 
			   	// In upper case, since avvia compares function with "INVIA" exactly.
			   	gestoreMF.function  = args[0].toUpperCase();
			   	// After upper-casing, "invia" is also accepted; any other function ends the
			   	// process.
			   	if(!gestoreMF.function.toUpperCase().equals("INVIA")) {
			  	 	    		   System.out.println("Funzione non supportata");
			    		   		   System.exit(0);
			   	}
			   	
			   	if(gestoreMF.function.toUpperCase().equals("INVIA") ){
				 	   gestoreMF.password = args[1];
			   	}

			         // The password has been set on the instance before avvia reads it through
			         // doInvio.
			         gestoreMF.avvia();
         
	       }catch(Throwable exception){
	    	   System.err.println("Exception occurred in main()");
	    	   exception.printStackTrace(System.out);
	       }
    }
 
    
 
	/**
	 * Builds the summary of total, not-authenticated, not-sent and sent counts and writes it only
	 * to the log. Each number is right-aligned in a 20-character field: s.substring(0, 20 -
	 * length) pads it. For example, total 8 gets 19 spaces before "8".
	 */
	private void showRiepilogoInvio(){

	
	    String testo = new String();
	    String totapp =  "" ;
	    totapp =  ""+TotFileInviati;
	    int x = 20; 
	    String s = "                                                                            ";
	    testo = testo + "\n         ELENCO DEI FILE ELABORATI\n\n";
	    testo = testo + "   Totale file elaborati       : " + s.substring(0,(x-totapp.length()))+ totapp +"\n";  
	    testo = testo + "      di cui \n";   
	    totapp =  ""+totNO_autenticati;
	    testo = testo + "   Totale file non autenticati : " + s.substring(0,(x-totapp.length()))+ totapp +"\n";
	    totapp =  ""+TotFileNOK;
	    testo = testo + "   Totale file non inviati     : " + s.substring(0,(x-totapp.length())) + totapp +"\n";
	    
	    totapp =  ""+TotFileOK;
	    testo = testo + "   Totale file inviati         : " + s.substring(0,(x-totapp.length()))+ totapp +"\n";
	
	    fileLog.println(testo);
	

    }
    
   	/**
   	 * Echoes to the console and to the log, so it fails unless initInvia has already opened
   	 * fileLog.
   	 */
   	private void writeLog( String msg ){
	   
 	  System.out.println(msg);
	  fileLog.println(msg);
   }


	/**
	 * Writes to the log alone, for text that was already shown on the console.
	 */
	private  void  writeOnlyLog( String msg ){
 	  fileLog.println(msg);
   }


	 

}
