/*
 * Asks for a new password twice and sends it to the server. A TextWatcher on both fields compares
 * them on every edit, shows whether they match or are empty, and enables Modifier only for a
 * matching, non-empty pair. Modifier starts disabled when the dialog is shown. Clicking it starts
 * ChangePasswordAsyncTask with the token from Globale. The task sends an MD5 of the lowercased
 * password in the background, and on success stores a newly salted hash on the local user found by
 * that token, then shows a result dialog using the Context saved in onAttach.
 */
package com.ixrira.collectmydatasmartphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.Chaine;
import com.ixrira.noyau.ChangePasswordFromMobile;
import com.ixrira.noyau.Globale;
import com.ixrira.noyau.Utilisateur;

import java.util.UUID;

public class ChangePasswordDialogFragment extends DialogFragment {
  private EditText password1_;
  private EditText password2_;
  private TextView samePassword_;
  private Context context_;
  private static final String TITLE_ARG = "title";
  /**
   * Created in onCreateDialog and read by the watcher to reach the positive button.
   */
  private Dialog dialog_;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    context_ = activity;
  }

  /**
   * The title goes into the fragment arguments, which the platform keeps when it recreates the
   * fragment.
   */
  public static ChangePasswordDialogFragment newInstance(String title) {
    ChangePasswordDialogFragment changePasswordDialogFragment = new ChangePasswordDialogFragment();

    Bundle bundle = new Bundle();
    bundle.putString(TITLE_ARG, title);
    changePasswordDialogFragment.setArguments(bundle);

    return changePasswordDialogFragment;
  }

  protected TextWatcher textWatcher_ = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      // DO NOTHING
    }
    
    @Override
    public void afterTextChanged(Editable s) {
    }
    
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      String pwd1 = password1_.getText().toString();
      boolean same = pwd1.equals(password2_.getText().toString());
      if (same) {
        // Example: two empty fields are equal strings but still count as not matching, so Modifier
        // stays disabled.
        if (pwd1.equals("")) {
          same = false;
          samePassword_.setText(R.string.mot_de_passe_vide);
        }
        else {
          samePassword_.setText(R.string.mots_de_passe_identiques);
        }
      }
      else {
        samePassword_.setText(R.string.mots_de_passe_differents);
      }
      AlertDialog pwdDialog = (AlertDialog)dialog_;
      Button modifierButton = pwdDialog.getButton(AlertDialog.BUTTON_POSITIVE);
      modifierButton.setEnabled(same);
    }
  };

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    String title = getArguments().getString(TITLE_ARG);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(title);
    builder.setMessage("");

    LayoutInflater inflater = getActivity().getLayoutInflater();
    View view = inflater.inflate(R.layout.dialog_fragment_change_password, null);

    password1_ = view.findViewById(R.id.password1);
    password2_ = view.findViewById(R.id.password2);
    samePassword_ = view.findViewById(R.id.same_password);
    password1_.addTextChangedListener(textWatcher_);
    password2_.addTextChangedListener(textWatcher_);
    builder.setView(view);

    builder.setPositiveButton("Modifier", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        final String password = password1_.getText().toString();
        boolean same = password.equals(password2_.getText().toString());
        // Applies the same rule as the watcher, matching and non-empty, before sending anything.
        if (same && !password.equals("")) {
          Log.i("MDP", "Modification du MDP...");
          String jeton = Globale.instance().jeton();
          new ChangePasswordAsyncTask(jeton, password).execute();
        }
      }
    });

    builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        if (dialog!=null) {
          dialog.dismiss();
        }
      }
    });

    dialog_ = builder.create();

    ((AlertDialog) dialog_).setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
          Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
          // Both fields are empty on first display, and the watcher fires only on edits, so the
          // button must start disabled here.
          b.setEnabled(false);
      }
    });

    return dialog_;
  }

  protected class ChangePasswordAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private String jeton_;
    private String pwd_;
    private String pwdMd5_;
    private ChangePasswordFromMobile changePasswordFromMobile_;

    public ChangePasswordAsyncTask(final String jeton, final String pwd) {
      jeton_ = jeton;
      // The password is lowercased before hashing, so "Abc" and "abc" give the same hash, both for
      // the server and for the local salted copy.
      pwd_ = pwd.toLowerCase();
      pwdMd5_ = Chaine.md5Hash(pwd_);
      // The request is built eagerly with the unsalted MD5 of the lowercased password and the
      // token.
      changePasswordFromMobile_ = new ChangePasswordFromMobile(com.ixrira.noyau.Configuration.CHANGE_PASSWORD_FROM_MOBILE, jeton_, pwdMd5_);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
      // Runs off the main thread. Its Boolean result goes to onPostExecute on the main thread.
      return changePasswordFromMobile_.send();
    }

    @Override
    protected void onPostExecute(Boolean success) {
      if (success) {
        Utilisateur currentUser = Utilisateur.findWithToken(context_, jeton_);
        // Each successful change draws a fresh random UUID as salt. The stored value is md5(salt +
        // lowercase password), so for salt "s" and password "abc" the hashed input is "sabc".
        String sel = UUID.randomUUID().toString();
        String saltedPwd = Chaine.md5Hash(sel + pwd_);
        currentUser.setSel(sel);
        currentUser.setMdpSaleHache(saltedPwd);
        currentUser.save();
        // Result dialogs use context_ from onAttach, not the dialog, which may already be
        // dismissed.
        AlertDialog dialog = new AlertDialog.Builder(context_).create();
        dialog.setTitle(R.string.success_title);
        dialog.setIcon(android.R.drawable.ic_dialog_info);
        dialog.setMessage(context_.getString(R.string.password_changed_successfully_message));
        dialog.show();
      }
      else {
        Log.i("PWD", "Erreur lors de la modification du mot de passe");
        AlertDialog dialog = new AlertDialog.Builder(context_).create();
        dialog.setTitle(R.string.failure_title);
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.setMessage(context_.getString(R.string.password_modification_failed));
        dialog.show();
      }
    }
  }
}
