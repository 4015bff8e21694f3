/*
 * Wraps one stored activity whose data lives in its own SQLite file: nearly every method opens
 * that file, runs one query or statement, and closes it again. Instances come from newInstance,
 * which reads the single activites row; the constructor then computes the completion percentage
 * from the saisies table. The lockout-state methods walk organisation_activites up and down the
 * tree and share two per-object caches, which resetConsignationAccelerator empties. Search methods
 * locate the first visible ensemble or element by RFID serial, barcode or description. Other
 * methods send the percentage, copy or delete saisies, and manage the photo folder and the
 * database file.
 */
package com.ixrira.noyau;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

public class ActiviteMemoriseeRef extends ActiviteRef {
  /**
   * Values written to activites.pourcentage_avancement_modified by sendPourcentage;
   * pourcentageAvancementModified reads any positive value as sent.
   */
  public final static int POURCENTAGE_AVANCEMENT_ENVOYE = 1;
  public final static int POURCENTAGE_AVANCEMENT_NON_ENVOYE = 0;
  public static Comparator<ActiviteMemoriseeRef> NomComparator = new Comparator<ActiviteMemoriseeRef>() {
    @Override
    public int compare(ActiviteMemoriseeRef o1, ActiviteMemoriseeRef o2) {
      return o1.nom_.compareTo(o2.nom_);
    }
  };

  /**
   * Orders activities by the earliest saisie date, with instance_ as tie-break so equal dates
   * still give a fixed order; each comparison opens both databases.
   */
  public static Comparator<ActiviteMemoriseeRef> DatePremiereSaisieComparator = new Comparator<ActiviteMemoriseeRef>() {
    @Override
    public int compare(ActiviteMemoriseeRef o1, ActiviteMemoriseeRef o2) {
      int comp = Long.valueOf(o1.dateSaisieMini()).compareTo(o2.dateSaisieMini());

      if (comp == 0)
        return (new Long(o1.instance_)).compareTo(o2.instance_);
      return comp;
    }
  };

  /**
   * Same as the previous comparator, but keyed on the latest saisie date.
   */
  public static Comparator<ActiviteMemoriseeRef> DateDerniereSaisieComparator = new Comparator<ActiviteMemoriseeRef>() {
    @Override
    public int compare(ActiviteMemoriseeRef o1, ActiviteMemoriseeRef o2) {
      int comp = Long.valueOf(o1.dateSaisieMaxi()).compareTo(o2.dateSaisieMaxi());

      if (comp == 0)
        return (new Long(o1.instance_)).compareTo(o2.instance_);
      return comp;
    }
  };

  /**
   * Counts for one subtree: mandatory, non-static elements, and how many of them have a saisie
   * row.
   */
  public static class AvancementEnsemble {
    public final int nbElements_, nbSaisies_;

    AvancementEnsemble(int nbElements, int nbSaisies) {
      nbElements_ = nbElements;
      nbSaisies_ = nbSaisies;
    }

    /**
     * Example: 2 of 3 gives round(66.67) = 67; an empty subtree counts as fully done (100).
     */
    public int pourcentageAvancement() {
      if (nbElements_ == 0)
        return 100;
      else
        return (int) Math.round(nbSaisies_ * 100.0 / nbElements_);
    }

    /**
     * Also true when nbElements_ is 0, since 0 >= 0.
     */
    public boolean allSaisiesDone() {
      return nbSaisies_ >= nbElements_;
    }
  }

  /**
   * Instance id; it names the photo sub-folder and breaks ties in the date comparators.
   */
  protected long instance_;
  /**
   * In-memory percentage; it is refreshed only by setPourcentage, not when saisies change.
   */
  protected int pourcentage_;
  protected String service_;
  protected int droits_;
  protected String sqliteFile_;
  protected OptionActivite proprietes_;
  protected String numeros_envoi_sms_;
  protected String adresse_envoi_email_;
  protected long societe_;
  /**
   * Plain flag, set by callers through its setter; nothing in this class reads the database for
   * it.
   */
  protected boolean existsInstanceActiviteEnCours_ = false;
  /**
   * Cache of the general-lockout result per element id (true means locked by a general lockout);
   * it is filled by the lockout methods and emptied by resetConsignationAccelerator.
   */
  private HashMap<Long, Boolean> elementsConsignesGeneral_ = new HashMap<Long, Boolean>();
  /**
   * Cache of isEnsembleConsigneTopBottom results per ensemble id (1 locked, 0 not).
   */
  private HashMap<Long, Integer> ensemblesConsignesEtats = new HashMap<Long, Integer>();

  /**
   * Private: only newInstance builds objects, after reading the activites row. The final
   * setPourcentage() opens the database, so sqliteFile_ must be assigned before it.
   */
  private ActiviteMemoriseeRef(long id, String description, long instance, String service,
                               int droits, String sqliteFile, String proprietes, String numeros_envoi_sms, String adresse_envoi_email, long societe) {
    super(id, description);
    instance_ = instance;
    pourcentage_ = POURCENTAGE_AVANCEMENT_NON_ENVOYE;
    service_ = service;
    droits_ = droits;
    sqliteFile_ = sqliteFile;
    proprietes_ = new OptionActivite(proprietes);
    numeros_envoi_sms_ = numeros_envoi_sms;
    adresse_envoi_email_ = adresse_envoi_email;
    societe_ = societe;
    setPourcentage();
  }

  /**
   * Reads the sent flag from the first activites row; if the query returns no row, it is treated
   * as 0 (not sent).
   */
  public boolean pourcentageAvancementModified() {
    synchronized (Globale.dbMutex) {
      SQLiteDatabase db = SQLiteDatabase.openDatabase(sqliteFile_, null, SQLiteDatabase.OPEN_READWRITE);
      SQLiteStatement req = db.compileStatement("select pourcentage_avancement_modified from activites limit 1;");
      long pcm;
      try {
        pcm = req.simpleQueryForLong();
      } catch (SQLiteDoneException e) {
        pcm = 0;
        Log.i("ActMem", "0");
      }
      db.close();
      return pcm > 0;
    }
  }

  /**
   * The update has no where clause, so it sets the flag on every activites row.
   */
  public void updatePourcentageAvancementModified(int pavm) {
    synchronized (Globale.dbMutex) {
      SQLiteDatabase db = SQLiteDatabase.openDatabase(sqliteFile_, null, SQLiteDatabase.OPEN_READWRITE);
      SQLiteStatement req = db.compileStatement("update activites set pourcentage_avancement_modified = ? ");
      req.bindLong(1, pavm);
      req.execute();
      db.close();
    }
  }

  public String numerosEnvoiSms() {
    return numeros_envoi_sms_;
  }

  public String adresseEnvoiEmail() {
    return adresse_envoi_email_;
  }

  public long instance() {
    return instance_;
  }

  public void setPourcentage(int p) {
    pourcentage_ = p;
  }

  public void setPourcentage() {
    setPourcentage(avancement());
  }

  public int pourcentage() {
    return pourcentage_;
  }

  public String service() {
    return service_;
  }

  public int droits() {
    return droits_;
  }

  public long societe() {
    return societe_;
  }

  public String sqliteFile() {
    return sqliteFile_;
  }

  public OptionActivite proprietes() {
    return proprietes_;
  }

  public boolean isExistsInstanceActiviteEnCours() {
    return existsInstanceActiviteEnCours_;
  }

  public void setExistsInstanceActiviteEnCours(boolean b) {
    existsInstanceActiviteEnCours_ = b;
  }

  /**
   * Depth-first search for any descendant saisie equal to "Consigné": element children are checked
   * directly and ensemble children by recursion, stopping at the first hit. Unlike
   * isEnsembleConsigneTopBottom, it applies no visibility filter and uses no cache.
   */
  public boolean containsDescendantConsigne(long enfant) {
    boolean trouve = false;
    // The first branch lists element children with their saisie value and precision; the union
    // adds ensemble children with an empty value and precision 0.
    String sql = "select o.id_ensemble, o.id_element, s.valeur, e.precision from elements e,  organisation_activites o " +
      "left join saisies s on o.id_element = s.id_element " +
      " where e.id_element = o.id_element and o.id_parent = " + enfant +
      " union select o.id_ensemble, o.id_element, '', 0 from organisation_activites o " +
      "where o.id_ensemble is not null " +
      " and o.id_parent = " + enfant;
    SQLiteDatabase db = SQLiteDatabase.openDatabase(sqliteFile_, null, SQLiteDatabase.OPEN_READWRITE);
    Cursor c = db.rawQuery(sql, new String[]{});

    if (c != null) {
      if (c.moveToFirst()) {
        Long id_ensemble, id_element;
        String val;
        do {
          id_ensemble = c.isNull(0) ? null : c.getLong(0);
          id_element = c.isNull(1) ? null : c.getLong(1);
          val = c.isNull(2) ? null : c.getString(2);
          if (id_element != null) {
            if (val != null) {
              if (val.equals("Consign\u00e9")) {
                trouve = true;
                break;
              }
            }
          } else if (id_ensemble != null) {
            // The recursive call opens the same file again while this cursor is still open.
            if (containsDescendantConsigne(id_ensemble)) {
              trouve = true;
              break;
            }
          }
        } while (c.moveToNext());
      }
      c.close();
    }
    db.close();
    return trouve;
  }

  /**
   * Sends the current in-memory percentage, then records the outcome in the database flag; the
   * result is true only when the send reported success.
   */
  public boolean sendPourcentage() {
    final int pourcentage = pourcentage();
    final String jeton = Globale.instance().jeton();
    final long id_activite = id_activite();
    final long instance = instance();
    Boolean envoye = new SavePourcentage(Configuration.SAVE_POURCENTAGE, pourcentage, jeton, id_activite, instance).send();
    int pavm = envoye ? POURCENTAGE_AVANCEMENT_ENVOYE : POURCENTAGE_AVANCEMENT_NON_ENVOYE;
    updatePourcentageAvancementModified(pavm);
    return pavm != POURCENTAGE_AVANCEMENT_NON_ENVOYE;
  }

  /**
   * Must be called after saisies change, otherwise the lockout methods keep returning stale cached
   * states.
   */
  public void resetConsignationAccelerator() {
    elementsConsignesGeneral_.clear();
    ensemblesConsignesEtats.clear();
  }

  /**
   * Returns 1 when every counted child of the ensemble is locked out and 0 otherwise, memoised in
   * ensemblesConsignesEtats. Element children count as locked if their own saisie is "Consigné" or
   * a general lockout covers them; ensemble children are checked by recursion.
   */
  public int isEnsembleConsigneTopBottom(long ensemble) {
    if (ensemblesConsignesEtats.containsKey(ensemble))
      return ensemblesConsignesEtats.get(ensemble);

    HashMap<Integer, Integer> consignes_par_precision = new HashMap<Integer, Integer>();
    HashMap<Integer, Integer> totaux_par_precision = new HashMap<Integer, Integer>();
    for (int i = 1; i <= 4; i++) {
      consignes_par_precision.put(i, 0);
      totaux_par_precision.put(i, 0);
    }

    String sql = "select o.id_ensemble, o.id_element, s.valeur, e.precision from elements e,  organisation_activites o " +
      "left join saisies s on o.id_element = s.id_element " +
      " where e.id_element = o.id_element and o.id_parent = " + ensemble +
      " union select o.id_ensemble, o.id_element, '', 0 from organisation_activites o " +
      "where o.id_ensemble is not null " +
      " and o.id_parent = " + ensemble;
    boolean est_consigne = false;
    SQLiteDatabase db = SQLiteDatabase.openDatabase(sqliteFile_, null, SQLiteDatabase.OPEN_READWRITE);
    Cursor c = db.rawQuery(sql, new String[]{});
    int elements_consignes = 0;
    int elements_total = 0;

    if (c != null) {
      if (c.moveToFirst()) {
        Long id_ensemble, id_element;
        String val;
        do {
          id_ensemble = c.isNull(0) ? null : c.getLong(0);
          id_element = c.isNull(1) ? null : c.getLong(1);
          val = c.isNull(2) ? null : c.getString(2);
          int precision = c.getInt(3);
          // Rows whose precision reaches CONSIGNATION_GENERALE_ELECTRIQUE are treated as hidden
          // and are neither counted nor checked.
          boolean ensemble_visible = precision < Configuration.CONSIGNATION_GENERALE_ELECTRIQUE;
          if (ensemble_visible) { // on ignore les éléments masqués
            // Precisions outside 1..4 (including the 0 given to ensemble rows) fall into bucket 1,
            // so every counted row lands in one of the four buckets.
            if (precision < 1 || precision > 4)
              precision = 1;
            boolean ignorer = false;
            if (id_element != null) {
              est_consigne = val != null && val.equals("Consign\u00e9");
              if (!est_consigne) {
                // A miss asks isEnsembleOuElementConsigneBottomTop and stores its verdict,
                // overwriting whatever that call itself cached for the element.
                if (!elementsConsignesGeneral_.containsKey(id_element)) {
                  est_consigne = isEnsembleOuElementConsigneBottomTop(null, id_element) > 0;
                  elementsConsignesGeneral_.put(id_element, est_consigne);
                } else
                  est_consigne = elementsConsignesGeneral_.get(id_element);
              }
            } else if (id_ensemble != null) est_consigne = isEnsembleConsigneTopBottom(id_ensemble) > 0;
            else ignorer = true;
            if (!ignorer) {
              if (est_consigne)
                consignes_par_precision.put(precision, consignes_par_precision.get(precision) + 1);
              totaux_par_precision.put(precision, totaux_par_precision.get(precision) + 1);
            }
          }
        } while (c.moveToNext());
      }
      c.close();
    }

    for (Integer i : totaux_par_precision.keySet()) {
      elements_total += totaux_par_precision.get(i);
      elements_consignes += consignes_par_precision.get(i);
    }
    // Example: 3 counted children with 2 locked gives 2 < 3, so 0. With no counted children, 0 < 0
    // is false, so an empty ensemble returns 1.
    int r = elements_consignes < elements_total ? 0 : 1;
    db.close();
    ensemblesConsignesEtats.put(ensemble, r);
    return r;
  }

  /**
   * Returns 1 if the first organisation row of the target has a "Consigné" saisie, 0 for any other
   * value, and -1 when there is no saisie. For 0 or -1, the general lockout is consulted; a result
   * of 2 means locked by an enclosing general lockout. Callers test the result with > 0.
   */
  public int isEnsembleOuElementConsigneBottomTop(Long ensemble, Long element) {
    int est_consigne = 0;

    String where_id_ensemble_ou_element = "";
    String joined = "";
    int precision = 0;
    if (ensemble != null) {
      where_id_ensemble_ou_element = " o.id_ensemble = " + ensemble;
      joined = " s.id_ensemble = o.id_ensemble ";
    } else if (element != null) {
      where_id_ensemble_ou_element = " o.id_element = " + element;
      // Only elements carry a precision; for an ensemble it stays 0, so the general check below
      // finds nothing by query.
      ElementRef e = new ElementRef(this, element);
      precision = e.precision();
      joined = " s.id_element = o.id_element ";
    }

    String sql = "select o.id, s.valeur from organisation_activites o left join saisies s on " +
      joined + " where " + where_id_ensemble_ou_element;
    SQLiteDatabase db = SQLiteDatabase.openDatabase(sqliteFile_, null, SQLiteDatabase.OPEN_READWRITE);
    Cursor c = db.rawQuery(sql, new String[]{});

    if (c != null) {
      if (c.moveToFirst()) {
        if (!c.isNull(1)) {
          String val = c.getString(1);
          est_consigne = val.equals("Consign\u00e9") ? 1 : 0;
        } else est_consigne = -1; //ensemble ou element non renseigne

        // A 0 is always replaced by the general result (0 or 2). A -1 is replaced only by 2, so an
        // element with no saisie and no general lockout stays -1.
        if (est_consigne == 0 || est_consigne == -1) {
          int est_consigne_tem = isEnsembleOuElementConsigneGeneral(ensemble, element, precision);
          if (est_consigne == 0 || est_consigne_tem == 2) est_consigne = est_consigne_tem;
        }
      }

      c.close();
    }
    db.close();
    return est_consigne;
  }

  /**
   * Returns 2 if a general lockout covers the target and 0 otherwise. It looks among the target's
   * siblings (rows sharing its id_parent) for an element whose precision equals precision +
   * CONSIGNATION_GENERALE_BASE and whose saisie is "Consigné"; if none is found, it climbs to the
   * parent ensemble and repeats with the same precision.
   */
  protected int isEnsembleOuElementConsigneGeneral(Long ensemble, Long element, int precision) {
    int est_consigne = 0;

    // Only a cached true short-circuits; a cached false still runs the query.
    if (element != null && elementsConsignesGeneral_.containsKey(element)) {
      boolean res = elementsConsignesGeneral_.get(element);
      if (res) {
        est_consigne = 2;
        return est_consigne;
      }
    }
    // Precision outside 1..4 skips the lookup, so the result stays 0 unless the cache already said
    // locked.
    if (precision >= 1 && precision <= 4) {
      String where_id_ensemble_ou_element = "";
      if (ensemble != null)
        where_id_ensemble_ou_element = " o1.id_ensemble = " + ensemble;
      else if (element != null)
        where_id_ensemble_ou_element = " o1.id_element = " + element;

      // The o1/o2 self-join pairs the target row with every row under the same parent, so the
      // target itself appears among the results.
      String sql = "select o2.id_parent, elt.precision, s.valeur from organisation_activites o1, " +
        " organisation_activites o2 " +
        " left join elements elt on o2.id_element = elt.id_element " +
        " left join saisies s on elt.id_element = s.id_element " +
        " where  o1.id_parent = o2.id_parent and " + where_id_ensemble_ou_element +
        " order by elt.precision desc"
      ;

      SQLiteDatabase db = SQLiteDatabase.openDatabase(sqliteFile_, null, SQLiteDatabase.OPEN_READWRITE);
      Cursor c = db.rawQuery(sql, new String[]{});
      if (c != null) {
        Long id_parent = null;
        if (c.moveToFirst()) {
          Integer prec;
          Long idp;
          do {
            if (!c.isNull(0))
              idp = c.getLong(0);
            else idp = null;
            if (idp != null)
              id_parent = idp;
            if (!c.isNull(1)) {
              prec = Integer.valueOf(c.getInt(1));
              // Example: a precision-2 element is covered by a sibling of precision 2 +
              // CONSIGNATION_GENERALE_BASE that holds "Consigné".
              if (prec == precision + Configuration.CONSIGNATION_GENERALE_BASE) {
                if (!c.isNull(2)) {
                  String val = c.getString(2);
                  if (val.equals("Consign\u00e9")) {
                    est_consigne = 2;
                    break;
                  }
                }
              }
            }
          } while (c.moveToNext());
          // id_parent is the last non-null parent seen. Recursion ends when a level has no row, so
          // no parent is found.
          if (est_consigne == 0 && id_parent != null)
            est_consigne = isEnsembleOuElementConsigneGeneral(id_parent, null, precision);
        }
        c.close();
      }
      db.close();
    }
    // Writes the verdict for element targets only; ensemble levels reached while climbing are not
    // cached.
    if (element != null) {
      boolean est_c = (est_consigne == 2) ? true : false;
      elementsConsignesGeneral_.put(element, est_c);
    }
    return est_consigne;
  }

  /**
   * The recursive CTE collects all descendants of the given parent id through nested ensembles.
   * count(e1) counts mandatory elements whose etats does not start with "&statique". count(e2)
   * counts those with a saisie row, because the left join leaves e2 null otherwise.
   */
  public AvancementEnsemble avancement(long ensemble) {
    SQLiteDatabase db = SQLiteDatabase.openDatabase(sqliteFile_, null, SQLiteDatabase.OPEN_READWRITE);
    String sql = "with recursive t as\n" +
      "            (\n" +
      "                select id_ensemble, id_element, id_parent from organisation_activites where id_parent = ?\n" +
      "                union all\n" +
      "                select o.id_ensemble, o.id_element, o.id_parent from organisation_activites o, t where o.id_parent = t.id_ensemble\n" +
      "            )\n" +
      "            select count(e1), count(e2)\n" +
      "            from (\n" +
      "                select t.id_element e1, s.id_element e2 from elements, t\n" +
      "                left join saisies s on t.id_element = s.id_element\n" +
      "                where elements.obligatoire <> 0 and " +
      "                 t.id_element is not null and elements.id_element = t.id_element and elements.etats not like ?)";

    // The first argument is the root parent id as text; the second is the LIKE pattern that
    // excludes static elements.
    Cursor c = db.rawQuery(sql, new String[]{"" + ensemble, "&statique%"});
    int nb_elements = 0, nb_saisies = 0;
    if (c.moveToFirst()) {
      nb_elements = c.getInt(0);
      nb_saisies = c.getInt(1);
    }
    c.close();
    db.close();

    return new AvancementEnsemble(nb_elements, nb_saisies);
  }

  /**
   * Returns min(date_saisie) over all saisies; the catch sets 0 when the query returns no row.
   */
  public long dateSaisieMini() {
    long res;
    SQLiteDatabase db = SQLiteDatabase.openDatabase(sqliteFile_, null, SQLiteDatabase.OPEN_READWRITE);
    SQLiteStatement req = db.compileStatement("select min(date_saisie) from saisies;");
    try {
      res = req.simpleQueryForLong();
    } catch (SQLiteDoneException e) {
      res = 0;
      Log.i("saisies", "0");
    }
    db.close();
    return res;
  }

  public long dateSaisieMaxi() {
    long res;
    SQLiteDatabase db = SQLiteDatabase.openDatabase(sqliteFile_, null, SQLiteDatabase.OPEN_READWRITE);
    SQLiteStatement req = db.compileStatement("select max(date_saisie) from saisies;");
    try {
      res = req.simpleQueryForLong();
    } catch (SQLiteDoneException e) {
      res = 0;
      Log.i("saisies", "0");
    }
    db.close();
    return res;
  }

  /**
   * Whole-activity percentage, taken from the subtree whose id_parent is 0.
   */
  public int avancement() {
    return avancement(0).pourcentageAvancement();
  }

  public boolean sqliteFileExists() {
    // Java monitors are reentrant, so supprimer can call this while it already holds dbMutex.
    synchronized (Globale.dbMutex) {
      File f = new File(sqliteFile_);
      return f.exists();
    }
  }

  /**
   * Deletes the photo folder named after instance_, found two directories above the database file,
   * then the database file itself. A failure deleting the photos is only printed and does not stop
   * the file deletion.
   */
  public void supprimer() {
    String path = (new File(sqliteFile_)).getParentFile().getParentFile().getAbsolutePath() + "/PHOTOS_FOLDER/" + instance_;
    try {
      Fichier.effacer(new File(path));
    } catch (IOException e) {
      e.printStackTrace();
    }
    Log.i("suppr", "suppprimer : " + path);

    synchronized (Globale.dbMutex) {
      if (sqliteFileExists())
        Fichier.deleteSQLiteFile(sqliteFile_);
    }
  }

  /**
   * Returns null when the file does not exist or activites has no row; otherwise builds the object
   * from the first row.
   */
  public static ActiviteMemoriseeRef newInstance(String sqliteFile) {
    boolean existe = (new File(sqliteFile)).exists();
    ActiviteMemoriseeRef res = null;
    if (existe) {
      SQLiteDatabase db = SQLiteDatabase.openDatabase(sqliteFile, null, SQLiteDatabase.OPEN_READWRITE);
      String sql = "SELECT id, description_activite, avancement, instance_activite , service, droits, proprietes, numeros_envoi_sms, adresse_envoi_email, societe " +
        " from activites";
      Cursor c = db.rawQuery(sql, new String[]{});
      if (c != null) {
        if (c.moveToFirst()) {
          long id_activite = c.getLong(0);
          String description_activite = c.getString(1);
          // The stored avancement column is read but discarded; the constructor recomputes the
          // percentage from the saisies instead.
          c.getDouble(2);
          long instance_activite = c.getLong(3);
          String service = c.getString(4);
          int droits = c.getInt(5);
          String proprietes = c.getString(6);
          String numeros_envoi_sms = c.getString(7);

          String adresse_envoi_email = c.getString(8);

          long societe = c.getLong(9);
          res = new ActiviteMemoriseeRef(id_activite, description_activite, instance_activite, service, droits,
            sqliteFile, proprietes, numeros_envoi_sms, adresse_envoi_email, societe);
        }

        c.close();
      }
      db.close();
    }
    return res;
  }

  /**
   * Scans ensembles and then elements in organisation_activites order, keeping the first visible
   * one whose stored serial matches. Both are lowercased and the stored value also loses its
   * colons, so stored "04:A1" matches "04a1" but not the input "04:a1". pe and pee keep the
   * matched rows' positions for the tie-break.
   */
  public OrganisationActivite.Item searchFirstItemByRfidSn(String rfidSn) {
    SQLiteDatabase db = SQLiteDatabase.openDatabase(sqliteFile_, null, SQLiteDatabase.OPEN_READWRITE);
    Cursor ce = db.rawQuery("select o.id, e.id_ensemble, e.rfid_sn from organisation_activites o, ensembles e " +
      "where o.id_ensemble = e.id_ensemble order by id asc", new String[]{});
    long idEnsemble = 0, idElement = 0, pe, pee;
    boolean trouveEnsemble = false, trouveElement = false;
    OrganisationActivite.Item r_ensemble = null, r_element = null, r = null;
    pe = -1;
    pee = -1;
    if (ce.moveToFirst()) {
      do {
        pe = ce.getLong(0);
        idEnsemble = ce.getLong(1);
        if (!ce.isNull(2)) {
          OrganisationActivite oa = new OrganisationActivite(this);
          oa.loadEnsemble(idEnsemble);
          if (oa.isVisible(true))
            if (ce.getString(2).toLowerCase().replace(":", "").equals(rfidSn.toLowerCase())) {
              trouveEnsemble = true;
              break;
            }
        }
      } while (ce.moveToNext());
    }

    if (trouveEnsemble)
      r_ensemble = new OrganisationActivite.Item(idEnsemble, OrganisationActivite.Item.TYPE_ENSEMBLE);

    Cursor ce2 = db.rawQuery("select o.id, e.id_element, e.rfid_sn from organisation_activites o, elements e " +
      "where o.id_element = e.id_element order by id asc", new String[]{});
    if (ce2.moveToFirst()) {
      do {
        pee = ce2.getLong(0);
        idElement = ce2.getLong(1);
        if (!ce2.isNull(2)) {
          OrganisationActivite oae = new OrganisationActivite(this);
          oae.loadElement(idElement);
          if (oae.isVisible(true) && ce2.getString(2).toLowerCase().replace(":", "").equals(rfidSn.toLowerCase())) {
            trouveElement = true;
            break;
          }
        }
      } while (ce2.moveToNext());
    }
    if (trouveElement)
      r_element = new OrganisationActivite.Item(idElement, OrganisationActivite.Item.TYPE_ELEMENT);

    // the item with the smallest position in organisation_activites wins
    if (r_ensemble == null)
      r = r_element;
    else if (r_element == null)
      r = r_ensemble;
    else {
      // Equal positions favour the element.
      if (pe >= pee)
        r = r_element;
      else
        r = r_ensemble;
    }

    ce.close();
    ce2.close();
    db.close();
    return r;
  }

  /**
   * Same two-pass search and tie-break as the RFID lookup, but it compares barcodes
   * case-insensitively with no colon stripping.
   */
  public OrganisationActivite.Item searchFirstItemByCodeBarre(String codeBarre) {
    SQLiteDatabase db = SQLiteDatabase.openDatabase(sqliteFile_, null, SQLiteDatabase.OPEN_READWRITE);
    Cursor ce = db.rawQuery("select o.id, e.id_ensemble, e.code_barre from organisation_activites o, ensembles e " +
      "where o.id_ensemble = e.id_ensemble order by id asc", new String[]{});
    long idEnsemble = 0, idElement = 0, pe, pee;
    boolean trouveEnsemble = false, trouveElement = false;
    OrganisationActivite.Item r_ensemble = null, r_element = null, r = null;
    pe = -1;
    pee = -1;
    if (ce.moveToFirst()) {
      do {
        pe = ce.getLong(0);
        idEnsemble = ce.getLong(1);
        if (!ce.isNull(2)) {
          OrganisationActivite oa = new OrganisationActivite(this);
          oa.loadEnsemble(idEnsemble);
          if (oa.isVisible(true))
            if (ce.getString(2).toLowerCase().equals(codeBarre.toLowerCase())) {
              trouveEnsemble = true;
              break;
            }
        }
      } while (ce.moveToNext());
    }

    if (trouveEnsemble)
      r_ensemble = new OrganisationActivite.Item(idEnsemble, OrganisationActivite.Item.TYPE_ENSEMBLE);

    Cursor ce2 = db.rawQuery("select o.id, e.id_element, e.code_barre from organisation_activites o, elements e " +
      "where o.id_element = e.id_element order by id asc", new String[]{});
    if (ce2.moveToFirst()) {
      do {
        pee = ce2.getLong(0);
        idElement = ce2.getLong(1);
        if (!ce2.isNull(2)) {
          OrganisationActivite oae = new OrganisationActivite(this);
          oae.loadElement(idElement);
          if (oae.isVisible(true) && ce2.getString(2).toLowerCase().equals(codeBarre.toLowerCase())) {
            trouveElement = true;
            break;
          }
        }
      } while (ce2.moveToNext());
    }
    if (trouveElement)
      r_element = new OrganisationActivite.Item(idElement, OrganisationActivite.Item.TYPE_ELEMENT);

    // the item with the smallest position in organisation_activites wins
    if (r_ensemble == null)
      r = r_element;
    else if (r_element == null)
      r = r_ensemble;
    else {
      if (pe >= pee)
        r = r_element;
      else
        r = r_ensemble;
    }

    ce.close();
    ce2.close();
    db.close();
    return r;
  }

  /**
   * Same two-pass search, matching any visible ensemble or element whose description contains
   * texteRech, ignoring case.
   */
  public OrganisationActivite.Item searchFirstItem(String texteRech) {
    SQLiteDatabase db = SQLiteDatabase.openDatabase(sqliteFile_, null, SQLiteDatabase.OPEN_READWRITE);
    // texteRech is wrapped in % for a substring LIKE, so any % or _ it contains also acts as a
    // wildcard.
    Cursor ce = db.rawQuery("select o.id, e.id_ensemble from organisation_activites o, ensembles e " +
      "where o.id_ensemble = e.id_ensemble and lower(e.description) " +
      "like lower(?) order by id asc", new String[]{"%" + texteRech + "%"});
    long idEnsemble = 0, idElement = 0, pe, pee;
    boolean trouveEnsemble = false, trouveElement = false;
    OrganisationActivite.Item r_ensemble = null, r_element = null, r = null;
    pe = -1;
    pee = -1;
    if (ce.moveToFirst()) {
      do {
        pe = ce.getLong(0);
        idEnsemble = ce.getLong(1);
        OrganisationActivite oa = new OrganisationActivite(this);
        oa.loadEnsemble(idEnsemble);
        if (oa.isVisible(true)) {
          trouveEnsemble = true;
          break;
        }
      } while (ce.moveToNext());
    }

    if (trouveEnsemble)
      r_ensemble = new OrganisationActivite.Item(idEnsemble, OrganisationActivite.Item.TYPE_ENSEMBLE);

    Cursor ce2 = db.rawQuery("select o.id, e.id_element from organisation_activites o, elements e " +
      "where o.id_element = e.id_element and lower(e.description) " +
      "like lower(?) order by id asc", new String[]{"%" + texteRech + "%"});
    if (ce2.moveToFirst()) {
      do {
        pee = ce2.getLong(0);
        idElement = ce2.getLong(1);
        OrganisationActivite oae = new OrganisationActivite(this);
        oae.loadElement(idElement);
        if (oae.isVisible(true)) {
          trouveElement = true;
          break;
        }
      } while (ce2.moveToNext());
    }
    if (trouveElement)
      r_element = new OrganisationActivite.Item(idElement, OrganisationActivite.Item.TYPE_ELEMENT);

    // the item with the smallest position in organisation_activites wins
    if (r_ensemble == null)
      r = r_element;
    else if (r_element == null)
      r = r_ensemble;
    else {
      if (pe >= pee)
        r = r_element;
      else
        r = r_ensemble;
    }

    ce.close();
    ce2.close();
    db.close();
    return r;
  }

  /**
   * Based on the activity's option flags; any of permanent, lockout or storage counts.
   */
  public boolean isPermanenteParProprietes() {
    return proprietes().permanente() || proprietes().consignation() || proprietes().stockage();
  }

  /**
   * Based only on the location of the file: true when its parent directory is named
   * BASES_ACTIVITES_PERMANENTES.
   */
  public boolean isPermanente() {
    return (new File(sqliteFile_)).getAbsoluteFile().getParentFile().getName().equals("BASES_ACTIVITES_PERMANENTES");
  }

  public String photosInstanceFolder(Context c) {
    return Configuration.photosFolder(c) + "/" + instance_;
  }

  public void createPhotosInstanceFolderIfNotExists(Context c) {
    Fichier.createDirIfNotExist(photosInstanceFolder(c));
  }

  public void removePhotosFolder(Context c) {
    String photosInst = photosInstanceFolder(c);
    File f = new File(photosInst);
    try {
      Fichier.effacer(f);
    } catch (IOException e) {
      Log.i("dir", "removePhotosFolder : " + photosInst + " fails.");
    }
  }

  /**
   * Exact match on the whole etats value, so an element whose etats holds other text besides this
   * flag is not counted.
   */
  public boolean yaElementCoordonnesGPS() {

    SQLiteDatabase db = SQLiteDatabase.openDatabase(sqliteFile(), null, SQLiteDatabase.OPEN_READWRITE);
    SQLiteStatement req = db.compileStatement("select count(*) from elements where etats = ?");
    req.bindString(1, "&coordonnees_gps");
    long c = req.simpleQueryForLong();
    db.close();
    return c > 0;
  }

  public boolean existsElementInOrganisationActivite(long element) {

    SQLiteDatabase db = SQLiteDatabase.openDatabase(sqliteFile(), null, SQLiteDatabase.OPEN_READWRITE);
    SQLiteStatement req = db.compileStatement("select count(*) from organisation_activites where id_element = ?");
    req.bindLong(1, element);
    long c = req.simpleQueryForLong();
    db.close();
    return c > 0;

  }

  /**
   * Creates an empty saisie, stamped with the token and time, for every element placed strictly
   * between the two organisation rows; both endpoints are excluded, and elements that already load
   * a saisie are left alone.
   */
  public void fillElements(OrganisationActivite idDe, OrganisationActivite idA) {
    SQLiteDatabase db = SQLiteDatabase.openDatabase(sqliteFile(), null, SQLiteDatabase.OPEN_READWRITE);
    Cursor c = db.rawQuery("select id_element from organisation_activites where id_element is not null and id > ? and id < ? order by id asc",
      new String[]{"" + idDe.id(), "" + idA.id()});
    if (c != null) {
      if (c.moveToFirst()) {
        do {
          if (!c.isNull(0)) {
            long idElement = c.getLong(0);
            SaisieRef s = new SaisieRef(this);
            if (!s.load(idElement, 0))
              s.saveWithTokenAndTime();

          }
        } while (c.moveToNext());
      }
      c.close();
    }
    db.close();
  }

  /**
   * Imports every saisie from the source file into dest and writes each one, then copies photos
   * and images and updates their incrementation counters. Finally it refreshes dest's in-memory
   * percentage, which must follow the saisie writes for the count to include them.
   */
  public static ArrayList<SaisieRef> exportSaisiesTo(String sqliteFileImport, ActiviteMemoriseeRef dest) {
    ArrayList<SaisieRef> l = SaisieRef.importAllSaisies(sqliteFileImport, dest);
    for (SaisieRef s : l)
      s.replace();
    SaisiePhoto.copyAll(sqliteFileImport, dest);
    SaisiePhoto.updateIncrementation(sqliteFileImport, dest.sqliteFile());
    SaisieImage.copyAll(sqliteFileImport, dest);
    SaisieImage.updateIncrementation(sqliteFileImport, dest.sqliteFile());
    dest.setPourcentage();
    return l;
  }

  public ArrayList<SaisieRef> exportSaisiesTo(ActiviteMemoriseeRef dest) {
    return ActiviteMemoriseeRef.exportSaisiesTo(sqliteFile(), dest);
  }

  /**
   * Empties the three saisie tables; pourcentage_ and the lockout caches keep their old values
   * until setPourcentage and resetConsignationAccelerator are called.
   */
  public void deleteAllSaisies() {
    SQLiteDatabase db = SQLiteDatabase.openDatabase(sqliteFile(), null, SQLiteDatabase.OPEN_READWRITE);
    db.execSQL("delete from saisies");
    db.execSQL("delete from saisies_photos");
    db.execSQL("delete from saisies_images");
    db.close();
  }
}
