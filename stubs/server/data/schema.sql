-- Stand-in for the app's server: tables of an activity file, as the app reads them.
CREATE TABLE activites (id INTEGER NOT NULL, description_activite TEXT NOT NULL DEFAULT '', avancement REAL NOT NULL DEFAULT 0, instance_activite INTEGER NOT NULL DEFAULT 0, service TEXT NOT NULL DEFAULT '', droits INTEGER NOT NULL DEFAULT 0, proprietes TEXT NOT NULL DEFAULT '', numeros_envoi_sms TEXT NOT NULL DEFAULT '', adresse_envoi_email TEXT NOT NULL DEFAULT '', societe INTEGER NOT NULL DEFAULT -1, numero_version INTEGER NOT NULL DEFAULT 0, pourcentage_avancement_modified INTEGER NOT NULL DEFAULT 0);
CREATE TABLE elements (id_element INTEGER PRIMARY KEY, description TEXT NOT NULL DEFAULT '', precision INTEGER NOT NULL DEFAULT 0, etats TEXT NOT NULL DEFAULT '', mini REAL, maxi REAL, instructions TEXT NOT NULL DEFAULT '', etats_ecart TEXT, envoi_sms INTEGER NOT NULL DEFAULT 0, valeur_precedente TEXT, rfid_sn TEXT, code_barre TEXT, obligatoire INTEGER NOT NULL DEFAULT 1);
CREATE TABLE ensembles (id_ensemble INTEGER PRIMARY KEY, description TEXT NOT NULL DEFAULT '', instructions TEXT NOT NULL DEFAULT '', rfid_sn TEXT, code_barre TEXT);
CREATE TABLE organisation_activites (id INTEGER PRIMARY KEY, id_element INTEGER, id_ensemble INTEGER, id_parent INTEGER NOT NULL, ordre INTEGER NOT NULL DEFAULT 0, fond_ecran TEXT NOT NULL DEFAULT '', icone TEXT NOT NULL DEFAULT '', proprietes TEXT NOT NULL DEFAULT '');
CREATE TABLE saisies (id INTEGER PRIMARY KEY AUTOINCREMENT, date_saisie INTEGER NOT NULL DEFAULT 0, id_ensemble INTEGER, id_element INTEGER, valeur TEXT, observations TEXT NOT NULL DEFAULT '', photos TEXT NOT NULL DEFAULT '', timestamp INTEGER NOT NULL DEFAULT -1, date_transfert INTEGER NOT NULL DEFAULT -1, utilisateur TEXT NOT NULL DEFAULT '', transfered INTEGER NOT NULL DEFAULT 0, id_historique_saisie INTEGER DEFAULT -1);
CREATE TABLE saisies_photos (id_photo INTEGER PRIMARY KEY, date_transfert INTEGER NOT NULL DEFAULT -1, photo BLOB, photo_originale BLOB, id_historique_saisie_photo INTEGER DEFAULT -1);
CREATE TABLE saisies_images (id_saisie_image INTEGER PRIMARY KEY, image BLOB, date_transfert INTEGER NOT NULL DEFAULT -1, id_historique_saisie_image INTEGER DEFAULT -1);
CREATE TABLE incrementation (id INTEGER PRIMARY KEY, last_id_photo INTEGER NOT NULL DEFAULT 0, last_id_image INTEGER NOT NULL DEFAULT 0);
CREATE TABLE droit_activite (id_droit_activite INTEGER PRIMARY KEY, id_activite INTEGER NOT NULL, utilisateur TEXT NOT NULL, collecte INTEGER NOT NULL, validation INTEGER NOT NULL, edition INTEGER NOT NULL);
CREATE TABLE images (id_image INTEGER PRIMARY KEY, image BLOB);
CREATE TABLE icones (id_icone INTEGER PRIMARY KEY, icone BLOB);
CREATE TABLE fond_ecrans (id_fond INTEGER PRIMARY KEY, fond BLOB);
CREATE TABLE instructions (id_instruction INTEGER PRIMARY KEY, instruction BLOB);
INSERT INTO incrementation (id, last_id_photo, last_id_image) VALUES (0, 0, 0);
