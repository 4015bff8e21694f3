/*
 * Parses one comma-separated icon definition into public fields used to place it on screen: icon
 * id and format, type, position, scale, font size and colour, background, text and, with 13 or
 * more fields, a text box. isCouleurOpaque and couleurFond read the background field either as a
 * '#' colour or as an integer flag.
 */
package com.ixrira.noyau;

import android.graphics.Color;

public class IconeEcran {
    public static final int NB_ICONE_PARAMS = 13;
    public static final int NB_ICONE_PARAMS_TYPE_N = 9;

    public static final int TYPE_ICONE_SMILEY_VERTICAL = 1;
    public static final int TYPE_ICONE_SMILEY_HORIZONTAL = 2;

    public static final int TYPE_ICONE_SMILEY2_VERTICAL = 1000;
    public static final int TYPE_ICONE_SMILEY2_HORIZONTAL = 1001;

    public static final int TYPE_ICONE_CADENAS_VERTICAL = 1002;
    public static final int TYPE_ICONE_CADENAS_HORIZONTAL = 1003;

    public static final int TYPE_ICONE_COCHE_VERTICAL = 2004;
    public static final int TYPE_ICONE_COCHE_HORIZONTAL = 2005;

    public static final int TYPE_ICONE_TEXTE_TAILLE_FIXE = 3;

    public static final int TYPE_ICONE_LINE_EDIT_DYNAMIQUE = -2;

    public static final int TYPE_ICONE_GENERIQUE = 0;

    public static final int TYPE_PRESENTATION_GENERIQUE = 0;
    public static final int TYPE_PRESENTATION_PERSONNALISEE = 1;

    public long idIcone_ = -1;
    public String formatIcone_ = "";

    public int type_;

    public int x_;
    public int y_;
    public float scaleFactor_;
    public int taillePolice_;

    public String couleurPolice_ = "#000000";
    public String isOpaque_ = "";

    public String texte_ = "";

    public int xTexte_;
    public int yTexte_;
    public int largeurTexte_;
    public int hauteurTexte_;

    private int nbIconeParams_;

    public IconeEcran(String definitionCSV) {
	String[] champs = Chaine.fields(",", definitionCSV);

	nbIconeParams_ = champs.length;

	// With fewer than 9 fields, every field keeps its default: idIcone_ -1, texte_ "", isOpaque_
	// "".
	if (nbIconeParams_ < NB_ICONE_PARAMS_TYPE_N) return;

	String id_format = champs[0];
	String type = champs[1];
	String x = champs[2];
	String y = champs[3];
	String scaleFactor = champs[4];
	String taillePolice = champs[5];
	String couleurPolice = champs[6];
	String isOpaque = champs[7];
	String texte = champs[8];

	if (id_format != "") {
	    // Field 0 holds "id.format", e.g. "42.png" gives id 42 and format "png". Without a dot,
	    // idIcone_ stays -1 and yaIcone returns false.
	    String[] champs_id_format = Chaine.fields("\\.", id_format);

	    if (champs_id_format.length >= 2) {
		long id = Long.parseLong(champs_id_format[0]);
		String format = champs_id_format[1];
		idIcone_ = id;
		formatIcone_ = format;
	    }
	}

	type_ = Integer.parseInt(type);
	x_ = Integer.parseInt(x);
	y_ = Integer.parseInt(y);
	scaleFactor_ = Float.parseFloat(scaleFactor);
	taillePolice_ = Integer.parseInt(taillePolice);
	couleurPolice_ = couleurPolice;
	isOpaque_ = isOpaque;

	// The generic (0), fixed-size text (3) and dynamic line-edit (-2) types take their text from
	// field 12 when there are 13 or more fields. All other cases use field 8. For example, type 3
	// with 13 fields reads champs[12], and with 9 fields reads champs[8].
	if ((type_ != TYPE_ICONE_GENERIQUE && type_ != TYPE_ICONE_TEXTE_TAILLE_FIXE && type_ != TYPE_ICONE_LINE_EDIT_DYNAMIQUE) || (nbIconeParams_ < NB_ICONE_PARAMS)) {
	    texte_ = champs[8];
	} else {
	    texte_ = champs[NB_ICONE_PARAMS - 1];
	}

	// Fields 8 to 11 must be integers here, or Integer.parseInt throws NumberFormatException out
	// of the constructor.
	if (nbIconeParams_ >= NB_ICONE_PARAMS) {
	    // Zone de texte : position et dimensions
	    String xTexte = champs[8];
	    String yTexte = champs[9];
	    String largeurTexte = champs[10];
	    String hauteurTexte = champs[11];

	    xTexte_ = Integer.parseInt(xTexte);
	    yTexte_ = Integer.parseInt(yTexte);
	    largeurTexte_ = Integer.parseInt(largeurTexte);
	    hauteurTexte_ = Integer.parseInt(hauteurTexte);


	}
    }

    public boolean yaIcone() {
	return idIcone_ >= 0;
    }

    public boolean isCouleurOpaque() {
	// A '#' anywhere marks a colour string, which always counts as opaque.
	if (isOpaque_.indexOf('#') >= 0)
	    return true;

	boolean isOpaque = false;

	// A value that is neither a colour nor an integer, such as "oui", prints a stack trace and
	// counts as not opaque.
	try {
	    isOpaque = (Integer.parseInt(isOpaque_) != 0);
	} catch (NumberFormatException e) {
	    e.printStackTrace();
	}

	return isOpaque;
    }

    public int couleurFond() {
	if (isOpaque_.indexOf('#') >= 0) {
	    // Color.parseColor throws IllegalArgumentException for a colour it cannot read.
	    return Color.parseColor(isOpaque_);
	} else {
	    // Here a non-numeric value, including the empty default left when fewer than 9 fields were
	    // given, throws NumberFormatException. "0" gives transparent and any other integer gives
	    // white.
	    boolean isOpaque = (Integer.parseInt(isOpaque_) != 0);

	    if (isOpaque)
		return Color.WHITE;
	    else
		return Color.TRANSPARENT;
	}
    }
}
