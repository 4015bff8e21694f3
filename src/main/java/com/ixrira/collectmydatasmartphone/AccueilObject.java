package com.ixrira.collectmydatasmartphone;

import com.ixrira.noyau.ActiviteMemoriseeRef;
import com.ixrira.noyau.ActiviteRef;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 
 * Cet objet se destine à etre place dans un {@link AccueilAdapter}
 * Peut être un titre de section ou un element.
 *
 */
public class AccueilObject implements Serializable
{
	/**
	 * These values double as ListView view types, so they must stay within 0 to 4 to match
	 * AccueilAdapter.getViewTypeCount(). They do not follow display order: permanent sections show
	 * second but use 4.
	 */
	public static final int TYPE_ITEM = 0;
	public static final int TYPE_HEADER_ACTIVITES_MEMORISEES = 1;
	public static final int TYPE_HEADER_ACTIVITES_PERMANENTES = 4;
	public static final int TYPE_HEADER_ACTIVITES_PLANIFIEES = 2;
	public static final int TYPE_HEADER_NOUVELLES_ACTIVITES = 3;
	
	/** 
	 * convention : A mettre dans la zone de texte
	 * Dans le cas d'une {@link ActiviteRef} contient nom() de celle-ci. Dans le cas d'un header, alors il a son nom propre
	 * <br>
	 * En fonction du type on pourra l'afficher dans des layouts differents.
	 */
	private String tName;
	
	private ActiviteRef activiteRef_;
	
	public ActiviteRef activiteRef()
	{
		return activiteRef_;
	}
	
	/**
	 * numero a mettre dans la zone à valeur
	 * ATTENTION a ne pas utiliser pour les valeurs exactes : convertir cette donnée en type String
	 */
	private double amount;
	
	/**
	 * Identificateur du type de l'objet :
	 * TYPE_ITEM ou un des TYPE_HEADER_*
	 */
	private int type_;
	
	/**
	 * Pour un element : une activite memorisee ou une en cours.
	 * @param activite
	 */
	public AccueilObject(ActiviteRef activite)
	{
		// activite must not be null, since its name is read here.
		activiteRef_=activite;
        tName=activite.nom();
        type_=TYPE_ITEM;
        amount=0;
	}
	
	public AccueilObject(String tName,int type,double amount) {

        this.tName = tName;
        this.amount = amount;
        this.type_=type;
        // Headers carry no activity, so activiteRef() returns null for them.
        activiteRef_=null;
    }
	
	public boolean isHeader()
	{
		// False for TYPE_ITEM and for any value outside the four header constants.
		return (this.type()==AccueilObject.TYPE_HEADER_NOUVELLES_ACTIVITES||this.type()==AccueilObject.TYPE_HEADER_ACTIVITES_MEMORISEES
        		||this.type()==AccueilObject.TYPE_HEADER_ACTIVITES_PLANIFIEES||this.type()==AccueilObject.TYPE_HEADER_ACTIVITES_PERMANENTES);
	}
	
	public int type()
	{
		return type_;
	}
	
    public String gettName()
    {
        return tName;
    }

    public double getAmount()
    {
        return amount;
    }

    public void settName(String tName)
    {
        this.tName = tName;
    }

    public void setAmount(double amount)
    {
        this.amount = amount;
    }

    /**
     * Returns the first object whose memorised activity matches both key and instance, or null
     * when none does. Null entries and other activity kinds are skipped.
     */
    public static AccueilObject find(ArrayList<AccueilObject>datas, long key, long instance)
    {
        AccueilObject result = null;
        for (AccueilObject data: datas)
        {
            if (data !=null)
            {
                if (data.activiteRef() !=null && data.activiteRef() instanceof ActiviteMemoriseeRef)
                {
                    ActiviteMemoriseeRef amr = (ActiviteMemoriseeRef)data.activiteRef();

                    if (amr.id_activite() ==key && amr.instance() == instance)
                    {
                        result = data;
                        break;
                    }
                }

            }
        }
        return result;
    }
}
