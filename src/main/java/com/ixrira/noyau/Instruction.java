/*
 * One instruction document of an activity. It is either a JPG or PDF blob imported into the
 * activity's SQLite table instructions, or a PDF downloaded from an http(s) URL. parseInstructions
 * turns the activity's instruction text into an Instructions list. Text that is an http(s) URL
 * ending in .pdf gives one URL instruction, other http(s) text gives an empty list, and anything
 * else is read as "id.extension" records. The bytes are loaded on the first instruction() call and
 * kept; writeToFile copies them to disk.
 */
package com.ixrira.noyau;

import android.database.sqlite.SQLiteDatabase;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Instruction {
    private ActiviteMemoriseeRef activite_;
    
    private long id_instruction_;
    private String httpPdfInstruction_;
    
    private int type_, mode_;
    
    public static final int MODE_URL_PDF = 0, MODE_IMPORTER = 1;
    public static final int MODE_ERREUR = -1;
    
    private byte[] instruction_ = null;
    
    public static final int TYPE_JPG = 0, TYPE_PDF = 1;
    
    public Instruction(ActiviteMemoriseeRef activite, long id_instruction, int type) {
	activite_ = activite;
	httpPdfInstruction_ = null;
	
	id_instruction_ = id_instruction;
	type_ = type;
	
	mode_ = MODE_IMPORTER;
    }
    
    public Instruction(ActiviteMemoriseeRef activite, String httpPdfInstruction) {
	activite_ = activite;
	id_instruction_ = -1;
	type_ = TYPE_PDF;
	
	httpPdfInstruction_ = httpPdfInstruction;
	
	// An http(s) address not ending in .pdf gets MODE_ERREUR, and loadInstruction then loads
	// nothing.
	mode_ = instructionMode(httpPdfInstruction);
    }
    
    public int mode() {
        return mode_;
    }
    
    public int type() {
        return type_;
    }
    
    public static boolean isHttpUrl(String instruction) {
	return Chaine.startsWithCi(instruction, "http://") ||
               Chaine.startsWithCi(instruction, "https://");
    }
    
    public static boolean isPdfUrl(String instruction) {
	return Chaine.endsWithCi(instruction, ".pdf");
    }
    
    public static boolean isHttpAndPdfUrl(String instruction) {
	return isHttpUrl(instruction) && isPdfUrl(instruction);
    }
    
    public static int instructionMode(String instruction) {
	if (isHttpUrl(instruction)) {
	    if (isPdfUrl(instruction))
		return MODE_URL_PDF;
	    else
		return MODE_ERREUR;
	}
	
	return MODE_IMPORTER;
    }
    
    public byte[] instruction() {
        // While the load leaves the bytes null (error mode, or an empty download), each call tries
        // again, re-downloading in URL mode.
        if (instruction_ == null)
            loadInstruction();
        
        return instruction_;
    }
    
    public void loadInstruction() {
	if (mode_ == MODE_IMPORTER) {
	    SQLiteDatabase db = SQLiteDatabase.openDatabase(activite_.sqliteFile(), null,
                                                            SQLiteDatabase.OPEN_READWRITE);
	    instruction_ = Blob.readBlob(db, "instructions",
                                           "instruction", "id_instruction", id_instruction_);
	    db.close();
	} else if (mode_ == MODE_URL_PDF) {
	    if (httpPdfInstruction_ != null) {
		DownloadFile download = new DownloadFile(httpPdfInstruction_);
		DownloadedFile df = download.receiveResponse();
		// An empty download leaves instruction_ null, so writeToFile later throws.
		if (df.size() > 0) {
		    instruction_ = df.bytes();
		}
	    }
	}
    }
    
    public static Instructions parseInstructions(ActiviteMemoriseeRef activite, String texte_instructions) {
        Instructions instructions = new Instructions();
        
        int mode = instructionMode(texte_instructions);
        
        if (mode == MODE_IMPORTER) {
            // "12.pdf,13.jpg" gives id 12 as PDF and id 13 as JPG. Any extension other than
            // exactly "pdf", e.g. "PDF" or "png", becomes JPG. Records without a dot are skipped,
            // and a non-numeric id throws NumberFormatException.
            String[] records = Chaine.fields(",", texte_instructions);
            for (int i = 0; i < records.length; i++) {
                String[] champs = Chaine.fields("\\.", records[i]);
                if (champs.length >= 2) {
                    String id = champs[0];
                    String extension = champs[1];
                    long id_instruction = Long.parseLong(id);
                    int type = extension.equals("pdf")?Instruction.TYPE_PDF:Instruction.TYPE_JPG;
                    instructions.add(new Instruction(activite, id_instruction, type));
                }
            }
        } else if (mode == MODE_URL_PDF) {
            instructions.add(new Instruction(activite, texte_instructions));
        }
        
        return instructions;
    }
    
    /**
     * Without bytes (error mode, or an empty download) nothing is written and an IOException is
     * thrown.
     */
    public void writeToFile(String fichier) throws IOException {
        File file_instruction = new File(fichier);
        byte[] instruction = instruction();
        if (instruction == null)
            throw new IOException("Instruction vide");
        // try-with-resources closes the stream even when the write throws.
        try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(file_instruction))) {
            dos.write(instruction);
        }
    }
}
