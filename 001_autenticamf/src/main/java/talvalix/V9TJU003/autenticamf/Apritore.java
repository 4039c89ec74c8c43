/*
 * Verifies a signed receipt file and files what the verification produces. apri reads the
 * 10-character header from the first line and copies the file without its first 10 bytes into a
 * temp file in the prog folder. It passes that copy to GestoreFirma.makeVerify, along with the
 * UTENTE.KS keystore under pathKey and the password from setPassword. It renames the output into
 * pathFileOut under a name chosen by the header, then moves the input into
 * documenti/ricevute/compresse as .rcc. Every outcome comes back as a message string.
 * checkEnvironment checks the key folder in advance and reports problems through showError.
 */
package talvalix.V9TJU003.autenticamf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;

import talvalix.V9TJS000.sicurezza.GestoreFirma;
import talvalix.V9TJS000.sicurezza.GestoreFirmaException;
import talvalix.V9TJS000.sicurezza.GestoreKeyStoreException;
import talvalix.V9TJS000.sicurezza.GestoreKeystore;
import talvalix.V9TJU000.utility.CurrentDirectory;
import talvalix.V9TJU000.utility.ExecutorExt;

public class Apritore 
{

  /**
   * Destination of showError messages; set by both constructors and printed to directly, so it
   * must not be null.
   */
  private PrintWriter fileLog;
  /**
   * Folder under CurrentDirectory.getRoot() ending in the separator; the temp files tempric,
   * temprel and tmp.p7m all live here.
   */
  private String pathMacro;
  private String pathKey;
  /**
   * Codes selecting the text showError prints.
   */
  private static final int KEY_NOT_PRESENT = 1;
  private static final int DISK_NOT_PRESENT = 2;
  private static final int KEY_PASSW_NOT_CORRECT = 3;
  private static final int KEY_NOT_VALID = 4;
  private static String separator = File.separator;
  private ExecutorExt executor = null;
  private String passwordKey = "";
  /**
   * Folder that receives the renamed outputs; only the two-argument constructor sets it.
   */
  private String pathFileOut;
  private GestoreFirma GF = null;
  private GestoreKeystore GK = null;
 
  public Apritore(PrintWriter log)
  {
    pathMacro = "";
    pathMacro = CurrentDirectory.getRoot() + "prog" + separator;
    passwordKey="";
    fileLog = log;
   
  }
  
    
  
  public Apritore(PrintWriter log,String fileOut)
  {
    pathMacro = "";
    pathMacro = CurrentDirectory.getRoot() + "prog" + separator;
    passwordKey="";
    fileLog = log;
    pathFileOut=fileOut;
       
  }

  /**
   * First 10 characters of the input's first line; cleared at the start of each apri, filled by
   * leggiTestata, and used to pick the output names.
   */
  private String testata_10="";
  
  public String apri(String fileIn,String fileOut)
  {
    String nomeFileTemp     = pathMacro + "tempric";
    String nomeFileOutTemp  = pathMacro + "temprel";
   
    String nomeFileOutTemp_P7m  = pathMacro + "tmp.p7m";
   
    // Removes any temprel left by an earlier call before makeVerify writes a new one.
    File fAtt_RelTemp    = new File(nomeFileOutTemp);
    fAtt_RelTemp.delete(); 
    
    System.out.println("\n\n------------\n\n INIZIO ELABORAZIONE DEL FILE:  " + fileIn);
    
int index=0;
// For example, "/a/b/R001.txt" with separator "/" gives Indice 4 and nomeFileRidotto "R001.txt".
int Indice = fileIn.lastIndexOf(separator);
String nomeFileRidotto=fileIn.substring(Indice+1);

    // With no dot, index becomes the length, so the whole name is kept.
    if((index=fileIn.lastIndexOf(".")) == -1)
    {
      index=fileIn.length();
    }
    String nomefileOut= "";
    nomefileOut=pathFileOut + separator + fileIn.substring(Indice+1,index) + "rel";
  testata_10 = "";
    try
    {
      leggiTestata(fileIn);  
      eliminaHeader(fileIn, nomeFileTemp);
    } catch(IOException e)
    {
      del(nomeFileTemp);
      return "Errore - Header non valida";
    }   
    String FileNomeCompletoNew="";
    String FileNomeCompletoNew_P7m="";
    try
    {
  
      String pathTemp= CurrentDirectory.getRoot() +"prog";
      System.out.println(pathTemp);
      String destination=pathKey+separator+"UTENTE.KS";
      GF=new GestoreFirma(pathTemp);
      System.out.println("testata_10 : " + testata_10);
      System.out.println("destination : " + destination);
      
      System.out.println("nomeFileTemp : " + nomeFileTemp);
      System.out.println("nomeFileOutTemp : " + nomeFileOutTemp);
      System.out.println("pathTemp : " + pathTemp);
     
      // Any exception raised here skips the renames and goes to one of the catch blocks below,
      // each of which deletes the temp copy.
      GF.makeVerify(destination,getPassword(),nomeFileTemp,nomeFileOutTemp);
      
      // For example, "R001.txt" gives nomeSuffisso "R001", and "R001" without a dot stays as it
      // is.
      if ((index=nomeFileRidotto.lastIndexOf(".")) == -1)
      {
        index=nomeFileRidotto.length();
      }
      String nomeSuffisso = nomeFileRidotto.substring(0,index);
      
      // leggiTestata and eliminaHeader have already rejected a file without its 10-character
      // header, so testata_10 holds it here.
      if(testata_10.substring(0,5).equals("CQT00"))
      {
        FileNomeCompletoNew=pathFileOut + separator + nomeSuffisso + ".rel.p7m";
      }
      else 
      {
        FileNomeCompletoNew=pathFileOut + separator + nomeSuffisso + ".rel";
        FileNomeCompletoNew_P7m=pathFileOut + separator + nomeSuffisso + ".rel.p7m";
      }
      
      System.out.println("testata_10 : " + testata_10);
      System.out.println("FileNomeCompletoNew : " + FileNomeCompletoNew);
      System.out.println("FileNomeCompletoNew_P7m : " + FileNomeCompletoNew_P7m);
      
      // Archive path for the input, for example root/documenti/ricevute/compresse/R001.rcc.
      String  SpostamentoFile=CurrentDirectory.getRoot() + "documenti" + separator + "ricevute" + separator + "compresse" + separator + nomeSuffisso + ".rcc";
     
    
      File fileRel        = new File(nomeFileOutTemp);
      File fileRel_P7m    = new File(nomeFileOutTemp_P7m);
      
      File fileRelNew     = new File(FileNomeCompletoNew);
      File fileRelNew_P7m = new File(FileNomeCompletoNew_P7m);
      
      
      // Existing targets are deleted first because File.renameTo can fail when the target exists.
      // A rename that fails ends in the ELAB-RIC-01 message; a CQT00 receipt has no .p7m to rename.
      if(fileRelNew.exists())
      {
        fileRelNew.delete();
      }
      if(fileRelNew_P7m.exists())
      {
        fileRelNew_P7m.delete();
      }
      
      System.out.println("Copia file in altre cartelle");
      if (!fileRel.renameTo(fileRelNew)) throw new IOException("File non rinominato: " + FileNomeCompletoNew);
      
      if (!fileRel_P7m.renameTo(fileRelNew_P7m) && !FileNomeCompletoNew_P7m.equals("")) throw new IOException("File non rinominato: " + FileNomeCompletoNew_P7m);
	 
      File in = new File(fileIn);
      File out = new File(SpostamentoFile);
      // Relative path resolved against the working directory, used as a stop between two renames.
      File app = new File("ricevute");
      
      // The temp copy is deleted only once both renames have succeeded; on failure the catch
      // blocks delete it.
      del(nomeFileTemp);

	// If the input already has the archive path apart from case, it is moved out through app and
	// back in. Otherwise any existing archive file is deleted first so renameTo can take its
	// place.
	if (fileIn.toUpperCase().equals(SpostamentoFile.toUpperCase()))
	{
		System.out.println("dentro if");
		if (!in.renameTo(app) || !app.renameTo(out)) throw new IOException("File non spostato: " + SpostamentoFile);
	}
	else
	{
		if (out.exists()) {
			out.delete();
		}
		if (!in.renameTo(out)) throw new IOException("File non spostato: " + SpostamentoFile);
	}
      System.out.println("\n\n FINE ELABORAZIONE OK\n\n------------");
      return "OK";
    }
    catch (GestoreKeyStoreException excKS) 
    { 
      String msg1 = "";    
      excKS.printStackTrace();
      del(nomeFileTemp);
      // A wrong password gets a short message; other keystore errors show their message and
      // number.
      if (excKS.getErrornum() == GestoreKeyStoreException.KS_PASSWORD_ERRATA) {msg1 = "Attenzione!\n\nPASSWORD ERRATA";}
      else {
          msg1 = "Attenzione!\n" + excKS.getMessaggio() + "\nErrore n. " + excKS.getErrornum();
      }
	
	return msg1;
    }
    catch(GestoreFirmaException excGF)
    {
      System.out.println("dettaglio:  " + excGF.getDettaglio());
      String msg = "";
      excGF.printStackTrace();

      // The disk-name hint is added only for error 5 on an OS whose name starts with "mac" in any
      // case, and only when the detail contains "n.166".
      if (excGF.getErrornum()==5 && System.getProperty("os.name").regionMatches(true,0,"mac",0,3) && excGF.getDettaglio().trim().indexOf("n.166") != -1)
        msg = "Attenzione!\n" + excGF.getMessaggio() + "\nErrore n. " + excGF.getErrornum() + "\n\nVerificare che il nome del disco\nrigido sia \"MACINTOSH HD\", se\nrisulta diverso provare a\nrinominarlo.";
      else
        msg = "Attenzione!\n" + excGF.getMessaggio() + "\nErrore n. " + excGF.getErrornum();
      del(nomeFileTemp);
      return msg;
	 
    }   
    catch (Exception e) 
    {
      e.printStackTrace();
      del(nomeFileTemp);
	return "Attenzione!\nErrore durante la fase di\nelaborazione delle ricevute.\nErrore n. ELAB-RIC-01";
    }
    catch (Throwable e)
    {
      return "NOK - Errore nella creazione del file di ricevute";
    }
  }
  
  /**
   * Returns true only when the pathKey folder lists UTENTE.KS.
   */
  public boolean checkEnvironment()
  {
          return controllaKey();
          
  }

  private boolean controllaKey()
  {
    try
	{
	  if(!discoChiavePrivata(getPathKey()))
    	{
	  		showError(KEY_NOT_PRESENT, null);
			return false;
	  	}
	}
    catch( NullPointerException e)
    {
      showError(DISK_NOT_PRESENT,null);
      return false;
    }

    return true;
  }
  
  /**
   * Returns true when the file is absent or has been deleted, and false only when the delete
   * fails.
   */
  private boolean del(String fname)
  {
    File dummy = new File(fname);
    if(dummy.exists()) return dummy.delete();
    return true;
  }
  
  private boolean discoChiavePrivata(String pathDisco) throws NullPointerException
  {
    File f = new File(pathDisco);
    String[] en = f.list();
    
    // On Windows, a key folder with more than 3 entries is refused before the name is looked for.
    if(System.getProperty("os.name").regionMatches(true,0,"win",0,3))
    {
      if(en.length > 3) return false;
 
    }

    for(int i=0; i<en.length; i++)
    {
      // The match ignores case, so "utente.ks" is accepted.
      if(en[i].toUpperCase().equals("UTENTE.KS")) return true;
    }
    return false;
  }
   
  // Copies fname into fnameTemp without its first 10 bytes (the header)
  private void eliminaHeader(String fname, String fnameTemp) throws IOException
  {
    
    File dummy = new File(fname);
    int i;
    // The whole file is read into memory, and its length is cast to int.
    int size = (int)dummy.length();
    // A file shorter than the 10-byte header is refused as an invalid header.
    if (size < 10) throw new IOException("File privo dell'intestazione: " + fname);
    byte[] temp = new byte[size];
    RandomAccessFile source = new RandomAccessFile(fname, "r");
    RandomAccessFile destination = null;
    try
    {
      destination = new RandomAccessFile(fnameTemp, "rw");
      source.read(temp);
      // For example, a 25-byte file gives a 15-byte copy made of bytes 10 to 24.
      byte[] temp2 = new byte[size-10];
      for(i=10; i<size; i++) temp2[i-10] = temp[i];
      destination.write(temp2);
    }
    finally
    {
      // The source is always closed; the destination only if it was opened.
      source.close();
      if (destination != null) destination.close();
    }
  }

  /**
   * Password passed to makeVerify; empty until setPassword is called.
   */
  public String getPassword() {   return passwordKey;  }
  private String getPathKey() {   return pathKey;  }

  private boolean leggiTestata(String file) throws IOException
  {
    boolean b=false;
    String RigaCheLegge="";
	testata_10 = "";
	System.out.println("leggitestata: " + file);
    try
    {
      
    	
      BufferedReader In = null;
      // FileReader decodes with the platform default charset, so the header is read as text rather
      // than raw bytes.
      In = new BufferedReader(new FileReader(file));
      RigaCheLegge=In.readLine();
      In.close();
      if (RigaCheLegge ==null) 
	  {
		return b;
	  }
	    // A first line shorter than 10 characters throws here, and the catch below passes it on
	    // to apri as an invalid header.
	    testata_10 = RigaCheLegge.substring(0,10);
      	b=true;
    }
    catch(Throwable e)
    {
      // Every failure, including a missing file, is wrapped so that apri reports it as an invalid
      // header.
      throw new IOException(e);
    }
    return b;
  }

  public void setPassword(String passw) {   passwordKey = passw;  }

  public void setPathKey(String newPathKey) {   pathKey = newPathKey;  }

  private void showError( int codice, String param1)
  {
    String msgerr = "";

    switch(codice)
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
          msgerr += "Errore: n. "+param1+"\n";
          break;
    }
    // The message is written to the log and also echoed to standard output.
    fileLog.println(msgerr);
    System.out.println(msgerr);
  }
}
