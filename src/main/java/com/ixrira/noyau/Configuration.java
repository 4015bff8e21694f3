package com.ixrira.noyau;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.ParcelFileDescriptor;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Holds the app-wide constants and the start-up routine that creates the working folders and
 * migrates the SQLite bases in place.
 */
public class Configuration {
    public static final boolean RABBITMQ_SSL = true;
    public static final String SERVICE_TRANSVERSE = "Transverse";
    protected AppCompatActivity app_;

    public static final String PREFS_NAME = "prefs";
    public static final String PREF_VERSION_CODE_KEY = "version_code";
    public static final String PREF_LAST_LOGIN = "last_login";
    /**
     * Passed as the timeout to HttpRequest.testURL in isOnline.
     */
    public static final int CONNEXION_TIMEOUT= 3000;//Timeout connexion
    /**
     * The value is also the folder name under getFilesDir. Renaming it changes where bases are
     * looked up, and folders already on disk keep the old name.
     */
    public static final String BASES_ACTIVITES_PERMANENTES = "BASES_ACTIVITES_PERMANENTES";
    /**
     * The value is also the folder name under getFilesDir. Renaming it changes where photos are
     * looked up, and files already on disk stay under the old name.
     */
    public static final String PHOTOS_FOLDER = "PHOTOS_FOLDER";

    //Url serveur
    public static final String PROTOCOLE = "https://";
    public static final String HOST_SERVER = "app.fieldsurvey.example";
    public static final String PORT = "";
    public static final int RABBITMQ_PORT = 50671;
    /**
     * URL ends with a slash, so each endpoint name is appended directly. LOGIN_FROM_MOBILE_URL is
     * URL followed by loginFromMobile with no extra separator.
     */
    public static final String URL = System.getProperty("collectmydata.url", PROTOCOLE + HOST_SERVER + "/");

    //Url login
    public static final String LOGIN_FROM_MOBILE_URL = URL + "loginFromMobile";
    public static final String MDP_OUBLIE_FROM_MOBILE = URL + "mdpOublieFromMobile";
    public static final String CHANGE_PASSWORD_FROM_MOBILE = URL + "changePasswordFromMobile";
    public static final String TEST = URL + "test";
    public static final String SEND_MESSAGE = URL + "sendMessage";

    //Url activité
    public static final String GET_LISTE_ACTIVITES_URL = URL + "getListeActivites";
    public static final String GET_LISTE_ACTIVITES_EN_COURS_URL = URL + "getListeActivitesEnCours";
    public static final String GET_LISTE_ACTIVITES_PLANIFIEES_URL = URL + "getListeActivitesPlanifiees";
    public static final String GET_LISTE_ACTVITES_PERMANENTES_URL = URL + "getListeActivitesPermanentes";
    public static final String GET_ACTIVITE_URL =  URL + "getActivite";
    public static final String GET_ACTIVITE_PERMANENTE_URL = URL + "getActivitePermanente";
    public static final String GET_ACTIVITE_VERSION = URL + "getActiviteVersion";
    public static final String TERMINER_ACTIVITE = URL + "terminerActivite";
    public static final String EXISTE_INSTANCE_ACTIVITE = URL + "existeInstanceActivite";
    public static final String GET_DISPO_SMS = URL + "getDispoSms";
    public static final String SAVE_DISPO_SMS = URL + "saveDispoSms";
    public static final String SAVE_POURCENTAGE = URL + "savePourcentage";

    //Url saisie
    public static final String SAVE_SAISIE_URL = URL + "saveSaisie";
    public static final String GET_LAST_SAISIES_ACTIVITE_PERMANENTE = URL + "getLastSaisiesActivitePermanente";
    public static final String SAVE_SAISIE_IMAGE_URL = URL + "saveImage";
    public static final String SAVE_SAISIE_PHOTO_URL = URL + "saveSaisiePhoto";

    //Intent
    public static final String INTENT_SERVICE = "serviceIntent";
    public static final String INTENT_LOGIN = "loginIntent";
    public static final String INTENT_PRENOM_NOM = "prenomNomIntent";
    public static final String INTENT_JETON = "jetonIntent";
    public static final String INTENT_ACTIVITE_MEMORISEE_REF = "activiteMemoriseeRefIntent";
    public static final String INTENT_ENSEMBLE_REF = "ensembleRefIntent";
    public static final String INTENT_ELEMENT_REF = "elementRefIntent";
    public static final String INTENT_SAISIE_REF = "saisieRefIntent";
    public static final String INTENT_SAISIE_PHOTO = "saisiePhotoIntent";
    public static final String INTENT_FINISH_ON_VALIDATE_SAISIE = "finishOnValidateSaisieIntent";
    public static final String INTENT_INDEX_OBSERVATION = "indexObservationIntent";

    //Tuto
    public static final String TUTO_VIDEO_URL_SMARTPHONE = "https://www.fieldsurvey.example/tuto/application_smartphone.mp4";

    //Noms des fichiers
    public static final String privacyPolicyPdfName = "PrivacyPolicyCollectMyData.pdf";
    public static final String traceBitmapFileTempName = "traceTemp.png";

    //Consigne
    public static final int NON_CONSIGNE = 0;
    /**
     * The three lockout levels are 0, 1 and 2, with NON_CONSIGNE at 0.
     */
    public static final int CONSIGNE_NORMAL = 1;
    public static final int CONSIGNE_GENERAL = 2;
    public static final int ID_CONSIGNATION_ELECTRIQUE = 1;
    public static final int ID_CONSIGNATION_HYDRAULIQUE = 2;
    public static final int ID_CONSIGNATION_MECANIQUE = 3;
    public static final int ID_CONSIGNATION_PNEUMATIQUE = 4;
    /**
     * -1 lies outside the id range 1 to 4 used by the ID_CONSIGNATION constants.
     */
    public static final int AUCUNE_VALEUR_CONSIGNATION = -1;
    public static final String VALEUR_CONSIGNE = "Consigné";
    public static final String VALEUR_DECONSIGNE = "Déconsigné";
    /**
     * The general lockout codes are this base plus the type id. Electrique is 1985, hydraulique
     * 1986, mecanique 1987 and pneumatique 1988, which keeps them apart from the ids 1 to 4 and
     * from -1.
     */
    public static final int CONSIGNATION_GENERALE_BASE = 1984;
    public static final int CONSIGNATION_GENERALE_ELECTRIQUE = CONSIGNATION_GENERALE_BASE + Configuration.ID_CONSIGNATION_ELECTRIQUE;
    public static final int CONSIGNATION_GENERALE_HYDRAULIQUE = CONSIGNATION_GENERALE_BASE + Configuration.ID_CONSIGNATION_HYDRAULIQUE;
    public static final int CONSIGNATION_GENERALE_MECANIQUE = CONSIGNATION_GENERALE_BASE + Configuration.ID_CONSIGNATION_MECANIQUE;
    public static final int CONSIGNATION_GENERALE_PNEUMATIQUE = CONSIGNATION_GENERALE_BASE + Configuration.ID_CONSIGNATION_PNEUMATIQUE;
    /**
     * Equal to CONSIGNATION_GENERALE_ELECTRIQUE, that is 1985.
     */
    public static final int CONSIGNATION_GENERALE_ACTIVEE = CONSIGNATION_GENERALE_ELECTRIQUE;

    //Noms dossiers
    public static final String FONT_FOLDER = "fonts/";
    public static final String IMAGES_FOLDER = "images/";

    //Opacity
    public static final float OPACITY_50_PERCENT = 0.5f;

    //Divers
    public static final int DOESNT_EXIST = -1;

    //Fonction de création des chemins de fichier
    //Le fichier de l'instruction de l'activite.pdf
    public static String pdfInstructionPath(Context context) { return context.getFilesDir() + "/instruction.pdf"; }
    //Pour avoir le fichier du pdf
    public static ParcelFileDescriptor pdfInstructionFileDescriptor(Context context) { return Fichier.toParcelFileDescriptor(pdfInstructionPath(context));}
    //Le fichier de la base de données des utilisateurs
    public static String utilisateursBDDPath(Context context) {return context.getFilesDir() + "/utilisateurs"; }
    /**
     * Instance form of the static helper, using app_ as the Context. All these paths lie in the
     * app's internal files directory.
     */
    public String utilisateursBDDPath() { return Configuration.utilisateursBDDPath(app_); }
    //Le fichier pdf de la politique de confidentialité
    public static String privacyPolicyPdfPath(Context context) {return context.getFilesDir() + "/" + privacyPolicyPdfName; }
    //Le fichier de l'image temporaire
    public static String traceBitmapFileTemp(Context context) {return context.getFilesDir() + "/" + traceBitmapFileTempName; }
    //Le dossier contenant les bases de données fonctionnement de l'appli
    public static String basesPath(Context context) { return context.getFilesDir() + "/BASES"; }
    //Le dossier contenant les bases de données servant de caches
    public static String basesCachePath(Context context) { return context.getFilesDir() + "/BASES_CACHE"; }
    //Le dossier contenant les bases de données des activités Permanentes
    public static String basesActivitesPermanentes (Context context) { return context.getFilesDir() + "/" + BASES_ACTIVITES_PERMANENTES; }
    //Le dossier contenant les photos des saisies
    public static String photosFolder ( Context context ) { return context.getFilesDir() + "/" + PHOTOS_FOLDER; }
    //Chemin du dossier contenant les bases des saisies des photos et images des activités permanentes à transmettre.
    public static String basesMajSaisiesActivitesPermanentesPath(Context context) { return context.getFilesDir() + "/BASES_MAJ_SAISIES_ACTIVITES_PERMANENTES"; }

    //Couleurs navigation
    public static final int HAUTEUR_NAVIGATION_GRAPHIQUE = 1048;
    public static final int LARGEUR_NAVIGATION_GRAPHIQUE = 1920;
    /**
     * Ten colours at indexes 0 to 9. Each channel value stays the same or rises from one entry to
     * the next, and the last value is 255 in every entry.
     */
    public static final Couleur[] COULEURS_NAVIGATION = {
            new Couleur(35, 124, 145, 255),
            new Couleur(40, 144, 145, 255),
            new Couleur(43, 162, 146, 255),
            new Couleur(46, 181, 152, 255),
            new Couleur(51, 196, 166, 255),
            new Couleur(66, 212, 180, 255),
            new Couleur(78, 225, 191, 255),
            new Couleur(94, 242, 210, 255),
            new Couleur(122, 251, 227, 255),
            new Couleur(153, 254, 233, 255)};

    public static final Couleur FIRST_COLOR_NAVIGATION = new Couleur(4,121,157,255);
    public static final Couleur LAST_COLOR_NAVIGATION = new Couleur(8,191,251,255);

    //Padding text
    public static final int TEXT_PADDING = 5;
    //Stroke width du tableau
    public static final int TABLEAU_STROKE_WIDTH = 3;

    //Gestion du texte
    public static final float TEXT_SPACING_ADD = 0f;
    public static final float TEXT_SPACING_MULT = 1.35f;

    //Constantes pour dessiner un drawable autour d'un texte
    public static final int DRAWABLE_LEFT = 0;
    /**
     * The order 0 to 3 is left, top, right, bottom, the same order Android uses for compound
     * drawable arrays.
     */
    public static final int DRAWABLE_TOP = 1;
    public static final int DRAWABLE_RIGHT = 2;
    public static final int DRAWABLE_BOTTOM = 3;

    //Images
    public static final String IMAGE_CADENA_CREUX = IMAGES_FOLDER + "cadena_creux.png";
    public static final String IMAGE_CADENA_FERME = IMAGES_FOLDER + "cadena_ferme.png";
    public static final String IMAGE_CADENA_OUVERT = IMAGES_FOLDER + "cadena_ouvert.png";
    public static final String IMAGE_CHECKBOX_ON = IMAGES_FOLDER + "checkbox_on.png";
    public static final String IMAGE_CHECKBOX_OFF = IMAGES_FOLDER + "checkbox_off.png";
    public static final String IMAGE_SMILEY_OK =  IMAGES_FOLDER + "smiley_ok.png";
    public static final String IMAGE_SMILEY_KO =  IMAGES_FOLDER + "smiley_ko.png";
    public static final String IMAGE_SMILEY_CONTENT =  IMAGES_FOLDER + "content.png";
    public static final String IMAGE_SMILEY_TRISTE =  IMAGES_FOLDER + "triste.png";
    public static final String IMAGE_SMILEY_NEUTRE =  IMAGES_FOLDER + "smiley_.png";
    public static final String IMAGE_SMILEY_BOF =  IMAGES_FOLDER + "smiley_bof.png";
    public static final String IMAGE_COCHE_ON =  IMAGES_FOLDER + "coche1.png";
    public static final String IMAGE_COCHE_OFF =  IMAGES_FOLDER + "coche0.png";
    public static final String IMAGE_CODE_BARRE = IMAGES_FOLDER + "code_barre.png";
    public static final String IMAGE_RFID = IMAGES_FOLDER + "rfid.png";

    //Fonts
    public static final String TYPE_FACE_CALIBRI = FONT_FOLDER + "calibri.ttf";


    /**
     * app_ is the Context for every instance method, including the preferences, paths and bases
     * used by checkFirstRun.
     */
    public Configuration(AppCompatActivity app)
    {
        app_ = app;
    }

    /**
     * Brings the files and bases on disk in line with the installed version. The steps run in a
     * fixed order: the cache folders are wiped, configureFolders recreates them empty, the users
     * base is set up, then every activity base is migrated. The version is saved last, so if any
     * step throws, the stored version stays as it was and the next launch runs the whole sequence
     * again. apply() writes the preference asynchronously.
     */
    public void checkFirstRun(int versionCode)
    {
        //La version de l'application
        final SharedPreferences prefs = app_.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // -1 means no version has been recorded yet. Only an upgrade from a recorded version
        // deletes folders. For example, saved 12 and new 13 deletes BASES_CACHE and
        // BASES_MAJ_SAISIES_ACTIVITES_PERMANENTES. A first install (saved -1), the same version
        // (13 and 13) or a downgrade (13 then 12) deletes nothing.
        final int savedVersionCode = prefs.getInt(PREF_VERSION_CODE_KEY, -1);

        //Si on passe à une nouvelle version, il faut supprimer le dossier des bases de cache
        if (versionCode != savedVersionCode && savedVersionCode != -1 && versionCode > savedVersionCode) {
            //Remove cache folder
            Fichier.effacer(Configuration.basesCachePath(app_));
            //Remove base maj saisies activités permanentes path
            Fichier.effacer(Configuration.basesMajSaisiesActivitesPermanentesPath(app_));
        }

        //Configure folders
        configureFolders();

        //Configure utilisateur BDD
        configureUtilisateursBDD(versionCode, savedVersionCode);

        //Configure all DBs
        configureAllDB();

        //Sauvegarde de la version
        prefs.edit().putInt(PREF_VERSION_CODE_KEY, versionCode).apply();
    }

    //Appele pour créer tous les dossiers nécessaires au fonctionnement de l'application
    protected void configureFolders(){
        //Crée le dossier 'BASES' s'il n'existe pas
        Fichier.createDirIfNotExist(Configuration.basesPath(app_));
        //Crée le dossier 'BASES_ACTIVITES_PERMANENTES' s'il n'existe pas
        Fichier.createDirIfNotExist(Configuration.basesActivitesPermanentes(app_));
        //Crée le dossier contenant les photos
        Fichier.createDirIfNotExist(Configuration.photosFolder( app_ ));
        //Crée le dossier des bases de cache s'il n'existe pas
        Fichier.createDirIfNotExist(Configuration.basesCachePath(app_));
        //Crée le chemin du dossier contenant les bases pour les saisies à transmettre des activités permanentes.
        Fichier.createDirIfNotExist(basesMajSaisiesActivitesPermanentesPath(app_));
    }

    //Configuration de toutes les DB
    protected void configureAllDB(){
        //Construction de la liste de tous les chemins de base de données
        final ArrayList<String> basesPath = new ArrayList<>();
        //Ajout des bases du dossier des basesPath
        for (final String activiteMemoriseePath : new ListActivitesMemoriseesPath(basesPath(app_)).get()) basesPath.add(activiteMemoriseePath);
        //Ajout des bases du dossier des activités permanentes
        for (final String basePath : new ListActivitesMemoriseesPath(basesActivitesPermanentes(app_)).get()) basesPath.add(basePath);

        //Ajout des modifications dans la base
        for (final String basePath : basesPath){
            //Ajout des modifications dans la table 'saisies_images'
            addColumnDateTransfertInSaisieImage(basePath);
            //Ajout des modifications dans la table 'activites'
            addColumnProprietesInActivite(basePath);
            // Every base found in BASES and in BASES_ACTIVITES_PERMANENTES goes through every step
            // of this list on every launch. Each step opens and closes the file on its own and
            // checks before altering, so a new step can be appended without tracking which bases
            // already have it.
            addColumnNumerosEnvoiSmsInActivite(basePath);
            addColumnAdresseEnvoiEmailInActivite(basePath);
            //Ajout d'un champs envoi sms pour les élements
            addColumnEnvoiSmsInElement(basePath);
            addColumnSocieteInActivite(basePath);
            //Ajout d'un champs valeur précédente pour les élements
            addColumnValeurPrecedenteInElement(basePath);
            addColumnNumeroVersionInActivite(basePath);
            addColumnPourcentageAvancementModifiedInActivite(basePath);
            //Ajout de la table des droits sur les activités
            addTableDroitActivite(basePath);
            //Ajout d'un champs rfid sn pour les élements
            addRfidSnInElement(basePath);
            //Ajout d'un champs rfid sn pour les ensembles
            addRfidSnInEnsemble(basePath);
            //Ajout d'un champs code barre pour les élements
            addCodeBarreInElement(basePath);
            //Ajout d'un champs code barre pour les ensembles
            addCodeBarreInEnsemble(basePath);
            //Ajout d'un champs obligatoire pour les élements
            addObligatoireInElement(basePath);
            //Ajout d'un champs propriete in organisation_activites
            addColumnProprietesInOrganisationActivites(basePath);
            //Ajout pour les historiques
            addIdHistoriqueInSaisies(basePath);
            addIdHistoriqueInSaisiesPhotos(basePath);
            addIdHistoriqueInSaisiesImages(basePath);
        }
    }

    //Ajout du champs 'envoi_sms' dans la table des éléments.
    protected void addColumnEnvoiSmsInElement(String dbPath){
        //Création de la base de données.
        //S'il n'existe pas. il sera crée. Sinon, ouverture simplement.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);

        //Requete
        String query = "SELECT * FROM elements limit 1";
        // A LIMIT 1 query still reports the table's full column set when the table has no rows, so
        // getColumnIndex returns -1 exactly when the column is absent. Because of this check the
        // step can run on every launch. If the elements table does not exist, rawQuery throws and
        // the migrations after this one are not reached for this base.
        Cursor c = db.rawQuery(query, null);
        //Si le champs 'envoi_sms' n'existe pas.
        if (c.getColumnIndex("envoi_sms") < 0){
            //On l'ajoute
            query = "ALTER TABLE elements ADD COLUMN envoi_sms integer not null default 0;";
            // SQLite only accepts ADD COLUMN with NOT NULL when a non-null default is given. Rows
            // already in the table take that default, here 0.
            db.execSQL(query);
        }
        //Fermeture de la requete
        c.close();
        //Fermeture de la base.
        db.close();
    }

    //Ajoute la colonne numeros_envoi_sms dans la table des activités
    protected void addColumnNumerosEnvoiSmsInActivite(String dbPath){
        //Création de la base de données.
        //S'il n'existe pas. il sera crée. Sinon, ouverture simplement.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);

        //Requete
        String query = "SELECT * FROM activites limit 1";
        Cursor c = db.rawQuery(query, null);
        //Si la colonne 'numeros_envoi_sms' n'existe pas
        if (c.getColumnIndex("numeros_envoi_sms") < 0){
            //On l'ajoute
            query = "ALTER TABLE activites ADD COLUMN numeros_envoi_sms text not null default '';";
            // Existing activities get an empty string rather than NULL.
            db.execSQL(query);
        }
        //Fermeture de la requete
        c.close();
        //Fermeture de la base.
        db.close();
    }

    //Ajoute la colonne adresse_envoi_email dans la table des activités
    protected void addColumnAdresseEnvoiEmailInActivite(String dbPath){
        //Création de la base de données.
        //S'il n'existe pas. il sera crée. Sinon, ouverture simplement.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);

        //Requete
        String query = "SELECT * FROM activites limit 1";
        Cursor c = db.rawQuery(query, null);
        //Si la colonne 'adresse_envoi_email' n'existe pas
        if (c.getColumnIndex("adresse_envoi_email") < 0){
            //On l'ajoute
            query = "ALTER TABLE activites ADD COLUMN adresse_envoi_email text not null default '';";
            // Existing activities get an empty string rather than NULL.
            db.execSQL(query);
        }
        //Fermeture de la requete
        c.close();
        //Fermeture de la base.
        db.close();
    }

    //Ajoute la colonne valeur_precedente dans la table des éléments
    protected void addColumnValeurPrecedenteInElement(String dbPath){
        //Création de la base de données.
        //S'il n'existe pas. il sera crée. Sinon, ouverture simplement.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);

        //Requete
        String query = "SELECT * FROM elements limit 1";
        Cursor c = db.rawQuery(query, null);
        //Si la colonne 'valeur_precedente' n'existe pas
        if (c.getColumnIndex("valeur_precedente") < 0){
            //On l'ajoute
            query = "ALTER TABLE elements ADD COLUMN valeur_precedente TEXT;";
            // No NOT NULL and no default, so existing elements get NULL.
            db.execSQL(query);
        }
        //Fermeture de la requete
        c.close();
        //Fermeture de la base.
        db.close();
    }

    //Ajoute la colonne numero_version dans la table des activités
    protected void addColumnNumeroVersionInActivite(String dbPath){
        //Création de la base de données.
        //S'il n'existe pas. il sera crée. Sinon, ouverture simplement.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);

        //Requete
        String query = "SELECT * FROM activites limit 1";
        Cursor c = db.rawQuery(query, null);
        //Si la colonne 'numero_version' n'existe pas
        if (c.getColumnIndex("numero_version") < 0){
            //On l'ajoute
            query = "ALTER TABLE activites ADD COLUMN numero_version integer not null default 0;";
            // Existing activities get numero_version 0.
            db.execSQL(query);
        }
        //Fermeture de la requete
        c.close();
        //Fermeture de la base.
        db.close();
    }

    //Ajoute la colonne pourcentage_avancement_modified dans la table des activités
    protected void addColumnPourcentageAvancementModifiedInActivite(String dbPath){
        //Création de la base de données.
        //S'il n'existe pas. il sera crée. Sinon, ouverture simplement.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);

        //Requete
        String query = "SELECT * FROM activites limit 1";
        Cursor c = db.rawQuery(query, null);
        //Si la colonne 'pourcentage_avancement_modified' n'existe pas
        if (c.getColumnIndex("pourcentage_avancement_modified") < 0){
            //On l'ajoute
            query = "ALTER TABLE activites ADD COLUMN pourcentage_avancement_modified integer not null default 0;";
            db.execSQL(query);
        }
        //Fermeture de la requete
        c.close();
        //Fermeture de la base.
        db.close();
    }

    //Ajoute la colonne date_transfert
    // dans la table des saisies d'images
    protected void addColumnDateTransfertInSaisieImage(String dbPath){
        //Création de la base de données.
        //S'il n'existe pas. il sera crée. Sinon, ouverture simplement.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);

        //Requete
        String query = "SELECT * FROM saisies_images limit 1";
        Cursor c = db.rawQuery(query, null);
        //Si la colonne 'date_transfert' n'existe pas
        if (c.getColumnIndex("date_transfert") < 0){
            //On l'ajoute
            query = "ALTER TABLE saisies_images ADD COLUMN date_transfert bigint not null default -1;";
            // Image rows that exist before the column is added get date_transfert -1.
            db.execSQL(query);
        }
        //Fermeture de la requete
        c.close();
        //Fermeture de la base.
        db.close();
    }

    //Ajoute la table droit_activite
    protected void addTableDroitActivite(String dbPath){
        //Création de la base de données.
        //S'il n'existe pas. il sera crée. Sinon, ouverture simplement.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);

        //Requete
        String query = "CREATE TABLE IF NOT EXISTS droit_activite (id_droit_activite INTEGER PRIMARY KEY, id_activite INTEGER NOT NULL, utilisateur TEXT NOT NULL, collecte INTEGER NOT NULL,validation INTEGER NOT NULL,edition INTEGER NOT NULL);";
        // IF NOT EXISTS lets this statement run on every launch. If the table already exists, it
        // is left with whatever columns it has.
        db.execSQL(query);
        //Fermeture de la base.
        db.close();
    }

    //Ajoute le champ "rfid_sn" dans la table des éléments
    protected void addRfidSnInElement(String dbPath){
        //Création de la base de données.
        //S'il n'existe pas. il sera crée. Sinon, ouverture simplement.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);

        //Requete
        String query = "SELECT * FROM elements limit 1";
        Cursor c = db.rawQuery(query, null);
        //Si la colonne 'rfid_sn' n'existe pas
        if (c.getColumnIndex("rfid_sn") < 0){
            //On l'ajoute
            query = "ALTER TABLE elements ADD COLUMN rfid_sn text;";
            // Nullable with no default; existing elements get NULL.
            db.execSQL(query);
        }
        //Fermeture de la requete
        c.close();
        //Fermeture de la base.
        db.close();
    }

    //Ajoute le champ "code_barre" dans la table des éléments
    protected void addCodeBarreInElement(String dbPath){
        //Création de la base de données.
        //S'il n'existe pas. il sera crée. Sinon, ouverture simplement.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);

        //Requete
        String query = "SELECT * FROM elements limit 1";
        Cursor c = db.rawQuery(query, null);
        //Si la colonne 'code_barre' n'existe pas
        if (c.getColumnIndex("code_barre") < 0){
            //On l'ajoute
            query = "ALTER TABLE elements ADD COLUMN code_barre text;";
            db.execSQL(query);
        }
        //Fermeture de la requete
        c.close();
        //Fermeture de la base.
        db.close();
    }

    //Ajoute le champ "rfid_sn" dans la table des ensembles
    protected void addRfidSnInEnsemble(String dbPath){
        //Création de la base de données.
        //S'il n'existe pas. il sera crée. Sinon, ouverture simplement.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);

        //Requete
        String query = "SELECT * FROM ensembles limit 1";
        Cursor c = db.rawQuery(query, null);
        //Si la colonne 'rfid_sn' n'existe pas
        if (c.getColumnIndex("rfid_sn") < 0){
            //On l'ajoute
            query = "ALTER TABLE ensembles ADD COLUMN rfid_sn text;";
            db.execSQL(query);
        }
        //Fermeture de la requete
        c.close();
        //Fermeture de la base.
        db.close();
    }

    //Ajoute le champ "code_barre" dans la table des ensembles
    protected void addCodeBarreInEnsemble(String dbPath){
        //Création de la base de données.
        //S'il n'existe pas. il sera crée. Sinon, ouverture simplement.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);

        //Requete
        String query = "SELECT * FROM ensembles limit 1";
        Cursor c = db.rawQuery(query, null);
        //Si la colonne 'code_barre' n'existe pas
        if (c.getColumnIndex("code_barre") < 0){
            //On l'ajoute
            query = "ALTER TABLE ensembles ADD COLUMN code_barre text;";
            db.execSQL(query);
        }
        //Fermeture de la requete
        c.close();
        //Fermeture de la base.
        db.close();
    }

    //Ajoute le champs obligatoire
    // dans la table des élements
    protected void addObligatoireInElement(String dbPath){
        //Création de la base de données.
        //S'il n'existe pas. il sera crée. Sinon, ouverture simplement.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);

        //Requete
        String query = "SELECT * FROM elements limit 1";
        Cursor c = db.rawQuery(query, null);
        //Si la colonne 'obligatoire' n'existe pas
        if (c.getColumnIndex("obligatoire") < 0){
            //On l'ajoute
            query = "ALTER TABLE elements ADD COLUMN obligatoire integer not null default 1;";
            // The default of 1 means that every element already stored becomes obligatoire once
            // the column is added.
            db.execSQL(query);
        }
        //Fermeture de la requete
        c.close();
        //Fermeture de la base.
        db.close();
    }

    //Ajoute la colonne proprietes dans la table des activités
    protected void addColumnProprietesInActivite(String dbPath){
        //Création de la base de données.
        //S'il n'existe pas. il sera crée. Sinon, ouverture simplement.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);

        //Requete
        String query = "SELECT * FROM activites limit 1";
        Cursor c = db.rawQuery(query, null);
        //Si la colonne 'proprietes' n'existe pas
        if (c.getColumnIndex("proprietes") < 0){
            //On l'ajoute
            query = "ALTER TABLE activites ADD COLUMN proprietes text not null default '';";
            // Existing activities get an empty string rather than NULL.
            db.execSQL(query);
        }
        //Fermeture de la requete
        c.close();
        //Fermeture de la base.
        db.close();
    }

    //Ajoute la colonne proprietes dans la table des organisation_activites
    protected void addColumnProprietesInOrganisationActivites(String dbPath){
        //Création de la base de données.
        //S'il n'existe pas. il sera crée. Sinon, ouverture simplement.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);

        //Requete
        String query = "SELECT * FROM organisation_activites limit 1";
        Cursor c = db.rawQuery(query, null);
        //Si la colonne 'proprietes' n'existe pas
        if (c.getColumnIndex("proprietes") < 0){
            //On l'ajoute
            query = "ALTER TABLE organisation_activites ADD COLUMN proprietes text not null default '';";
            // Existing rows get an empty string rather than NULL.
            db.execSQL(query);
        }
        //Fermeture de la requete
        c.close();
        //Fermeture de la base.
        db.close();
    }

    //Ajoute la colonne societe dans la table des activités
    protected void addColumnSocieteInActivite(String dbPath){
        //Création de la base de données.
        //S'il n'existe pas. il sera crée. Sinon, ouverture simplement.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);

        //Requete
        String query = "SELECT * FROM activites limit 1";
        Cursor c = db.rawQuery(query, null);
        //Si la colonne 'societe' n'existe pas
        if (c.getColumnIndex("societe") < 0){
            //On l'ajoute
            query = "ALTER TABLE activites ADD COLUMN societe integer not null default -1;";
            // Activities stored before this column existed get societe -1.
            db.execSQL(query);
        }
        //Fermeture de la requete
        c.close();
        //Fermeture de la base.
        db.close();
    }

    //Ajoute la colonne société dans la table des utilisateurs
    protected void addColumnsInUtilisateurs (){
        //Création de la base de données.
        //S'il n'existe pas. il sera crée. Sinon, ouverture simplement.
        final SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(Configuration.utilisateursBDDPath(app_), null);

        //Requete
        String query = "SELECT * FROM utilisateurs limit 1";
        // Same column check as the activity bases, applied to the single users base.
        Cursor c = db.rawQuery(query, null);
        //Si la colonne 'societe' n'existe pas
        if (c.getColumnIndex("societe") < 0){
            //On l'ajoute
            query = "ALTER TABLE utilisateurs ADD COLUMN societe integer not null default -1;";
            // Users stored before this column existed get societe -1.
            db.execSQL(query);
        }
        //Fermeture de la requete
        c.close();
        //Fermeture de la base.
        db.close();
    }

    //Ajout d'un historique de saisies, associé à chaque saisies
    protected void addIdHistoriqueInSaisies( final String basePath ){
        //Création de la base de données.
        //S'il n'existe pas. il sera crée. Sinon, ouverture simplement.
        final SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(basePath, null);

        //Requete
        String query = "SELECT * FROM saisies limit 1";
        final Cursor c = db.rawQuery(query, null);
        //Si la colonne 'id_historique_saisie' n'existe pas
        if (c.getColumnIndex("id_historique_saisie") < 0){
            //On l'ajoute
            query = "ALTER TABLE saisies ADD COLUMN id_historique_saisie integer default -1;";
            // Unlike the other added columns, this one has no NOT NULL. Existing rows get -1, but
            // an explicit NULL can still be stored.
            db.execSQL(query);
        }
        //Fermeture de la requete
        c.close();
        //Fermeture de la base.
        db.close();
    }

    //Ajout d'un historique de saisies, associé à chaque saisies photos
    protected void addIdHistoriqueInSaisiesPhotos( final String basePath ){
        //Création de la base de données.
        //S'il n'existe pas. il sera crée. Sinon, ouverture simplement.
        final SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(basePath, null);

        //Requete
        String query = "SELECT * FROM saisies_photos limit 1";
        final Cursor c = db.rawQuery(query, null);
        //Si la colonne 'id_historique_saisie_photo' n'existe pas
        if (c.getColumnIndex("id_historique_saisie_photo") < 0){
            //On l'ajoute
            query = "ALTER TABLE saisies_photos ADD COLUMN id_historique_saisie_photo integer default -1;";
            // Same rule as id_historique_saisie: default -1, NULL allowed.
            db.execSQL(query);
        }
        //Fermeture de la requete
        c.close();
        //Fermeture de la base.
        db.close();
    }

    //Ajout d'un historique de saisies, associé à chaque saisies images
    protected void addIdHistoriqueInSaisiesImages( final String basePath ){
        //Création de la base de données.
        //S'il n'existe pas. il sera crée. Sinon, ouverture simplement.
        final SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(basePath, null);

        //Requete
        String query = "SELECT * FROM saisies_images limit 1";
        final Cursor c = db.rawQuery(query, null);
        //Si la colonne 'id_historique_saisie_image' n'existe pas
        if (c.getColumnIndex("id_historique_saisie_image") < 0){
            //On l'ajoute
            query = "ALTER TABLE saisies_images ADD COLUMN id_historique_saisie_image integer default -1;";
            // Same rule as id_historique_saisie: default -1, NULL allowed.
            db.execSQL(query);
        }
        //Fermeture de la requete
        c.close();
        //Fermeture de la base.
        db.close();
    }

    //Configuration de la BDD des utilisateurs
    protected void configureUtilisateursBDD(int versionCode, int savedVersionCode){
        //Création de la base de données.
        //S'il n'existe pas. il sera crée. Sinon, ouverture simplement.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(Configuration.utilisateursBDDPath(app_), null);
        //Requete
        String query = "CREATE TABLE IF NOT EXISTS utilisateurs (id INTEGER PRIMARY KEY AUTOINCREMENT, login TEXT NOT NULL, sel TEXT NOT NULL, mdp_sale_hache TEXT NOT NULL, jeton TEXT NOT NULL, nom TEXT NOT NULL, prenom TEXT NOT NULL, service TEXT NOT NULL, droits INTEGER NOT NULL);";
        // The table must exist before addColumnsInUtilisateurs, because its SELECT would otherwise
        // fail. A freshly created table has no societe column, so the ALTER also runs once on a
        // new install.
        db.execSQL(query);
        //Fermeture de la base.
        db.close();
        //MAJ de la table utilisateurs
        addColumnsInUtilisateurs();
    }

    //Font Calibri
    public static Typeface calibriTypeFace(final Context context ){
        // The path is relative to the assets root. A new Typeface is created on each call, and a
        // missing asset makes createFromAsset throw.
        return Typeface.createFromAsset(context.getAssets(), TYPE_FACE_CALIBRI);
    }

    //Sauvegarde du last login
    public static void saveLastLogin(final Context context, final String login) {
        // This is the same "prefs" file that holds the version code.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(PREF_LAST_LOGIN, login).apply();
    }

    //Récupération du dernier login
    //Si aucun last login a été sauvegardé, la valeur rendu est une chaine vide.
    public static String getLastLogin(final Context context) {
        // Reads the same "prefs" file that saveLastLogin writes to.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREF_LAST_LOGIN, "");
    }

    //Test de la connexion à Internet
    public static boolean isOnline() {
        // The result is what testURL reports for the TEST endpoint on the server, not the device's
        // network state alone.
        return HttpRequest.testURL(TEST, CONNEXION_TIMEOUT);
    }
}
