/*
 * Builds a row of colour buttons and a gomme button for the bitmap editor. The view keeps no
 * drawing state itself and only posts events on the default EventBus. Each colour button posts a
 * SetCouleurCrayon carrying a fixed Couleur, and the gomme button posts SetImageOriginale.
 * Whatever subscribers are registered then act on these events, so the toolbox and the drawing
 * surface never reference each other directly.
 */
package com.ixrira.collectmydatasmartphone;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.Couleur;
import com.ixrira.noyau.Evenement;

import org.greenrobot.eventbus.EventBus;

public class BitmapEditorToolboxView extends LinearLayout {
    public BitmapEditorToolboxView(Context context) {
        super(context);
        init();
    }

    public BitmapEditorToolboxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    Button bouton_fluo_bleu_;
    Button bouton_fluo_jaune_;
    Button bouton_fluo_rose_;
    Button bouton_fluo_vert_;
    Button bouton_fluo_noir_;
    Button bouton_gomme_;

    /**
     * Both constructors call this method, so the layout is inflated and the buttons are bound
     * whether the view is created in code or from XML.
     */
    private void init() {
        // Inflating with this as the root attaches the bitmap_editor_toolbox views under this
        // LinearLayout, which lets the findViewById calls below find the buttons.
        inflate(getContext(), R.layout.bitmap_editor_toolbox, this);

        bouton_fluo_bleu_ = findViewById(R.id.bouton_fluo_bleu);
        bouton_fluo_jaune_ = findViewById(R.id.bouton_fluo_jaune);
        bouton_fluo_rose_ = findViewById(R.id.bouton_fluo_rose);
        bouton_fluo_vert_ = findViewById(R.id.bouton_fluo_vert);
        bouton_fluo_noir_ = findViewById(R.id.bouton_fluo_noir);
        bouton_gomme_ = findViewById(R.id.bouton_gommme);

        bouton_fluo_bleu_.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each colour button posts a new event carrying only its fixed colour, and
                // subscribers decide how to apply it.
                EventBus.getDefault().post(new Evenement.SetCouleurCrayon(Couleur.BLEU_FONCE));
            }
        });

        bouton_fluo_jaune_.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new Evenement.SetCouleurCrayon(Couleur.JAUNE_FONCE));
            }
        });

        bouton_fluo_rose_.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new Evenement.SetCouleurCrayon(Couleur.ROSE_FONCE));
            }
        });

        bouton_fluo_vert_.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new Evenement.SetCouleurCrayon(Couleur.VERT_FEUILLE));
            }
        });

        bouton_fluo_noir_.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new Evenement.SetCouleurCrayon(Couleur.NOIR));
            }
        });

        bouton_gomme_.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button carries no colour. It posts SetImageOriginale instead.
                EventBus.getDefault().post(new Evenement.SetImageOriginale());
            }
        });
    }
}
