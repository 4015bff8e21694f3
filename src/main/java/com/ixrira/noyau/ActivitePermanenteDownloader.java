package com.ixrira.noyau;

import android.content.Context;

/**
 * Downloads a permanent activity base into BASES_ACTIVITES_PERMANENTES.
 */
public class ActivitePermanenteDownloader {
    private long id_activite_;
    private long instance_;
    private String jeton_;
    private boolean justStruct_;
    private Context context_;

    public ActivitePermanenteDownloader(long id_activite, long instance, String jeton, boolean justStruct, Context context) {
        id_activite_ = id_activite;
        instance_ = instance;
        jeton_ = jeton;
        justStruct_ = justStruct;
        context_ = context;
    }

    // Never null; on failure an empty file whose savePath() is "".
    public DownloadedFile download() {
        DownloadedFile downloadedFile = new GetActivitePermamente(Configuration.GET_ACTIVITE_PERMANENTE_URL,
                id_activite_, instance_, jeton_, context_, justStruct_).send();
        if (downloadedFile.size() > 0 && downloadedFile.savePath() != null)
            return downloadedFile;
        return new DownloadedFile("");
    }

    // True when the server version is newer than the local base's numero_version.
    public boolean hasToBeUpdated() {
        Long version = new GetActiviteVersion(Configuration.GET_ACTIVITE_VERSION, id_activite_, jeton_).send();
        if (version == null)
            return false;
        String chemin = new ActivitePermanenteRef(id_activite_, instance_, 0, "").sqliteFilePath(Configuration.basesActivitesPermanentes(context_));
        return version > ActiviteCache.numeroVersion(chemin);
    }
}
