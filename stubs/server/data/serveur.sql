-- Stand-in for the app's server: its own store, with the sample users and activities.
-- Passwords are kept as md5 of the lowercased password: alice / alice2024, bob / bob2024.
CREATE TABLE utilisateurs (login TEXT PRIMARY KEY, mdp_hache TEXT NOT NULL, nom TEXT NOT NULL, prenom TEXT NOT NULL, service TEXT NOT NULL, droits INTEGER NOT NULL, societe INTEGER NOT NULL, numero_serie_nfc TEXT);
CREATE TABLE jetons (jeton TEXT PRIMARY KEY, login TEXT NOT NULL, date_creation TEXT NOT NULL);
CREATE TABLE activites (id INTEGER PRIMARY KEY, nom TEXT NOT NULL, version INTEGER NOT NULL, nouvelle INTEGER NOT NULL DEFAULT 0, planifiee INTEGER NOT NULL DEFAULT 0);
CREATE TABLE instances (instance INTEGER PRIMARY KEY AUTOINCREMENT, id_activite INTEGER NOT NULL, login TEXT, permanente INTEGER NOT NULL DEFAULT 0, pourcentage INTEGER NOT NULL DEFAULT 0, terminee INTEGER NOT NULL DEFAULT 0, ll_date_saisie TEXT);
CREATE TABLE saisies (numero INTEGER PRIMARY KEY AUTOINCREMENT, instance INTEGER NOT NULL, id_activite INTEGER, id_local INTEGER, id_element INTEGER, id_ensemble INTEGER, date_saisie INTEGER, valeur TEXT, observations TEXT, photos TEXT, login TEXT);
CREATE TABLE saisies_photos (numero INTEGER PRIMARY KEY AUTOINCREMENT, instance INTEGER NOT NULL, id_photo INTEGER NOT NULL, id_element INTEGER, id_ensemble INTEGER, photo BLOB, login TEXT);
CREATE TABLE saisies_images (numero INTEGER PRIMARY KEY AUTOINCREMENT, instance INTEGER NOT NULL, id_saisie_image INTEGER NOT NULL, id_element INTEGER, image BLOB, login TEXT);
CREATE TABLE dispo_sms (login TEXT PRIMARY KEY, dispo TEXT NOT NULL);
CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, login TEXT, numeros TEXT, texte TEXT, nb_images INTEGER);
CREATE TABLE messages_images (id_message INTEGER NOT NULL, nom TEXT NOT NULL, image BLOB);
INSERT INTO utilisateurs VALUES ('alice', '28db548ac69921eca66afe7de34f67f5', 'Martin', 'Alice', 'Maintenance', 19999, 1, '04A1B2C3D4E5F6');
INSERT INTO utilisateurs VALUES ('bob', '77aed492c6707e62863e0a0e25fc0c8c', 'Durand', 'Bob', 'Production', 1000, 1, NULL);
INSERT INTO activites VALUES (1, 'Tournée standard', 3, 1, 0);
INSERT INTO activites VALUES (2, 'Ronde de sécurité', 1, 0, 1);
INSERT INTO activites VALUES (3, 'Consignation ligne 1', 1, 1, 0);
INSERT INTO activites VALUES (4, 'Registre cuve', 2, 0, 0);
INSERT INTO instances (instance, id_activite, login, permanente, pourcentage, terminee) VALUES (400, 2, 'bob', 0, 100, 1);
INSERT INTO instances (instance, id_activite, login, permanente, pourcentage, terminee) VALUES (500, 4, 'alice', 1, 50, 0);
INSERT INTO saisies (instance, id_activite, id_local, id_element, date_saisie, valeur, observations, photos, login) VALUES (400, 2, 1, 1, 20250106070000, 'Non', 'Serrure bloquée', '', 'bob');
INSERT INTO saisies (instance, id_activite, id_local, id_element, date_saisie, valeur, observations, photos, login) VALUES (400, 2, 2, 2, 20250106070200, '12.5', '', '', 'bob');
INSERT INTO saisies (instance, id_activite, id_local, id_element, date_saisie, valeur, observations, photos, login) VALUES (400, 2, 3, 3, 20250106070500, 'Oui', '', '', 'bob');
INSERT INTO saisies (instance, id_activite, id_local, id_element, date_saisie, valeur, observations, photos, login) VALUES (500, 4, 1, 1, 20250107080000, '42', '', '', 'alice');
INSERT INTO saisies (instance, id_activite, id_local, id_element, date_saisie, valeur, observations, photos, login) VALUES (500, 4, 2, 2, 20250107080500, 'Ouverte', 'Débit normal', '', 'alice');
INSERT INTO saisies (instance, id_activite, id_local, id_ensemble, date_saisie, valeur, observations, photos, login) VALUES (500, 4, 3, 1, 20250107081000, '', 'Cuve propre', '', 'bob');
