/*
 * An HTTP request whose response is handed to the inherited downloadFile and returned as a
 * DownloadedFile; it adds no multipart parts.
 */
package com.ixrira.noyau;

public class DownloadFile extends HttpRequest<DownloadedFile> {
    
    public DownloadFile(String accessUrl) {
        super(accessUrl);
    }
        
    @Override
    public DownloadedFile receiveResponse() {
        return downloadFile();
    }
    @Override
    public void addMultipart() {
    }
}
