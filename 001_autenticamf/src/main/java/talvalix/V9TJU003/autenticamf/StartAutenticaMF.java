package talvalix.V9TJU003.autenticamf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Arrays;

import talvalix.V9TJU000.utility.CurrentDirectory;
import talvalix.V9TJU000.utility.LogError;

/**
 * <p>Descrizione: Avvia l'autenticazione dei file da inviare (AUTENTICA) oppure l'apertura dei
 * file ricevuti (APRI)</p>
 *
 * <p>Le operazioni sono registrate nel file di log autenticaMF.log nella cartella di lavoro</p>
 */
public class StartAutenticaMF
{
	private static String FS = File.separator;

	private PrintWriter fileLog = null;

	private String function    = "";
	private String pathFileIn  = "";
	private String pathFileOut = "";
	private String pathKey     = "";
	private String password    = "";

	/**
	 * avvia la procedura
	 */
	public void avvia() throws Exception {

		// cartelle della radice in cui scrivono Autenticatore e Apritore
		new File(CurrentDirectory.getRoot() + "prog").mkdirs();
		new File(CurrentDirectory.getRoot() + "documenti" + FS + "ricevute" + FS + "compresse").mkdirs();

		if (!new File(pathFileIn).isDirectory()) {
			System.out.println("Cartella dei file da elaborare inesistente : <" + pathFileIn + ">");
			System.out.println("PROCEDURA INTERROTTA");
			System.exit(0);
		}
		if (!new File(pathFileOut).isDirectory()) {
			System.out.println("Cartella di destinazione inesistente : <" + pathFileOut + ">");
			System.out.println("PROCEDURA INTERROTTA");
			System.exit(0);
		}

		fileLog = new PrintWriter(new FileOutputStream("autenticaMF.log"), true);

		if (function.equals("AUTENTICA")) {
			autentica();
		} else {
			apri();
		}
		fileLog.close();
	}

	/**
	 * autentica ogni file della cartella di input in <nome>.ccf nella cartella di output
	 */
	private void autentica() {
		Autenticatore AU = new Autenticatore(fileLog, pathFileOut);
		AU.setPathKey(pathKey);
		AU.setPassword(password);
		// in presenza del file filetest00 la trasmissione non e' reale
		AU.setTrasmissioneReale(!new File("filetest00").exists());

		if (!AU.checkEnvironment()) {
			writeLog("PROCEDURA DI AUTENTICAZIONE INTERROTTA");
			System.exit(0);
		}

		for (String nome : listaFile()) {
			String fileIn = pathFileIn + FS + nome;
			writeLog("\nFILE DA AUTENTICARE : " + fileIn);
			// i campi di ControlloreAutentica restano quelli dell'ultimo file: uno per file
			ControlloreAutentica CA = new ControlloreAutentica(fileLog, pathFileOut);
			CA.setCFCert(AU.getCFCert());
			if (CA.doControlli(fileIn)) {
				writeLog("Autenticazione : " + AU.autentica(fileIn, nomeSenzaEstensione(nome) + ".ccf"));
			} else {
				writeLog("File non autenticato");
			}
		}
	}

	/**
	 * apre ogni file ricevuto della cartella di input nella cartella di output
	 */
	private void apri() {
		Apritore AP = new Apritore(fileLog, pathFileOut);
		AP.setPathKey(pathKey);
		AP.setPassword(password);

		if (!AP.checkEnvironment()) {
			writeLog("PROCEDURA DI APERTURA INTERROTTA");
			System.exit(0);
		}

		for (String nome : listaFile()) {
			String fileIn = pathFileIn + FS + nome;
			writeLog("\nFILE DA APRIRE : " + fileIn);
			writeLog("Apertura : " + AP.apri(fileIn, nomeSenzaEstensione(nome) + ".rel"));
		}
	}

	/** I file della cartella di input, in ordine di nome. */
	private String[] listaFile() {
		String[] files = new File(pathFileIn).list((dir, nome) -> new File(dir, nome).isFile());
		Arrays.sort(files);
		return files;
	}

	private static String nomeSenzaEstensione(String nome) {
		int punto = nome.lastIndexOf(".");
		return punto == -1 ? nome : nome.substring(0, punto);
	}

	/**
	 * main()
	 * @param args funzione (AUTENTICA o APRI), cartella dei file, cartella di destinazione,
	 *             cartella della chiave (UTENTE.KS) e password della chiave
	 */
	public static void main(String[] args)
	{
		try
		{
			// relativo alla cartella di lavoro, come in StartInvioMF
			File f = new File("logerror.txt");
			if (f.exists()) f.delete();
			LogError.getInstance("logerror.txt");

			StartAutenticaMF gestore = new StartAutenticaMF();

			System.out.println("\n\nStartAutenticaMF <AUTENTICA|APRI> <cartella dei file> <cartella di destinazione> <cartella della chiave> <password>");

			if (args.length < 5) {
				System.out.println("Comando incompleto: parametri assenti");
				System.exit(0);
			}

			gestore.function = args[0].toUpperCase();
			if (!(gestore.function.equals("AUTENTICA") || gestore.function.equals("APRI"))) {
				System.out.println("Funzione non supportata");
				System.exit(0);
			}
			gestore.pathFileIn  = args[1];
			gestore.pathFileOut = args[2];
			gestore.pathKey     = args[3];
			gestore.password    = args[4];

			gestore.avvia();

		} catch (Throwable exception) {
			System.err.println("Exception occurred in main()");
			exception.printStackTrace(System.out);
		}
	}

	private void writeLog(String msg) {
		System.out.println(msg);
		fileLog.println(msg);
	}
}
