package talvalix.V9TJU003.autenticamf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import talvalix.V9TJU000.utility.GestioneSpazioServizioTelematicoXML;
import talvalix.V9TJU000.utility.GestoreListaAutentica;
import talvalix.V9TJU000.utility.HashCodeManager;

/**
 * Il codice di riscontro di una fornitura a record fissi: e' scritto in HASHCODE_N dello spazio
 * del servizio telematico del record A (posizioni 1697-1896 della prima riga) ed e' calcolato sul
 * file con quel campo in bianco, in una copia temporanea che delFileTemp cancella.
 */
public class HashCodeManagerMF implements HashCodeManager {

	private static final int INIZIO_SST = 1697;

	private String pathFileIn;
	private File fileTemp = null;

	public HashCodeManagerMF(String pathFileIn) {
		this.pathFileIn = pathFileIn;
	}

	/** Lo spazio del servizio telematico del record A. */
	private GestioneSpazioServizioTelematicoXML leggiSpazio() throws IOException {
		try (BufferedReader in = new BufferedReader(new FileReader(pathFileIn, StandardCharsets.ISO_8859_1))) {
			String recordA = in.readLine();
			return new GestioneSpazioServizioTelematicoXML(recordA.substring(INIZIO_SST, INIZIO_SST + GestioneSpazioServizioTelematicoXML.LUNGHEZZA));
		}
	}

	public String readHash() throws IOException {
		return leggiSpazio().getHASHCODE_N();
	}

	/**
	 * @throws Exception per un codice fornitura che la lista delle forniture non contiene
	 */
	public String computeHash() throws Exception {
		byte[] dati = Files.readAllBytes(new File(pathFileIn).toPath());
		String inizio = new String(dati, 0, Math.min(dati.length, 22), StandardCharsets.ISO_8859_1);
		GestoreListaAutentica GLA = new GestoreListaAutentica();
		// il codice fornitura e' alle posizioni 15-19, o 17-21 per i codici del '98
		if (inizio.length() < 22 || (GLA.getTipoRecord(inizio.substring(15, 20)).equals("") && GLA.getTipoRecord(inizio.substring(17, 22)).equals(""))) {
			throw new Exception("Codice fornitura non gestito: " + inizio);
		}
		GestioneSpazioServizioTelematicoXML SST = leggiSpazio();
		SST.setHASHCODE_N("");
		byte[] spazio = SST.toString().getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(spazio, 0, dati, INIZIO_SST, spazio.length);

		fileTemp = File.createTempFile("hashMF", ".tmp");
		Files.write(fileTemp.toPath(), dati);
		return HashCodeManager.calcolaHash(dati);
	}

	public void delFileTemp() {
		if (fileTemp != null && fileTemp.exists()) {
			fileTemp.delete();
		}
	}
}
