/*
 * Keeps a file's content in memory, built either from a name and bytes or by reading an existing
 * path. It can write that content to disk and remembers the last path it wrote to.
 */
package com.ixrira.noyau;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DownloadedFile {
    protected String name_;
    protected String savePath_;
    protected byte[] bytes_;
    
    public DownloadedFile(String name, byte[] bytes) {
        name_ = name;
        bytes_ = bytes;
        // savePath stays null until save runs, so savePath() returns null for content that has not
        // been written yet.
        savePath_ = null;
    }
    
    // Recharge un fichier déjà enregistré; contenu vide si la lecture échoue
    public DownloadedFile(String savePath) {
        name_ = "";
        savePath_ = savePath;
        try {
            bytes_ = Fichier.readFile(savePath);
        } catch (IOException e) {
            bytes_ = new byte[0];
        }
    }
    
    public void save(String outputPath) throws IOException {
        File outputFile = new File(outputPath);
        // The path is recorded before writing, so it is set even if opening or writing the stream
        // then throws.
        savePath_ = outputPath;
        try (DataOutputStream stream = new DataOutputStream(new FileOutputStream(outputFile))) {
            // try-with-resources closes the stream even when write throws.
            stream.write(bytes_);
        }
    }

    public String name() {
        return name_;
    }
    
    public int size() {
        return bytes_.length;
    }
 
    public byte[] bytes() {
        return bytes_;
    }

    public String savePath() {
        return savePath_;
    }

}
