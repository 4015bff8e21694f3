/*
 * Opens the instructions of an element or ensemble received as serializable extras, and hosts
 * InstructionsFragment. The previous and next buttons call the fragment's precedent and suivant
 * methods. The title is the element's name, else the ensemble's name, else empty.
 */
package com.ixrira.collectmydatasmartphone;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.ElementRef;
import com.ixrira.noyau.EnsembleRef;

/**
 * Shows the instructions of an element or an ensemble, with previous, close and next buttons.
 */
public class InstructionsActivity extends AppCompatActivity {
    private ElementRef elementRef_;
    private EnsembleRef ensembleRef_;
    private InstructionsFragment instructionsFragment_;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_instructions);

        Intent intent = getIntent();
        if (intent != null) {
            elementRef_ = (ElementRef) intent.getSerializableExtra("elementRefIntent");
            ensembleRef_ = (EnsembleRef) intent.getSerializableExtra("ensembleRefIntent");
            // The element wins when both extras are present.
            setTitle(elementRef_ != null ? elementRef_.nom() : ensembleRef_ != null ? ensembleRef_.nom() : "");
        }

        FragmentManager fragmentManager = getFragmentManager();
        // After a recreation the framework restores the fragment, so it is looked up first; a new
        // one is created and added only when none exists.
        instructionsFragment_ = (InstructionsFragment) fragmentManager.findFragmentById(R.id.instructionsFragmentLayout);
        if (instructionsFragment_ == null) {
            instructionsFragment_ = InstructionsFragment.newInstance(ensembleRef_, elementRef_);
            // The field is set before the transaction runs, so the button listeners below always
            // reach a fragment object.
            fragmentManager.beginTransaction().replace(R.id.instructionsFragmentLayout, instructionsFragment_).commit();
        }

        findViewById(R.id.instruction_precedente).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                instructionsFragment_.precedent();
            }
        });
        findViewById(R.id.fermer_instructions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing just finishes the activity; no result is set.
                finish();
            }
        });
        findViewById(R.id.instruction_suivante).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                instructionsFragment_.suivant();
            }
        });
    }
}
