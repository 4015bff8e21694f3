/*
 * Reads the first NDEF text record of an NFC tag on a background thread. It hands the text and a
 * serial number, stored beforehand, to a callback on the UI thread. setNumeroSerieNfc and
 * setDoAfterReadingCallBack must be called before execute, because the background and post steps
 * read those fields. When no text is found, the callback is not invoked.
 */
package com.ixrira.collectmydatasmartphone;

import android.app.Activity;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class TexteNFCReaderTask extends AsyncTask<Tag, Void, String[]> {

    private static final String TAG = "nfc";
    
    private Activity activity_ = null;
    
    private String numero_serie_nfc_ = null;
    DoAfterReadingCallBack doAfterReadingCallBack_ = null;
    
    public interface DoAfterReadingCallBack
    {
        public void perform(String numero_serie_nfc, String text);
    }

    public TexteNFCReaderTask(Activity activity)
    {
        activity_ = activity;
    }    
    
    public void setNumeroSerieNfc(String numero_serie_nfc)
    {
        numero_serie_nfc_ = numero_serie_nfc;
    }
    
    public void setDoAfterReadingCallBack(DoAfterReadingCallBack doAfterReadingCallBack)
    {
        doAfterReadingCallBack_ = doAfterReadingCallBack;
    }
    
    @Override
    protected String[] doInBackground(Tag... params) 
    {
        // Slot 0 holds the preset serial number; slot 1 holds the decoded text and stays null when
        // no usable record exists.
        String texteValue[] = new String[2];
        
        texteValue[0] = numero_serie_nfc_;
        
        Tag tag = params[0];
        Ndef ndef = Ndef.get(tag);
        
        // A tag without NDEF support, or without a cached message, returns the array with null
        // text, so onPostExecute skips the callback.
        if (ndef == null) 
        {
            return texteValue;
        }
        NdefMessage ndefMessage = ndef.getCachedNdefMessage();
        if (ndefMessage == null) 
        {
            return texteValue;
        }

        NdefRecord[] records = ndefMessage.getRecords();
        for (NdefRecord ndefRecord : records) 
        {
            // Only NFC Forum well-known Text records count; the loop stops at the first one
            // decoded, and an encoding failure is logged before trying the next record.
            if (ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_TEXT)) 
            {
                try
                {
                    texteValue[1] = readText(ndefRecord);
                    
                    break;
                } 
                catch (UnsupportedEncodingException e) 
                {
                    Log.e(TAG, "Unsupported Encoding", e);
                }
            }
        }

        return texteValue;
    }

    private String readText(NdefRecord record) throws UnsupportedEncodingException 
    {
        byte[] payload = record.getPayload();
        
        // Per the Text record layout, bit 7 of the status byte selects UTF-16 and its low six bits
        // give the language code length. For example, status 0x02 followed by "en" is read as
        // UTF-8 starting at byte 3.
        String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";

        int languageCodeLength = payload[0] & 0x3F;
    
        return new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
    }

    @Override
    protected void onPostExecute(String valeur[]) 
    {
        // The callback fires only when text was found, and it receives the serial number even if
        // that is null.
        if(valeur!=null&&valeur.length>=2)
        {
            String numero_serie_nfc = valeur[0];
            String texte_nfc = valeur[1];
            Log.d("NFC", "text nfc = "+texte_nfc);
    
            if(texte_nfc!=null)
            {
                if(doAfterReadingCallBack_!=null)
                    doAfterReadingCallBack_.perform(numero_serie_nfc, texte_nfc);
            }
        }
    }
}
