package com.ixrira.collectmydatasmartphone;

import static com.ixrira.collectmydatasmartphone.NavigationTest.*;
import static com.ixrira.collectmydatasmartphone.SaisieTypesTest.saisie;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import com.ixrira.TestServeur;
import com.ixrira.collectmydatasmartphone_gui.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** E3: the graphic screen of ensemble 3 "Tableau de bord". */
@RunWith(RobolectricTestRunner.class)
public class EcranGraphiqueTest {
    static <T extends View> List<T> vues(View v, Class<T> c) {
        List<T> r = new ArrayList<>();
        if (c.isInstance(v)) r.add(c.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) r.addAll(vues(((ViewGroup) v).getChildAt(i), c));
        return r;
    }

    @Test
    public void e3_icones_champ_smileys_cadenas_cases() {
        PhoneActivity a = TestServeur.activite("Tournée standard");
        taper(a, "Tableau de bord");
        View ecran = ecran(a).getView();
        System.out.println("TAG " + ecran(a).getTag());
        for (IconeEcranGraphiqueView i : vues(ecran, IconeEcranGraphiqueView.class)) System.out.println("ICONE " + i.organisationActivite().idElement() + " " + i.getDrawable() + " " + i.getX() + "," + i.getY()+ " " + i.getWidth());
        for (TexteEcranGraphiqueView i : vues(ecran, TexteEcranGraphiqueView.class)) System.out.println("TEXTE " + i.organisationActivite().idElement() + " " + i.getText());
        for (SmileysEcranGraphiqueView i : vues(ecran, SmileysEcranGraphiqueView.class)) System.out.println("SMILEY " + i.organisationActivite().idElement() + " " + i.getClass().getSimpleName() + " " + i.imageViewSmileys_.size());
        List<IconeEcranEditText> champs = vues(ecran, IconeEcranEditText.class);
        System.out.println("CHAMPS " + champs.size());
        champs.get(0).setText("42");
        champs.get(0).onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowLooper.idleMainLooper();
        for (SmileysEcranGraphiqueView s : vues(ecran, SmileysEcranGraphiqueView.class)) {
            s.imageViewSmileys_.get(0).performClick();
            ShadowLooper.idleMainLooper();
        }
        System.out.println("SAISIES " + saisie(a, 20) + " " + saisie(a, 21) + " " + saisie(a, 22) + " " + saisie(a, 23) + " " + saisie(a, 24) + " " + saisie(a, 25) + " " + saisie(a, 26) + " " + texte(a, R.id.actionBarPourcentage));
        vues(ecran, IconeEcranGraphiqueView.class).get(0).performClick();
        ShadowLooper.idleMainLooper();
        System.out.println("APRES ICONE " + ecran(a).getTag() + " " + texte(a, R.id.saisieElementNom));
    }
}
