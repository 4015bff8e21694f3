-- Stand-in for the app's server: activity 4, a permanent register shared by its users.
INSERT INTO activites (id, service, droits, proprietes, numeros_envoi_sms, adresse_envoi_email, societe) VALUES (4, 'Production', 1000, '{"permanente":true}', '+33600000004', '', 1);
INSERT INTO droit_activite (id_droit_activite, id_activite, utilisateur, collecte, validation, edition) VALUES (1, 4, 'alice', 1, 1, 1);
INSERT INTO droit_activite (id_droit_activite, id_activite, utilisateur, collecte, validation, edition) VALUES (2, 4, 'bob', 1, 0, 0);
INSERT INTO ensembles (id_ensemble, description) VALUES (0, 'Registre cuve');
INSERT INTO ensembles (id_ensemble, description) VALUES (1, 'Cuve C1');
INSERT INTO elements (id_element, description, etats, mini, maxi) VALUES (1, 'Niveau cuve (%)', '', 10, 95);
INSERT INTO elements (id_element, description, etats, etats_ecart) VALUES (2, 'Vanne de sortie', 'Ouverte,Fermée', '');
INSERT INTO elements (id_element, description, etats) VALUES (3, 'Visa', '&image|1');
INSERT INTO elements (id_element, description, etats, obligatoire) VALUES (4, 'Remarque', '&texte1', 0);
INSERT INTO organisation_activites (id, id_ensemble, id_parent, ordre) VALUES (1, 0, -1, 0);
INSERT INTO organisation_activites (id, id_ensemble, id_parent, ordre) VALUES (2, 1, 0, 1);
INSERT INTO organisation_activites (id, id_element, id_parent, ordre) VALUES (3, 1, 1, 1);
INSERT INTO organisation_activites (id, id_element, id_parent, ordre) VALUES (4, 2, 1, 2);
INSERT INTO organisation_activites (id, id_element, id_parent, ordre) VALUES (5, 3, 1, 3);
INSERT INTO organisation_activites (id, id_element, id_parent, ordre) VALUES (6, 4, 1, 4);
INSERT INTO images (id_image, image) VALUES (1, 'png:carre:#E1F5FE:600x300');
