/*
 * Holds the application's version strings as static fields and derives two codes from them: a
 * slash-separated date built from the fixed character positions 8–10, 10–12 and 12 onward of
 * versioneData, and a receipt code. For numVersione "1.1.0", getVersioneRicevute joins "EN" with
 * the characters at indexes 0, 2 and from 4, giving "EN110". getVersioneNum parses that code from
 * index 2, giving 110.
 */
package talvalix.V9TJU003.inviomf;

/**
 * <p>Descrizione: Contiene le informazioni sulla versione dell'applicazione
 * InvioMF</p>
 */

public class VersioneApplicazione
{
   static
    public String versione =  "Applicazione  \"Invio Multifile\"  (versione 1.1.0 del 22/07/2009)";
    static
    public String numVersione =  "1.1.0";
    static
    public String versioneData =  "IM01010022072009";




   public VersioneApplicazione()
   {
   }


    public static String getData() {

		 String data =  getVersioneData().substring(8,10) + "/"+getVersioneData().substring(10,12)+"/"+getVersioneData().substring(12);
    	 return data;
    }


    public static String getNumVersione() {
   	    return numVersione;
	}


	public static String getVersione() {
		    return versione;
	 }



	 public static String getVersioneData() {
		   return versioneData;
	 }


	 public static int getVersioneNum() {

		   int numVers = 0;

		   numVers = Integer.valueOf(getVersioneRicevute().substring(2)).intValue();

 		   return numVers;
	 }


	 public static String getVersioneRicevute() {

		   // fa i conti per versioneRicevute
		   String versioneRicevute = "EN" + getNumVersione().substring(0,1) + getNumVersione().substring(2,3) + getNumVersione().substring(4);  

		   return versioneRicevute;
	 }

}
