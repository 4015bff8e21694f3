-- Stand-in for the app's server: activity 2, a planned safety round in inspection mode showing previous values, carrying non-conforming ones, alerting by e-mail.
INSERT INTO activites (id, service, droits, proprietes, numeros_envoi_sms, adresse_envoi_email, societe) VALUES (2, 'Sécurité', 1000, '{"affichage_valeurs_precedentes":true,"avec_valeurs_non_conformes":true,"inspection":true,"alerte_par_mail":true}', '+33600000002', 'securite@exemple.test', 1);
INSERT INTO droit_activite (id_droit_activite, id_activite, utilisateur, collecte, validation, edition) VALUES (1, 2, 'alice', 1, 1, 1);
INSERT INTO droit_activite (id_droit_activite, id_activite, utilisateur, collecte, validation, edition) VALUES (2, 2, 'bob', 1, 0, 0);
INSERT INTO ensembles (id_ensemble, description) VALUES (0, 'Ronde de sécurité');
INSERT INTO ensembles (id_ensemble, description) VALUES (1, 'Extérieur');
INSERT INTO ensembles (id_ensemble, description) VALUES (2, 'Intérieur');
INSERT INTO elements (id_element, description, etats, etats_ecart) VALUES (1, 'Portail fermé', 'Oui,Non', 'Non');
INSERT INTO elements (id_element, description, precision, etats, mini, maxi) VALUES (2, 'Température extérieure', 1, '', -10, 40);
INSERT INTO elements (id_element, description, etats, etats_ecart) VALUES (3, 'Alarme active', 'Oui,Non', 'Non');
INSERT INTO elements (id_element, description, etats, obligatoire) VALUES (4, 'Observations', '&texte1', 0);
INSERT INTO organisation_activites (id, id_ensemble, id_parent, ordre) VALUES (1, 0, -1, 0);
INSERT INTO organisation_activites (id, id_ensemble, id_parent, ordre) VALUES (2, 1, 0, 1);
INSERT INTO organisation_activites (id, id_element, id_parent, ordre) VALUES (3, 1, 1, 1);
INSERT INTO organisation_activites (id, id_element, id_parent, ordre) VALUES (4, 2, 1, 2);
INSERT INTO organisation_activites (id, id_ensemble, id_parent, ordre) VALUES (5, 2, 0, 2);
INSERT INTO organisation_activites (id, id_element, id_parent, ordre) VALUES (6, 3, 2, 1);
INSERT INTO organisation_activites (id, id_element, id_parent, ordre) VALUES (7, 4, 2, 2);
