/*
 * Stores a color as four separate integer channels and turns them into packed Android ARGB ints.
 * It can blend two colors channel by channel, or pick one entry from an array of colors. The named
 * constants are already packed ints, not Couleur instances.
 */
package com.ixrira.noyau;

import android.graphics.Color;

public class Couleur {
    
    public static final int NOIR = 0xff000000;
    public static final int ROSE = 0xffffc0cb;
    public static final int JAUNE_FONCE = 0xffe8df14;
    public static final int ROSE_FONCE = 0xffec6885;
    public static final int VERT_FEUILLE = 0xff6eb85e;
    public static final int BLEU_FONCE = 0xff201fea;
    
    int rouge_;
    int vert_;
    int bleu_;
    int alpha_;

    public Couleur(int rouge, int vert, int bleu, int alpha) {
        rouge_ = rouge;
        vert_ = vert;
        bleu_ = bleu;
        alpha_ = alpha;
    }

    /**
     * Color.argb takes alpha first. Nothing here clamps the channels, so each one should stay
     * within 0..255.
     */
    int toInt() {
        return Color.argb(alpha_, rouge_, vert_, bleu_);
    }

    // Interpolation linéaire entre deux couleurs, proportion entre 0 (couleur1) et 1 (couleur2)
    public static int degrade(Couleur couleur1, Couleur couleur2, double proportion) {
        // The cast truncates toward zero. Blending red 0 with red 255 at proportion 0.5 gives
        // 127.5, which is stored as 127. A proportion outside 0..1 extrapolates and can push a
        // channel out of 0..255.
        int rouge = (int) (((double)couleur1.rouge_) * (1 - proportion) + ((double)couleur2.rouge_) * proportion);
        int vert = (int) (((double)couleur1.vert_) * (1 - proportion) + ((double)couleur2.vert_) * proportion);
        int bleu = (int) (((double)couleur1.bleu_) * (1 - proportion) + ((double)couleur2.bleu_) * proportion);
        int alpha = (int) (((double)couleur1.alpha_) * (1 - proportion) + ((double)couleur2.alpha_) * proportion);
        return (new Couleur(rouge, vert, bleu, alpha)).toInt();
    }

    // Hors limites, la dernière couleur est utilisée
    public static int degrade(Couleur[] couleurs, int n) {
        // A negative n also falls back to the last entry. An empty array throws
        // ArrayIndexOutOfBoundsException.
        if (n >= 0 && n < couleurs.length) {
            return couleurs[n].toInt();
        } else {
            return couleurs[couleurs.length - 1].toInt();
        }
    }
    
}
