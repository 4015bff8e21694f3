-- Stand-in for the app's server: tables of a saisies update file (getLastSaisiesActivitePermanente).
CREATE TABLE saisies (id INTEGER PRIMARY KEY AUTOINCREMENT, date_saisie INTEGER, valeur TEXT, observations TEXT NOT NULL DEFAULT '', photos TEXT NOT NULL DEFAULT '', id_element INTEGER, id_ensemble INTEGER, utilisateur TEXT NOT NULL DEFAULT '', transfered INTEGER NOT NULL DEFAULT 1, id_historique_saisie INTEGER DEFAULT -1);
CREATE TABLE saisies_photos (id_photo INTEGER PRIMARY KEY, date_transfert INTEGER NOT NULL DEFAULT 1, id_historique_saisie_photo INTEGER DEFAULT -1, photo BLOB);
CREATE TABLE saisies_images (id_saisie_image INTEGER PRIMARY KEY, date_transfert INTEGER NOT NULL DEFAULT 1, id_historique_saisie_image INTEGER DEFAULT -1, image BLOB);
CREATE TABLE incrementation (id INTEGER PRIMARY KEY, last_id_photo INTEGER NOT NULL DEFAULT 0, last_id_image INTEGER NOT NULL DEFAULT 0);
INSERT INTO incrementation (id, last_id_photo, last_id_image) VALUES (0, 0, 0);
