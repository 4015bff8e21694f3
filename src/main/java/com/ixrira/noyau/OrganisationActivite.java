/*
 * Reads rows of the organisation_activites table, where each row places either an element or an
 * ensemble under a parent ensemble, with an order, a background name, an icon and a properties
 * string. An instance is filled by load, loadElement or loadEnsemble; each of these opens the
 * activity's SQLite file, reads one row and closes the file. The navigation methods (nextItem,
 * childItem and nextItemNotDone) then query other rows relative to the loaded one and return small
 * Item values. nextItem skips rows that the conditional display in their properties hides, or that
 * one of their ancestor ensembles hides. nextItemNotDone keeps calling nextItem until it reaches
 * an item whose entry is not yet complete.
 */
package com.ixrira.noyau;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;

import java.io.Serializable;
import java.util.HashSet;

public class OrganisationActivite implements Serializable
{
  /**
   * Holds the element id or ensemble id that a row points at, together with a type code; it does
   * not hold the organisation row id.
   */
  public static class Item
  {
    public static final int TYPE_ENSEMBLE = 0;
    public static final int TYPE_ELEMENT = 1;

    /**
     * type is expected to be TYPE_ENSEMBLE or TYPE_ELEMENT; with any other value, both isEnsemble
     * and isElement return false.
     */
    public Item (final long id, final int type)
    {
      id_ = id;
      type_ = type;
    }

    public long id ()
    {
      return id_;
    }

    public boolean isEnsemble ()
    {
      return type_ == TYPE_ENSEMBLE;
    }

    public boolean isElement ()
    {
      return type_ == TYPE_ELEMENT;
    }

    public final long id_;
    public final int type_;
  }

  /**
   * Scans the rows whose organisation id is greater than id_, in ascending id order, so "next"
   * follows row ids rather than ordre_ or the parent. Each row is loaded into a fresh instance
   * from its element column, or from its ensemble column when the element column is null. The
   * first row that passes isVisible(true) is returned, which checks its own condition and every
   * ancestor's. Returns null when no later row is visible. The database is opened and closed per
   * call, and each load inside the loop opens its own connection as well.
   */
  public Item nextItem ()
  {
    Item item = null;

    final SQLiteDatabase database = SQLiteDatabase.openDatabase (activite_.sqliteFile (), null, SQLiteDatabase.OPEN_READWRITE);
    Cursor cursor = database.rawQuery ("select id_element, id_ensemble from organisation_activites where id > ? order by id asc", new String [] {"" + id_});
    if (cursor != null)
    {
      if (cursor.moveToFirst ())
      {
        do
        {
          OrganisationActivite organisation_activite = new OrganisationActivite (activite ());
          // Stays at -1 when both columns are null, so the test below rejects such rows.
          long id = -1;
          int type = -1;
          if (!cursor.isNull (0))
          {
            id = cursor.getLong (0);
            organisation_activite.loadElement (id);
            type = Item.TYPE_ELEMENT;
          }
          else if (!cursor.isNull (1))
          {
            id = cursor.getLong (1);
            organisation_activite.loadEnsemble (id);
            type = Item.TYPE_ENSEMBLE;
          }
          // Example: called with id_ = 4, where row 5 (element 12) is hidden and row 6 (ensemble
          // 3) is visible, the method returns Item(3, TYPE_ENSEMBLE).
          if (organisation_activite.isVisible (true) && id >= 0 && (type == Item.TYPE_ELEMENT || type == Item.TYPE_ENSEMBLE))
          {
            item = new Item (id, type);
            break;
          }
        } while (cursor.moveToNext ());
      }
      cursor.close ();
    }
    database.close ();
    return item;
  }

  /**
   * Only an instance holding an ensemble can have children. Returns the child row with the lowest
   * id, without any visibility check, and returns null for an element or for an ensemble with no
   * children.
   */
  public Item childItem ()
  {
    Item item = null;

    if (id_ensemble_ != null)
    {
      final SQLiteDatabase database = SQLiteDatabase.openDatabase (activite_.sqliteFile (), null, SQLiteDatabase.OPEN_READWRITE);
      // id_parent holds the parent's ensemble id, not its organisation row id, which is why
      // isVisible looks up the parent with loadEnsemble.
      Cursor cursor = database.rawQuery ("select id_element, id_ensemble from organisation_activites where id_parent = ? order by id asc limit 1", new String [] {"" + id_ensemble_});
      if (cursor != null)
      {
        if (cursor.moveToFirst ())
        {
          if (!cursor.isNull (0))
          {
            long id = cursor.getLong (0);
            item = new Item (id, Item.TYPE_ELEMENT);
          }
          else if (!cursor.isNull (1))
          {
            long id = cursor.getLong (1);
            item = new Item (id, Item.TYPE_ENSEMBLE);
          }
        }
        cursor.close ();
      }
      database.close ();
    }
    return item;
  }

  /**
   * Joins the rows under the ensemble with the elements table and returns the id of the first
   * element whose precision equals CONSIGNATION_GENERALE_ACTIVEE, or null when there is none. The
   * query has no order by, so when several elements match, SQLite decides which one is returned.
   * Uses the caller's database and leaves it open.
   */
  public static Long findConsignationGeneraleInEnsemble (final SQLiteDatabase database, final long id_ensemble)
  {
    Long id_element = null;
    Cursor cursor = database.rawQuery ("select e.id_element from organisation_activites o, elements e  where o.id_element = e.id_element and o.id_parent = ? and e.precision = ? ",
    new String [] {"" + id_ensemble, "" + Configuration.CONSIGNATION_GENERALE_ACTIVEE});
    if (cursor != null)
    {
      if (cursor.moveToFirst ())
      {
        if (!cursor.isNull (0))
        {
          id_element = cursor.getLong (0);
        }
      }
      cursor.close ();
    }
    return id_element;
  }

  /**
   * Both isElement and isEnsemble are false on a fresh instance; they reflect which column load
   * filled.
   */
  public boolean isElement ()
  {
    return id_element_ != null;
  }

  public boolean isEnsemble ()
  {
    return id_ensemble_ != null;
  }

  public Long idElement ()
  {
    return id_element_;
  }

  public Long idEnsemble ()
  {
    return id_ensemble_;
  }

  /**
   * simpleQueryForLong throws SQLiteDoneException when the element has no row, and loadElement
   * relies on catching that. The try-with-resources block closes the statement.
   */
  public static long idOrganisationActiviteElement (final SQLiteDatabase database, final long id_element)
  {
    try (final SQLiteStatement statement = database.compileStatement ("select id from organisation_activites where id_element = ?"))
    {
      statement.bindLong (1, id_element);
      return statement.simpleQueryForLong ();
    }
  }

  /**
   * Loads the row of the element first, then continues from it; returns null when the element has
   * no row.
   */
  public static Item nextItemNotDone (ElementRef element_ref)
  {
    final ActiviteMemoriseeRef activite_ref = element_ref.activite ();
    final OrganisationActivite organisation_activite = new OrganisationActivite (activite_ref);
    return organisation_activite.loadElement (element_ref.idElement ()) ? organisation_activite.nextItemNotDone () : null;
  }

  public static Item nextItem (ElementRef element_ref)
  {
    final ActiviteMemoriseeRef activite_ref = element_ref.activite ();
    final OrganisationActivite organisation_activite = new OrganisationActivite (activite_ref);
    return organisation_activite.loadElement (element_ref.idElement ()) ? organisation_activite.nextItem () : null;
  }

  public boolean loadElement (final long id_element)
  {
    boolean ok = false;

    final SQLiteDatabase database = SQLiteDatabase.openDatabase (activite_.sqliteFile (), null, SQLiteDatabase.OPEN_READWRITE);
    try
    {
      // When no row matches, the exception skips load, leaves ok false and still reaches the close
      // call below.
      long id = idOrganisationActiviteElement (database, id_element);
      ok = load (database, id);
    }
    catch (SQLiteDoneException e)
    {

    }
    database.close ();
    return ok;
  }

  /**
   * Same lookup as idOrganisationActiviteElement, keyed on the ensemble column; it throws
   * SQLiteDoneException when nothing matches.
   */
  public static long idOrganisationActiviteEnsemble (final SQLiteDatabase database, final long id_ensemble)
  {
    try (final SQLiteStatement statement = database.compileStatement ("select id from organisation_activites where id_ensemble = ?"))
    {
      statement.bindLong (1, id_ensemble);
      return statement.simpleQueryForLong ();
    }
  }

  public boolean loadEnsemble (final long id_ensemble)
  {
    boolean ok = false;

    final SQLiteDatabase database = SQLiteDatabase.openDatabase (activite_.sqliteFile (), null, SQLiteDatabase.OPEN_READWRITE);
    try
    {
      long id = idOrganisationActiviteEnsemble (database, id_ensemble);
      ok = load (database, id);
    }
    catch (SQLiteDoneException e)
    {

    }
    database.close ();
    return ok;
  }

  /**
   * Fills the fields from the row with organisation id id and returns false when no such row
   * exists, leaving every field unchanged. Nullable text and id columns are assigned only when
   * they are not null, so a field already set keeps its earlier value.
   */
  private boolean load (final SQLiteDatabase database, final long id)
  {
    boolean ok = false;

    Cursor cursor = database.rawQuery ("select id_element, id_ensemble, id_parent, ordre, fond_ecran, icone, proprietes from organisation_activites where id = ?", new String [] {"" + id});
    if (cursor != null)
    {
      if (cursor.moveToFirst ())
      {
        id_ = id;
        if (!cursor.isNull (0))  id_element_ = cursor.getLong (0);
        if (!cursor.isNull (1))  id_ensemble_ = cursor.getLong (1);
        id_parent_ = cursor.getLong (2);
        ordre_ = cursor.getInt (3);
        if (!cursor.isNull (4))  fond_ecran_ = cursor.getString (4);
        if (!cursor.isNull (5))  icone_ = cursor.getString (5);
        if (!cursor.isNull (6))  proprietes_ = cursor.getString (6);
        ok = true;
      }
      cursor.close ();
    }
    return ok;
  }

  /**
   * Loads by organisation row id rather than by element or ensemble id, using its own connection.
   */
  public boolean load (final long id)
  {
    final SQLiteDatabase database = SQLiteDatabase.openDatabase (activite_.sqliteFile (), null, SQLiteDatabase.OPEN_READWRITE);
    boolean ok = load (database, id);
    database.close ();
    return ok;
  }

  public long id ()
  {
    return id_;
  }

  public ActiviteMemoriseeRef activite ()
  {
    return activite_;
  }

  public String fondEcran ()
  {
    return fond_ecran_;
  }

  public String icone ()
  {
    return icone_;
  }

  public int typeIcone ()
  {
    return new IconeEcran (icone ()).type_;
  }

  public String proprietes ()
  {
    return proprietes_;
  }

  public long idParent ()
  {
    return id_parent_;
  }

  /**
   * Returns false when there is no background name; otherwise it loads the FondEcran with that
   * name and reports its enableGraphique.
   */
  public boolean isPresentationGraphique ()
  {
    boolean yes = false;
    if (fond_ecran_ != null)
    {
      final FondEcran fond_ecran = new  FondEcran (activite_);
      fond_ecran.load (fond_ecran_);
      yes = fond_ecran.enableGraphique ();
    }
    return yes;
  }

  /**
   * Checks only this row's own condition, not its ancestors.
   */
  public boolean isVisible ()
  {
    return isVisible (false);
  }

  /**
   * Starts as visible. When proprietes_ declares a conditional display, it switches to hidden, and
   * only a matching condition turns it back on; an unknown verb or type, a missing condition or a
   * complement that cannot be parsed leaves the row hidden. Element conditions test the referenced
   * element's entry through SaisieRef. Ensemble conditions support only "saisi_entierement". If
   * the row is still visible and explore_parents is true, the parent ensemble is checked
   * recursively.
   */
  public boolean isVisible (final boolean explore_parents)
  {
    boolean visible = true;

    final OptionOrganisationActivites options_organisation_activites = new OptionOrganisationActivites (proprietes_);
    if (options_organisation_activites.yaAffichageConditionnel ())
    {
      final OptionOrganisationActivites.AffichageConditionnel affichage_conditionnel = options_organisation_activites.affichageConditionnel ();
      visible = false;
      if (affichage_conditionnel.yaCondition ())
      {
        final OptionOrganisationActivites.Condition condition = affichage_conditionnel.condition ();
        if (condition.estElement ())
        {
          final long id = condition.id ();
          final String verbe = condition.verbe ();
          final String complement_objet = condition.complementObjet ();
          final SaisieRef saisie_ref = new SaisieRef (activite ());
          // The verb "saisi" shows the row exactly when an entry exists; every other verb also
          // requires an entry.
          final boolean saisi = saisie_ref.load (id, SaisieRef.TYPE_ELEMENT);
          if (verbe.equals ("saisi"))
          {
            visible = saisi;
          }
          else if (saisi)
          {
            final String type = condition.type ();
            // For numeric values, conforme and non_conforme use the out-of-range flag, while the
            // other verbs compare the entry with the complement parsed as a double.
            if (type.equals ("valeur"))
            {
              if (verbe.equals ("conforme"))
              {
                visible = !saisie_ref.isHorsGamme ();
              }
              else if (verbe.equals ("non_conforme"))
              {
                visible = saisie_ref.isHorsGamme ();
              }
              else
              {
                final Double v = saisie_ref.toDoubleValeur ();
                if (v != null)
                {
                  final Double d = Nombre.toDouble (complement_objet);
                  if (d != null)
                  {
                    if (verbe.equals ("egal_a"))
                    {
                      // Uses a tolerance instead of ==, so an entry of 0.1 + 0.2 matches the
                      // complement "0.3": the difference is about 5.6e-17, which is below 1e-11.
                      if (Math.abs (v - d) < 1e-11)
                      {
                        visible = true;
                      }
                    }
                    else if (verbe.equals ("inferieur_a"))
                    {
                      // The comparison is strict: an entry of 5 against "inferieur_a" with
                      // complement 5 stays hidden.
                      if (v < d)
                      {
                        visible = true;
                      }
                    }
                    else if (verbe.equals ("superieur_a"))
                    {
                      if (v > d)
                      {
                        visible = true;
                      }
                    }
                  }
                }
              }
            }
            else if (type.equals ("etat"))
            {
              if (verbe.equals ("conforme"))
              {
                visible = !saisie_ref.isHorsGamme ();
              }
              else if (verbe.equals ("non_conforme"))
              {
                visible = saisie_ref.isHorsGamme ();
              }
              else
              {
                // The stored value is mapped to a state index of the referenced element. Example:
                // with complement "2", the row shows only when the entry is the state at index 2.
                final String valeur = saisie_ref.valeur ();
                final ElementRef element_ref = new ElementRef (activite (), id);
                final int index = element_ref.etatIndex (valeur);
                final Integer i = Nombre.toInteger (complement_objet);
                if (i != null)
                {
                  if (index == i)
                  {
                    visible = true;
                  }
                }
              }
            }
            else if (type.equals ("etat_multiple"))
            {
              if (verbe.equals ("conforme"))
              {
                visible = !saisie_ref.isHorsGamme ();
              }
              else if (verbe.equals ("non_conforme"))
              {
                visible = saisie_ref.isHorsGamme ();
              }
              else
              {
                final ElementRef element_ref = new ElementRef (activite (), id);
                final Integer i = Nombre.toInteger (complement_objet);
                if (i != null)
                {
                  // The entry may hold several states; the row shows when any of their indexes
                  // equals the complement.
                  final java.util.List <Integer> etats_indexes = element_ref.etatIndexes (saisie_ref.valeur ());
                  if (etats_indexes.contains (i))
                  {
                    visible = true;
                  }
                }
              }
            }
            else if (type.equals ("texte"))
            {
              if (verbe.equals ("contient"))
              {
                // Case-sensitive substring test, so an empty complement matches every value.
                visible = saisie_ref.valeur ().contains (complement_objet);
              }
            }
          }
        }
        else
        {
          final long id = condition.id ();
          final String verbe = condition.verbe ();
          // "saisi_entierement" is the only verb handled for ensembles; any other verb leaves the
          // row hidden.
          if (verbe.equals ("saisi_entierement"))
          {
            final ActiviteMemoriseeRef activite_ref = activite ();
            final EnsembleRef ensemble_ref = new EnsembleRef (activite_ref, id);
            final ActiviteMemoriseeRef.AvancementEnsemble avancement = activite_ref.avancement (id);
            visible = avancement.allSaisiesDone ();
          }
        }
      }
    }
    // Ancestors are consulted only while the row is still visible, and an id_parent_ of 0 or less
    // counts as top level. The recursion stops at a parent without a row, or at a row with no
    // positive parent.
    if (visible && explore_parents && id_parent_ > 0)
    {
      OrganisationActivite organisation_activite = new OrganisationActivite (activite ());
      if (organisation_activite.loadEnsemble (id_parent_))
      {
        visible = organisation_activite.isVisible (true);
      }
    }
    return visible;
  }

  /**
   * Repeats nextItem, each time moving on to the row of the item just returned. It skips elements
   * that have an entry with a value, and ensembles whose progress reports all entries done.
   * Returns the first item that is not done, or null at the end of the table or when a returned
   * item's row cannot be reloaded. this itself is never modified.
   */
  public Item nextItemNotDone ()
  {
    Item item = null;

    boolean stop = false;
    OrganisationActivite organisation_activite = this;
    do
    {
      item = organisation_activite.nextItem ();
      if (item != null)
      {
        if (item.isElement ())
        {
          final long id_element = item.id_;
          final SaisieRef saisie_ref = new SaisieRef (activite ());
          final boolean present = saisie_ref.load (id_element, SaisieRef.TYPE_ELEMENT);
          if (!present || !saisie_ref.yaValeur ())
          {
            stop = true;
          }
          else
          {
            // A fresh instance is needed because load does not clear null columns; reusing the
            // previous instance could carry over its id_element_ or id_ensemble_.
            organisation_activite = new OrganisationActivite (activite_);
            if (!organisation_activite.loadElement (id_element))
            {
              item = null;
              stop = true;
            }
          }
        }
        else if (item.isEnsemble ())
        {
          final long id_ensemble = item.id_;
          final ActiviteMemoriseeRef.AvancementEnsemble avancement = activite ().avancement (id_ensemble);
          if (!avancement.allSaisiesDone ())
          {
            stop = true;
          }
          else
          {
            organisation_activite = new OrganisationActivite (activite_);
            if (!organisation_activite.loadEnsemble (id_ensemble))
            {
              item = null;
              stop = true;
            }
          }
        }
      }
      else
      {
        stop = true;
      }
    }
    while (!stop);
    return item;
  }

  public static Item nextItemNotDone (final EnsembleRef ensemble_ref)
  {
    final ActiviteMemoriseeRef activite_ref = ensemble_ref.activite ();
    final OrganisationActivite organisation_activite = new OrganisationActivite (activite_ref);
    return organisation_activite.loadEnsemble (ensemble_ref.id ()) ? organisation_activite.nextItemNotDone () : null;
  }

  public static Item nextItem (final EnsembleRef ensemble_ref)
  {
    final ActiviteMemoriseeRef activite_ref = ensemble_ref.activite ();
    final OrganisationActivite organisation_activite = new OrganisationActivite (activite_ref);
    return organisation_activite.loadEnsemble (ensemble_ref.id ()) ? organisation_activite.nextItem () : null;
  }

  public static Item childItem (final EnsembleRef ensemble_ref)
  {
    final ActiviteMemoriseeRef activite_ref = ensemble_ref.activite ();
    final OrganisationActivite organisation_activite = new OrganisationActivite (activite_ref);
    return organisation_activite.loadEnsemble (ensemble_ref.id ()) ? organisation_activite.childItem () : null;
  }

  /**
   * Builds every direct child of the ensemble straight from one cursor, with no visibility
   * filtering. The query has no order by, so the list follows whatever order SQLite returns.
   */
  public static OrganisationsActivite organisationsActiviteEnsemble (final ActiviteMemoriseeRef activite_ref, final long id_ensemble)
  {
    final OrganisationsActivite organisations_activite = new OrganisationsActivite ();
    final SQLiteDatabase database = SQLiteDatabase.openDatabase (activite_ref.sqliteFile (), null, SQLiteDatabase.OPEN_READWRITE);
    Cursor cursor = database.rawQuery ("select id_element, id_ensemble, id_parent, ordre, fond_ecran, icone, id, proprietes from organisation_activites where id_parent = ?", new String [] {"" + id_ensemble});
    if (cursor != null)
    {
      if (cursor.moveToFirst ())
      {
        do
        {
          final OrganisationActivite organisation_activite = new OrganisationActivite (activite_ref);
          // The column indexes differ from load: id is column 6 and proprietes is column 7.
          organisation_activite.id_ = cursor.getLong (6);
          if (!cursor.isNull (0))
          {
            organisation_activite.id_element_ = cursor.getLong (0);
          }
          if (!cursor.isNull (1))
          {
            organisation_activite.id_ensemble_ = cursor.getLong (1);
          }
          organisation_activite.id_parent_ = cursor.getLong (2);
          organisation_activite.ordre_ = cursor.getInt (3);
          if (!cursor.isNull (4))
          {
            organisation_activite.fond_ecran_ = cursor.getString (4);
          }
          if (!cursor.isNull (5))
          {
            organisation_activite.icone_ = cursor.getString (5);
          }
          if (!cursor.isNull (7))
          {
            organisation_activite.proprietes_ = cursor.getString (7);
          }
          organisations_activite.add (organisation_activite);
        } while (cursor.moveToNext ());
      }
      cursor.close ();
    }
    database.close ();
    return organisations_activite;
  }

  /**
   * Supplies the SQLite file path for every query made by the instance methods.
   */
  private ActiviteMemoriseeRef activite_;
  /**
   * The organisation row id; it is 0 until a row is loaded, and nextItem compares against it.
   */
  private long id_;
  /**
   * After loading a well-formed row, exactly one of these is non-null; on a fresh instance both
   * are null.
   */
  private Long id_element_, id_ensemble_;
  /**
   * The ensemble id of the containing ensemble; a value of 0 or less means isVisible stops
   * climbing here.
   */
  private long id_parent_;
  private int ordre_;
  private String fond_ecran_, icone_;
  /**
   * Defaults to "" so that isVisible always parses a string, even when the column is NULL.
   */
  private String proprietes_ = "";

  /**
   * Creates an empty instance; call one of the load methods before using any navigation method.
   */
  public OrganisationActivite (final ActiviteMemoriseeRef activite)
  {
    activite_ = activite;
  }
}
