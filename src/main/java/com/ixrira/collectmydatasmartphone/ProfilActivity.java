/*
 * Activity built on the activity_profil layout that hosts a DispoSMSFragment in its
 * fragment_dispo_sms container.
 */
package com.ixrira.collectmydatasmartphone;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.ixrira.collectmydatasmartphone_gui.R;

public class ProfilActivity extends AppCompatActivity {

	private DispoSMSFragment dispoSMSFragment_ = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profil);

        // réutilise le fragment existant, sinon en crée un nouveau
        FragmentManager fm = getSupportFragmentManager();
        // After the activity is recreated, the fragment manager has already restored the fragment
        // in that container, so it is reused. A new one is created only when none is found, which
        // avoids a second copy.
        dispoSMSFragment_ = (DispoSMSFragment) fm.findFragmentById(R.id.fragment_dispo_sms);
        if (dispoSMSFragment_ == null) {
        	dispoSMSFragment_ = DispoSMSFragment.newInstance();
	        fm.beginTransaction()
		        .replace(R.id.fragment_dispo_sms, dispoSMSFragment_)
		        .commit();
        }
    }    
}
