/*
 * Builds the data-entry screen for one element or one set of an activity and stores what the user
 * enters. The factories put exactly one of the two refs in the arguments, and onCreate reads them
 * back. onViewCreated then adds the one widget that fits the element's type and fills it from the
 * stored SaisieRef. valider reads that widget back and saves only when the value changed; onPause,
 * the message button, the Validation event and suivant all go through it. EventBus events,
 * registered in onCreate and unregistered in onDestroy, feed GPS coordinates, NFC text, barcode
 * text, pen colour and image resets into the widgets. suivant saves first, then picks the next
 * item, either a jump target or the organisation order, and replaces the current activity.
 */
package com.ixrira.collectmydatasmartphone;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.textfield.TextInputLayout;
import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.ActiviteMemoriseeRef;
import com.ixrira.noyau.Chaine;
import com.ixrira.noyau.ElementRef;
import com.ixrira.noyau.EnsembleRef;
import com.ixrira.noyau.Evenement;
import com.ixrira.noyau.Image;
import com.ixrira.noyau.Nombre;
import com.ixrira.noyau.OrganisationActivite;
import com.ixrira.noyau.Pixel;
import com.ixrira.noyau.SaisieImage;
import com.ixrira.noyau.SaisieRef;
import com.ixrira.noyau.Saut;
import com.ixrira.noyau.Translation;
import com.ixrira.noyau.Vue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The instance is retained across configuration changes (setRetainInstance in onCreate), so its
 * fields outlive each view. Only the widget fields for the current element type are ever assigned;
 * the others stay null for the whole life of the instance.
 */
public class SaisieFragment extends Fragment
{
	/**
	 * Argument keys for the serialized refs. Each factory writes both keys, with null for the one
	 * it does not use.
	 */
	protected static final String ARG_ENSEMBLE_REF = "ensembleRef";
	protected static final String ARG_ELEMENT_REF = "elementRef";
	
	
	/**
	 * At most one of these is non-null. Which one is set decides the branch taken in
	 * onViewCreated, getSaisie, getActiviteMemorisee, suivant and monter.
	 */
	protected ElementRef elementRef_;
	protected EnsembleRef ensembleRef_;
	
	/**
	 * Found in the layout or created in onViewCreated. valider saves it before anything else, and
	 * preventSaveOnPause forwards to it.
	 */
	private SimpleObservationFragment simpleObservationFragment_;
	
	private CompteurHoraire1Edit compteurHoraire1Edit_;
	
	private TextInputLayout textInputLayout_;
	private AutoCompleteTextView autoCompleteTextView_;
	/**
	 * The last select text accepted as an exact list entry, or "" after any non-matching edit.
	 * valider stores this field, not the raw text of the field.
	 */
	private String autoCompleteTextViewChaine_ = "";
	
	private EtatsListeView etatsListeView_;
	private EditText valeurEdit_;
	private EditText textEdit_;
	private TextView dateTextView_;
	private TextView heureTextView_;
	private BitmapEditorView bitmapEditor_;
	
	private ImageView	fleche_droite_;
	private ImageView	fleche_monter_;
	private ImageView	instructions_;
	private TextView	typeElementView_;
	private TextView	valeurPrecedenteView_;
	private TextView	nomElementView_;
	private ImageView messageImageView_;
	
	private TextView releveNFCTexteView_ ;
	private Button boutonReleveNFC_;
	private Button boutonLectureRFID_;
	private SaisieImage saisieImage_;
	
	/**
	 * Both coordinates stay null until a GPS event arrives or a stored "lat,lon" value is parsed.
	 * While either is null, coordonnesGPSVersValeur yields "".
	 */
	private TextView infoGPSView_ = null;
	private Double latitude_ = null;
	private Double longitude_ = null;
	
	private Button boutonControleCodeBarre_;
	private Button boutonReleveCodeBarre_;
	private TextView releveCodeBarreTextView_;
	
	/**
	 * Step field for stock elements, read by DecIncStockage. It is only looked up when the type is
	 * TYPE_STOCKAGE.
	 */
	private EditText decInc_;
	
	/**
	 * Set by the SetImageOriginale event. Because the instance is retained, the flag survives view
	 * re-creation, so the image branch of onViewCreated shows the reference image again instead of
	 * the saved drawing.
	 */
	boolean backgroundImageOriginale = false;
	
	/**
	 * Text size in sp used for every entry widget and every read-out text view built below.
	 */
	private static final int SP_EDIT_TEXT_SIZE = 24;
	
	
	
	
	/**
	 * Becomes true in onViewCreated when the element or set has a non-empty instructions string.
	 * Callers read it through yaInstruction().
	 */
	private boolean 						yaInstruction_ = false;
	
	
	/**
	 * Recolours an EditText after every edit. The text turns red when elementRef_.isHorsGamme
	 * accepts the current text and black otherwise, so range feedback appears while the user
	 * types, before anything is saved.
	 */
	protected class InGammeTextWatcher implements TextWatcher
	{
		public InGammeTextWatcher(EditText editText)
		{
			editText_=editText;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		@Override
		public void afterTextChanged(Editable editable)
		{
			// In set mode elementRef_ is null, and the colour is then left as it was.
			if (elementRef_!=null)
			{
				String chaine = editText_.getText().toString();
				if (elementRef_.isHorsGamme(chaine))
					editText_.setTextColor(Color.RED);
				else
					editText_.setTextColor(Color.BLACK);
			}
		}
		
		private EditText editText_;
	}
	
	
	/**
	 * Once this is called, onPause on this instance and on the child fragment no longer calls
	 * valider. Nothing in this class sets the flag back to true.
	 */
	public void preventSaveOnPause()
	{
		if (simpleObservationFragment_!=null)
			simpleObservationFragment_.preventSaveOnPause();
		doSaveOnPause_=false;
	}
	
	/**
	 * Read only in onPause. It defaults to saving on every pause.
	 */
	private boolean 						doSaveOnPause_=true;
	
	public ElementRef elementRef() {return elementRef_;}
	public EnsembleRef ensembleRef() {return ensembleRef_;} 
	
	public boolean yaInstruction(){return yaInstruction_;}
	
	
	
	/**
	 * Installed only when the activity property consignation is on. Each state change is then held
	 * back until the user confirms it in a dialog; cancelling leaves the list as it was.
	 */
	private class ConfirmationChangementEtatConsignation implements EtatsListeView.ConfirmationChangementEtat
	{
		public ConfirmationChangementEtatConsignation() {}

		@Override
		public void perform(final int indexEtat, final boolean newValue)
		{
			String etat;
			// Index 0 is the lock state and any other index is unlock. For example, indexEtat 1
			// yields "Déconsigné", which is then translated for display.
			if (indexEtat == 0) // verouillage
				etat = "Consigné";
			else // deverouillage
				etat = "Déconsigné";
			
			// Without an element or its activity no dialog is shown, so the requested change is
			// dropped.
			if (elementRef_ != null && elementRef_.activite() != null)
			{
				// The same untranslated state is passed both as the standard value and as the
				// value to keep out of the popup.
				String valeurStandard = etat;
				String valeurANePasAfficherDansPopup = etat;
				
				//On traduit l'etat
				String valeur = Translation.lockoutTranslate(
																		getActivity(), 
																		valeurStandard, 
																		valeurANePasAfficherDansPopup
																	);

				String textePopup = elementRef_.textePopupConsignation();
				String typeConsignation = elementRef_.typeConsignationString(getActivity());
				// The message lists the element name, the translated value and the lockout type,
				// each after its label on its own line. The popup text from the element is placed
				// above it.
				String message = getString(R.string.element_label) +
								 elementRef_.nom() + "\n" +
								 getString(R.string.input_value_label) + 
								 valeur + "\n" +
								 getString(R.string.lockout_type_label) +
								 typeConsignation;
			        
				    new AlertDialog.Builder(getActivity())
					    .setIcon(android.R.drawable.ic_dialog_alert)
					    .setMessage(textePopup + "\n" + message )
					    .setPositiveButton
					    	(
					    														R.string.validate_button,
					    														new DialogInterface.OnClickListener()
					    														{
																			        public void onClick(DialogInterface dialog, int which) 
																			        {
																			        	// The checked state is applied only here, on
																			        	// confirmation, and valider runs straight away so
																			        	// the lock change is stored at once rather than on
																			        	// the next pause.
																			        	if (etatsListeView_!=null)
																			    		{
																			    			etatsListeView_.setItemChecked(indexEtat, newValue);
																			    			valider();
																			    		}
																			        }
																			    }
					    	)
					    .setNegativeButton(R.string.cancel_button, null)
					    .show();
		    }
		}
	}

	
	/**
	 * The three icon listeners only delegate to the public suivant, monter and instruction
	 * methods, so the same actions can also be triggered from outside the fragment.
	 */
	private View.OnClickListener onClickFlecheDroite_ = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			suivant();
		}
	};
	
	private View.OnClickListener onClickFlecheMonter_ = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			monter();
		}
	};
	
	private View.OnClickListener onClickInstructions_ = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			instruction();
		}
	};
	
	/**
	 * Writes the text only when the view exists and both coordinates are known; otherwise the view
	 * keeps its previous text.
	 */
	protected void setGPSInfoView()
	{
		if (infoGPSView_!=null && latitude_!=null && longitude_!=null)
		{
			String chaine = "Latitude : "+latitude_+"\n"+
							"Longitude : "+longitude_;
			infoGPSView_.setText(chaine);
		}
	}
	
	/**
	 * Starts from the current instant and overwrites day, month and year. The month goes straight
	 * into Calendar.MONTH, which counts from 0, so a picker month of 0 prints as "01". The output
	 * is always in "yyyy-MM-dd" form.
	 */
	protected void setDateTextView(int year, int month, int day)
	{
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, day);
		c.set(Calendar.MONTH, month);
		c.set(Calendar.YEAR, year);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String chaine = sdf.format(c.getTime());
		dateTextView_.setText(chaine);
	}
	
	/**
	 * Only hour and minute are overwritten. For example, hour 9 and minute 5 give "09:05", because
	 * HH and mm are zero-padded.
	 */
	protected void setHeureTextView(int hour, int minute)
	{
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		String chaine = sdf.format(c.getTime());
		heureTextView_.setText(chaine);
	}
	
	/**
	 * Stored form of a GPS reading: for example, 45.5 and 4.25 give "45.5,4.25".
	 * setCurrentGPSCoordinates parses the same format back.
	 */
	private String coordonnesGPSVersValeur()
	{
		String valeur = "";
		if (latitude_!=null && longitude_!=null)
		{
			valeur = latitude_+","+longitude_;
		}
		return valeur;
	}
	
	/**
	 * Parses a "lat,lon" string split on commas, and ignores any fields after the second. Both
	 * numbers are parsed before either field is assigned, so a bad value such as "45.5,abc" leaves
	 * both coordinates unchanged. An empty string or a single field does nothing.
	 */
	protected void setCurrentGPSCoordinates(String valeur)
	{
		if (!valeur.equals(""))
		{
		    ArrayList<String> champs = Chaine.fieldsArray(",", valeur);
		    if (champs.size()>=2)
		    {
		    	String latitudeChaine = champs.get(0);
		    	String longitudeChaine = champs.get(1);
		    	
		    	Double latitude = null;
		    	Double longitude = null;
		    	try
		    	{
		    		latitude = Double.parseDouble(latitudeChaine);
		    		longitude = Double.parseDouble(longitudeChaine);
		    		
		    		latitude_ = latitude;
		    		longitude_ = longitude;
		    	}
		    	catch (NumberFormatException nfe)
		    	{
		    		nfe.printStackTrace();
		    	}
		    }
		    
		}
	}
	
	/**
	 * Fragments need a public no-argument constructor so the framework can re-create them. The
	 * refs therefore travel in the arguments and not through constructor parameters.
	 */
	public SaisieFragment() {Log.i("SaisieFragment", "Constructor");}
	
	/**
	 * Lets other components ask this screen to save its current widget value.
	 */
	@Subscribe
	public void onEvent(Evenement.Validation evenement) {valider();}
	
	/**
	 * Coordinates are taken only when the element is a GPS element. They are shown at once but
	 * written to storage only on the next valider.
	 */
	@Subscribe
	public void onEvent(Evenement.CoordonneesGPS evenement) 
	{
		if ((elementRef_!=null) && (elementRef_.type()==ElementRef.TYPE_COORDONNEES_GPS))
		{
			latitude_ = evenement.latitude_;
			longitude_ = evenement.longitude_;
			setGPSInfoView();
		}
	}
	
	/**
	 * Unlike the other types, NFC text is stored as soon as it arrives. getSaisie reloads the
	 * record, the value is set and saved with its token and time, and then it is displayed.
	 * valider never stores this type.
	 */
	@Subscribe
	public void onEvent(Evenement.TexteNFCLu evenement)
	{
		if ((elementRef_!=null) && (elementRef_.type() == ElementRef.TYPE_ELEMENT_TEXTE_NFC))
		{
			SaisieRef saisie = getSaisie();
			if(saisie != null)
			{
				saisie.setValeur(evenement.valeur_);
				//On enregistre à la fois la saisie et le token utilisé
				saisie.saveWithTokenAndTime();
				releveNFCTexteView_.setText(evenement.valeur_);
			}
		}
	}
	
	/**
	 * Only updates the read-out. The view exists only for TYPE_ELEMENT_TEXTE_CODE_BARRE_1D, so the
	 * event is ignored for other types.
	 */
	@Subscribe
	public void onEvent(Evenement.ReleveCodeBarre evenement)
	{
		if (releveCodeBarreTextView_ != null)
		{
			releveCodeBarreTextView_.setText(evenement.code_barre_);
		}
	}
	
	/**
	 * Changes the pen colour of the drawing surface when the element is an image.
	 */
	@Subscribe
	public void onEvent(Evenement.SetCouleurCrayon evenement)
	{
		if (bitmapEditor_!=null)
		{
			bitmapEditor_.drawingView().setCrayonColor(evenement.couleur_);
		}
	}
	
	/**
	 * Restores the reference image: drawn strokes are cleared, the element's image is reloaded as
	 * the background and redrawn, and the flag is set so a rebuilt view keeps showing the
	 * original.
	 */
	@Subscribe
	public void onEvent(Evenement.SetImageOriginale evenement)
	{
		if ((elementRef_!=null) && (bitmapEditor_!=null))
		{
			DrawingView drawingView = bitmapEditor_.drawingView();
			if (elementRef_.type() == ElementRef.TYPE_IMAGE)
			{
				long imageId = elementRef_.imageId();
				Image image = new Image(elementRef_.activite(), imageId);
				image.loadImage();
				Bitmap bitmap = image.bitmap();
				drawingView.effacerTraits();
				drawingView.setBackgroundBitmap(bitmap);
				drawingView.invalidate();
				backgroundImageOriginale = true;
			}
		}
	}

	/**
	 * Creates an element screen; the set key is written as null.
	 */
	public static SaisieFragment newInstance(ElementRef elementRef) 
	{
		SaisieFragment fragment = new SaisieFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_ELEMENT_REF, elementRef);
		args.putSerializable(ARG_ENSEMBLE_REF, null);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Creates a set screen; the element key is written as null.
	 */
	public static SaisieFragment newInstance(EnsembleRef ensembleRef) 
	{
		SaisieFragment fragment = new SaisieFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_ELEMENT_REF, null);
		args.putSerializable(ARG_ENSEMBLE_REF, ensembleRef);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Reads the refs, retains the instance and registers with EventBus. With a retained instance
	 * onCreate and onDestroy are not repeated on rotation, so the registration here and the
	 * unregistration in onDestroy stay paired once per instance.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		if (getArguments() != null)
		{
			elementRef_ = (ElementRef)getArguments().getSerializable(ARG_ELEMENT_REF);
			ensembleRef_ = (EnsembleRef)getArguments().getSerializable(ARG_ENSEMBLE_REF);
		}
		setRetainInstance(true);
		Log.i("SaisieFragment", "onCreate");
		EventBus.getDefault().register(this);
	}

	@Override
	public void onResume()
	{
		Log.i("SaisieFragment", "onResume");
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		Log.i("SaisieFragment", "onStop");
		super.onStop();
	}
	
	/**
	 * valider runs before super.onPause, while the widgets still hold the user's input, so leaving
	 * the screen stores the current value unless saving has been turned off.
	 */
	@Override
	public void onPause() 
	{
		Log.i("SaisieFragment", "onPause");
		if (doSaveOnPause_) valider();
		super.onPause();
	}

	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		Log.i("SaisieFragment", "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }
	
	/**
	 * Unregisters from EventBus, pairing with the registration in onCreate, so no further events
	 * reach this instance.
	 */
	@Override
	public void onDestroy() 
	{
		Log.i("SaisieFragment", "onDestroy");
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.i("SaisieFragment", "onDetach");
	}

	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
		Log.i("SaisieFragment", "onDestroyView");
	}

	/**
	 * attachToRoot is false because the framework adds the returned view to the container itself.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_saisie, container, false);
	}

	/**
	 * Builds the view for the current ref. It looks up the fixed views, adds a type-specific
	 * widget to saisieLayout, loads the stored entry to prefill it, attaches or creates the child
	 * observation fragment, and finally hides the four navigation icons.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// This becomes true only when the child fragment has to be created here, so the
		// transaction below adds it once and does not replace one found in the layout.
		boolean constructionSimpleObservation = false;

		nomElementView_ = (TextView) view.findViewById(R.id.saisieElementNom);

		typeElementView_ = (TextView) view.findViewById(R.id.typeSaisie);
		typeElementView_.setVisibility(View.GONE);

		valeurPrecedenteView_ = (TextView) view.findViewById(R.id.valeurPrecedente);
		
		fleche_droite_ = (ImageView) view.findViewById(R.id.fleche_droite);
		fleche_droite_.setOnClickListener(onClickFlecheDroite_);
		
		fleche_monter_ = (ImageView) view.findViewById(R.id.fleche_monter);
		fleche_monter_.setOnClickListener(onClickFlecheMonter_);
		
		instructions_ = (ImageView) view.findViewById(R.id.instructions);
		instructions_.setOnClickListener(onClickInstructions_);
		
		messageImageView_ = view.findViewById(R.id.message);
		
		// Only yaInstruction_ lasts: the icon itself is set to GONE at the end of this method
		// whatever is decided here.
		if (elementRef_!=null) 
		{
			if (elementRef_.instructions().equals("")) instructions_.setVisibility(View.INVISIBLE);
			else yaInstruction_=true;
		}
		else if (ensembleRef_!=null) 
		{
			if (ensembleRef_.instructions().equals("")) 
				instructions_.setVisibility(View.INVISIBLE);
			else yaInstruction_=true;
		}
		
		// The child may already exist after view re-creation, so it is looked up before a new one
		// is made.
		FragmentManager fm = getChildFragmentManager();
		simpleObservationFragment_ = (SimpleObservationFragment) fm.findFragmentById(R.id.child_simple_observation_fragment);
		
		// The stock step controls and label start hidden and are shown only in the TYPE_STOCKAGE
		// branch.
		final ConstraintLayout decIncLayout = view.findViewById(R.id.cons_layout_dec_inc);
		decIncLayout.setVisibility(View.GONE);
		
		final TextView textStock = view.findViewById(R.id.text_stock);
		textStock.setVisibility(View.GONE);
		
		if (elementRef_ != null)
		{
			// A null previous value means no hint is set on any widget below.
			final String valeurPrecedenteChaine = elementRef_.valeurPrecedente();

			boolean yaValeurPrecedente = false;
			if (valeurPrecedenteChaine!=null)
				yaValeurPrecedente=true;
			
			String type = "";
			
			LinearLayout saisieLayout = (LinearLayout) view.findViewById(R.id.saisieLayout);
			String plageValeurs = "";
			// A range suffix is shown only for value elements that have both bounds. For example,
			// bounds 0 and 10 give the name followed by "\n(entre 0 et 10)".
			if ((elementRef_.type()==ElementRef.TYPE_VALEUR)&&(elementRef_.yaMini())&&(elementRef_.yaMaxi()))
			{
				plageValeurs="\n(entre "+elementRef_.borneMini()+" et "+elementRef_.borneMaxi()+")";
			}
			nomElementView_.setText(elementRef_.nom()+plageValeurs);
			// The stored entry is loaded once here. The button listeners below capture it, and
			// saisiePredExiste is the result of that load.
			final SaisieRef saisie = new SaisieRef(elementRef_.activite());
			final boolean saisiePredExiste = saisie.load(elementRef_.idElement(),SaisieRef.TYPE_ELEMENT);
			if  (elementRef_.type() == ElementRef.TYPE_ELEMENT_TEXTE_NFC)
			{
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// With a non-null root, inflate attaches the layout to saisieLayout and returns
				// saisieLayout itself, so the lookups below search the whole entry area.
				LinearLayout layoutToAdd = (LinearLayout) inflater.inflate(R.layout.saisie_releve_texte_nfc,saisieLayout);

				releveNFCTexteView_ = (TextView) layoutToAdd.findViewById(R.id.info_element_statique_textview);
				boutonReleveNFC_ = (Button) layoutToAdd.findViewById(R.id.bouton_releve_texte_nfc);
				boutonReleveNFC_.setOnClickListener
						(
								new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										//On efface la valeur préexistante
										if (saisiePredExiste) saisie.eraseValeur();
										EventBus.getDefault().post(new Evenement.LireNFCTexte(saisie));
									}
								}
						);
				releveNFCTexteView_.setTextSize(TypedValue.COMPLEX_UNIT_SP,SP_EDIT_TEXT_SIZE);
				if (saisiePredExiste && saisie.yaValeur())
				{
					String valeur = saisie.valeur();
					releveNFCTexteView_.setText(valeur);
				}

			}
			else if (elementRef_.type() == ElementRef.TYPE_RFID)
			{
				// The button is built in code. A width of 0 with weight 40 lets the LinearLayout
				// share the row by weight.
				boutonLectureRFID_ = new Button(getActivity());
				boutonLectureRFID_.setText(R.string.lecture_rfid);
				boutonLectureRFID_.setAllCaps(false);
				boutonLectureRFID_.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
				boutonLectureRFID_.setTextColor(getResources().getColor(R.color.blanc));
				LinearLayout.LayoutParams boutonParametresLayout = new LinearLayout.LayoutParams(
						0,
						LinearLayout.LayoutParams.WRAP_CONTENT,
						40
				);
				boutonLectureRFID_.setLayoutParams(boutonParametresLayout);
				saisieLayout.addView(boutonLectureRFID_);
				boutonLectureRFID_.setOnClickListener
						(
								new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										//On efface la valeur préexistante
										if (saisiePredExiste) saisie.eraseValeur();
										EventBus.getDefault().post(new Evenement.LireRFID(saisie));
									}
								}
						);
			}

			else if  (elementRef_.type() == ElementRef.TYPE_ELEMENT_CODE_BARRE_1D)
			{
				boutonControleCodeBarre_ = new Button(getActivity());
				boutonControleCodeBarre_.setText(R.string.control_barcode);
				boutonControleCodeBarre_.setAllCaps(false);
				boutonControleCodeBarre_.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
				boutonControleCodeBarre_.setTextColor(getResources().getColor(R.color.blanc));
				LinearLayout.LayoutParams boutonParametresLayout = new LinearLayout.LayoutParams(
						0,
						LinearLayout.LayoutParams.WRAP_CONTENT,
						40
				);
				boutonControleCodeBarre_.setLayoutParams(boutonParametresLayout);
				saisieLayout.addView(boutonControleCodeBarre_);
				boutonControleCodeBarre_.setOnClickListener
						(
								new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										//On efface la valeur préexistante
										if (saisiePredExiste) saisie.eraseValeur();
										EventBus.getDefault().post(new Evenement.LireCodeBarre(saisie));
									}
								}
						);
			}

			else if  (elementRef_.type() == ElementRef.TYPE_ELEMENT_TEXTE_CODE_BARRE_1D)
			{
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout layoutToAdd = (LinearLayout) inflater.inflate(R.layout.saisie_releve_code_barre,saisieLayout);

				releveCodeBarreTextView_ = (TextView) layoutToAdd.findViewById(R.id.info_element_statique_textview);
				boutonReleveCodeBarre_ = (Button) layoutToAdd.findViewById(R.id.bouton_releve_code_barre);
				boutonReleveCodeBarre_.setOnClickListener
						(
								new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										//On efface la valeur préexistante
										if (saisiePredExiste) saisie.eraseValeur();
										EventBus.getDefault().post(new Evenement.LireCodeBarre(saisie));
									}
								}
						);
				releveCodeBarreTextView_.setTextSize(TypedValue.COMPLEX_UNIT_SP,SP_EDIT_TEXT_SIZE);
				if (saisiePredExiste && saisie.yaValeur())
				{
					String valeur = saisie.valeur();
					releveCodeBarreTextView_.setText(valeur);
				}
			}

			else if ((elementRef_.type()==ElementRef.TYPE_VALEUR) || (elementRef_.type() == ElementRef.TYPE_STOCKAGE))
			{
				valeurEdit_ = new EditText(getActivity());
				valeurEdit_.setImeOptions(EditorInfo.IME_ACTION_DONE);
				valeurEdit_.setTextSize(TypedValue.COMPLEX_UNIT_SP,SP_EDIT_TEXT_SIZE);
				valeurEdit_.addTextChangedListener(new InGammeTextWatcher(valeurEdit_));
				valeurEdit_.setId(R.id.valeurSaisieEditText);
				valeurEdit_.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
				int weightSum = 70;
				if (elementRef_.type() == ElementRef.TYPE_STOCKAGE)
					weightSum = getResources().getInteger(R.integer.layout_weight_stockage_edit);
				LinearLayout.LayoutParams valeurParams=new LinearLayout.LayoutParams(
						0,
						LinearLayout.LayoutParams.WRAP_CONTENT,
						weightSum
				);
				valeurEdit_.setLayoutParams(valeurParams);
				saisieLayout.addView(valeurEdit_);
				if (saisiePredExiste && saisie.yaValeur())
				{
					//Une valeur non numérique est affichée vide
					String valeurSaisieChaine = "";
					double valeurSaisie=0;
					try
					{
						valeurSaisie = Double.parseDouble(saisie.valeur());
						valeurSaisieChaine = Nombre.toStringPrecision(valeurSaisie, elementRef_.precision());
					}
					catch (NumberFormatException nfe)
					{
						nfe.printStackTrace();
					}
					valeurPrecedenteView_.setText(valeurSaisieChaine);
					valeurEdit_.setText(valeurSaisieChaine);
				}
				// The keyboard is requested only in portrait; see setFocusAndShowVirtualKeyboard.
				setFocusAndShowVirtualKeyboard(valeurEdit_);
				if (elementRef_.type() == ElementRef.TYPE_STOCKAGE)
				{
					textStock.setVisibility(View.VISIBLE);
					decIncLayout.setVisibility(View.VISIBLE);
					// The step defaults to "1". The minus icon gets a decrementing DecIncStockage
					// and the plus icon an incrementing one.
					decInc_ = view.findViewById(R.id.dec_inc);
					decInc_.setImeOptions(EditorInfo.IME_ACTION_DONE);
					decInc_.setText("1");
					decInc_.setTextSize(TypedValue.COMPLEX_UNIT_SP,SP_EDIT_TEXT_SIZE);
					decInc_.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

					ImageView boutonMoins = view.findViewById(R.id.bouton_moins);
					ImageView boutonPlus = view.findViewById(R.id.bouton_plus);
					boutonMoins.setOnClickListener(new DecIncStockage(true));
					boutonPlus.setOnClickListener(new DecIncStockage(false));
				}
				// A hint shows only while the field is empty, so the previous value appears only
				// when nothing is stored yet or the text has been cleared.
				if (yaValeurPrecedente)
					valeurEdit_.setHint(valeurPrecedenteChaine);
				type = "Valeur : ";
			}
			else if  (elementRef_.type() == ElementRef.TYPE_TEXTE1)
			{
				// Free text is stored as typed, with no reformatting. This differs from the value
				// branch above.
				textEdit_ = new EditText(getActivity());
				textEdit_.setTextSize(TypedValue.COMPLEX_UNIT_SP,SP_EDIT_TEXT_SIZE);
				textEdit_.setId(R.id.texteSaisieEditText);
				textEdit_.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
				LinearLayout.LayoutParams valeurParams=new LinearLayout.LayoutParams(
						0,
						LinearLayout.LayoutParams.WRAP_CONTENT,
						70
				);
				textEdit_.setLayoutParams(valeurParams);
				saisieLayout.addView(textEdit_);
				if (saisiePredExiste && saisie.yaValeur())
				{
					String texteSaisie = saisie.valeur();
					valeurPrecedenteView_.setText(texteSaisie);
					textEdit_.setText(texteSaisie);
				}
				setFocusAndShowVirtualKeyboard(textEdit_);
				if (yaValeurPrecedente)
					textEdit_.setHint(valeurPrecedenteChaine);
				type = "Texte : ";
			}
			else if (elementRef_.type()== ElementRef.TYPE_ELEMENT_DATE)
			{
				dateTextView_ = new TextView(getActivity());

				dateTextView_.setTextSize(TypedValue.COMPLEX_UNIT_SP,SP_EDIT_TEXT_SIZE);
				dateTextView_.setId(R.id.dateSaisieTextView);
				dateTextView_.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
				LinearLayout.LayoutParams	valeurParams=new LinearLayout.LayoutParams(
						0,
						LinearLayout.LayoutParams.WRAP_CONTENT,
						70
				);
				dateTextView_.setLayoutParams(valeurParams);
				saisieLayout.addView(dateTextView_);
				// Hint rules: the "enter a date" placeholder appears only when there is no stored
				// value and no previous value. When a previous value exists it always becomes the
				// hint instead.
				boolean showHint = false;
				if (saisiePredExiste && saisie.yaValeur())
				{
					String valeurSaisieChaine = saisie.valeur();
					dateTextView_.setText(valeurSaisieChaine);
				}
				else
					showHint = true;

				if (yaValeurPrecedente)
				{
					dateTextView_.setHint(valeurPrecedenteChaine);
					showHint = false;
				}

				if (showHint) dateTextView_.setHint(R.string.enter_a_date);

				type = "Date : ";

				dateTextView_.setOnClickListener
						(
								new View.OnClickListener()
								{
									@Override
									public void onClick(View view)
									{
										// The picker is given the current text when there is one,
										// so it opens on the date already shown. A chosen date
										// comes back through setDateTextView.
										String date = dateTextView_.getText().toString();
										DatePickerFragment datePickerFragment = new DatePickerFragment();
										if (!date.equals(""))
										{
											datePickerFragment.setDateArguments(date);
										}
										datePickerFragment.setOnDateSetCallBack(new OnDateSetCallBack());
										datePickerFragment.show(getFragmentManager(), "datePicker");
									}
									class OnDateSetCallBack implements DatePickerFragment.OnDateSetCallBack
									{
										@Override
										public void perform(int year, int month, int day)
										{
											setDateTextView(year, month, day);
										}
									}

								}
						);
			}
			else if (elementRef_.type()== ElementRef.TYPE_ELEMENT_HEURE)
			{
				heureTextView_ = new TextView(getActivity());

				heureTextView_.setTextSize(TypedValue.COMPLEX_UNIT_SP,SP_EDIT_TEXT_SIZE);
				heureTextView_.setId(R.id.dateSaisieTextView);
				heureTextView_.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
				LinearLayout.LayoutParams	valeurParams=new LinearLayout.LayoutParams(
						0,
						LinearLayout.LayoutParams.WRAP_CONTENT,
						70
				);
				heureTextView_.setLayoutParams(valeurParams);
				saisieLayout.addView(heureTextView_);
				// Same hint rules as the date branch, with the "enter a time" placeholder.
				boolean showHint = false;
				if (saisiePredExiste && saisie.yaValeur())
				{
					String valeurSaisieChaine = saisie.valeur();
					heureTextView_.setText(valeurSaisieChaine);
				}
				else
					showHint = true;

				if (yaValeurPrecedente)
				{
					heureTextView_.setHint(valeurPrecedenteChaine);
					showHint = false;
				}

				if (showHint) heureTextView_.setHint(R.string.enter_a_time);

				heureTextView_.setOnClickListener
						(
								new View.OnClickListener()
								{
									@Override
									public void onClick(View view)
									{
										// The picker opens on the time already shown when the text
										// is non-empty. The result is formatted by
										// setHeureTextView.
										String heure = heureTextView_.getText().toString();
										TimePickerFragment timePickerFragment = new TimePickerFragment();
										if (!heure.equals(""))
										{
											timePickerFragment.setTimeArguments(heure);
										}
										timePickerFragment.setOnHeureSetCallBack(new OnTimeSetCallBack());
										timePickerFragment.show(getFragmentManager(), "timePicker");
									}
									class OnTimeSetCallBack implements TimePickerFragment.OnHeureSetCallBack
									{
										@Override
										public void perform(int hour, int minute)
										{
											setHeureTextView(hour,minute);
										}
									}

								}
						);
			}
			else if  (elementRef_.type() == ElementRef.TYPE_COORDONNEES_GPS)
			{
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated with no root, so the layout is not attached yet; it is added explicitly
				// just below.
				View layoutToAdd = inflater.inflate(R.layout.info_element_statique,null);

				infoGPSView_ = (TextView) layoutToAdd.findViewById(R.id.info_element_statique_textview);
				infoGPSView_.setTextSize(TypedValue.COMPLEX_UNIT_SP,SP_EDIT_TEXT_SIZE);
				saisieLayout.addView(layoutToAdd);

				// A stored "lat,lon" value is parsed into the fields and displayed, so an
				// unchanged reading is stored back identically by valider.
				if (saisiePredExiste && saisie.yaValeur())
				{
					String coordonnesGPS = saisie.valeur();
					setCurrentGPSCoordinates(coordonnesGPS);
					setGPSInfoView();
				}

				type = "Coordonnées GPS : ";
			}
			else if  (elementRef_.type()==ElementRef.TYPE_SELECT)
			{
				//Layout pour TextInput
				textInputLayout_ = new TextInputLayout(getActivity());

				autoCompleteTextView_ = new AutoCompleteTextNView(getActivity());
				// A threshold of 1 shows suggestions after the first typed character.
				autoCompleteTextView_.setThreshold(1);
				final ArrayList<String> listeStrings = elementRef_.liste();

				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_dropdown_item_1line,listeStrings);
				autoCompleteTextView_.setAdapter(adapter);
				autoCompleteTextView_.setTextSize(TypedValue.COMPLEX_UNIT_SP,SP_EDIT_TEXT_SIZE);
				autoCompleteTextView_.setId(R.id.selectSaisieAutoCompleteTextView);
				autoCompleteTextView_.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
				LinearLayout.LayoutParams	valeurParams=new LinearLayout.LayoutParams(
						0,
						LinearLayout.LayoutParams.WRAP_CONTENT,
						70
				);
				textInputLayout_.setLayoutParams(valeurParams);
				textInputLayout_.addView(autoCompleteTextView_);
				saisieLayout.addView(textInputLayout_);
				
				autoCompleteTextView_.setOnItemClickListener
				(
						new AdapterView.OnItemClickListener()
						{
							@Override 
							public void onItemClick(AdapterView<?> parent, View view, int position, long l) 
							{
								String string = adapter.getItem(position);
								
								autoCompleteTextViewChaine_ = string;
								textInputLayout_.setError(null);
							}
						}
				);
				
				// Any text that is not exactly a list entry clears the accepted value and shows an
				// error. For example, with entries "A" and "B", typing "A" is accepted and "Ab" is
				// rejected. Setting the stored text below also runs this check.
				autoCompleteTextView_.addTextChangedListener
				(
										new TextWatcher()
										{
											public void afterTextChanged(Editable e)
											{
												Log.i("ElementRef", "afterTextChanged");
												String saisie = e.toString();
												
												if (!listeStrings.contains(saisie))
												{
													autoCompleteTextViewChaine_ = "";
													textInputLayout_.setError("Saisie non valide");
													return;
												}
												//Sinon
												autoCompleteTextViewChaine_ = saisie;
												textInputLayout_.setError(null);
											}

											public void beforeTextChanged(CharSequence s, int start, int count, int after) {} 

											public void  onTextChanged(CharSequence s, int start, int before, int count) {}
										}
				);
				
				if (saisiePredExiste && saisie.yaValeur())
				{
					String valeurSaisieChaine = saisie.valeur();
					autoCompleteTextView_.setText(valeurSaisieChaine);
					// Assigned explicitly as well, so the stored value stays selected whether or
					// not it matches the current list.
					autoCompleteTextViewChaine_ = valeurSaisieChaine;
				}
				if (yaValeurPrecedente)
					autoCompleteTextView_.setHint(valeurPrecedenteChaine);
				setFocusAndShowVirtualKeyboard(autoCompleteTextView_);
				type = "Select : ";
			}
			else if  (elementRef_.type()==ElementRef.TYPE_STATIQUE)
			{
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layoutToAdd = inflater.inflate(R.layout.info_element_statique,null);

				TextView textView = (TextView) layoutToAdd.findViewById(R.id.info_element_statique_textview);

				// Display only: the element's static information is shown and no input widget is
				// created.
				textView.setText(elementRef_.infoStatique());
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,SP_EDIT_TEXT_SIZE);
				
				saisieLayout.addView(layoutToAdd);
				type = "Information : ";
			}
			else if (	(elementRef_.type()==ElementRef.TYPE_ETAT)	|| 
						(elementRef_.type()==ElementRef.TYPE_ETAT_MULTIPLE)	|| 
			    		(elementRef_.type()==ElementRef.TYPE_SAUT))
			{
				// Jump elements list their jump choices. State elements list their states, with
				// the lock and unlock values added when consignation is on.
				boolean consignation = elementRef_.activite().proprietes().consignation();
				
				if (elementRef_.type() == ElementRef.TYPE_SAUT)
				{
				    Saut.Liste sauts = elementRef_.sauts();
					etatsListeView_ = new EtatsListeView(getActivity(), sauts);
					type = "Saut : ";
				}
				else
				{
					boolean multiple = (elementRef_.type()==ElementRef.TYPE_ETAT_MULTIPLE);
					if (multiple)
					{
						type = "Etat multiple : ";
					}
					else
					{
						type = "Etat : ";
					}
					
					String etatsPossibles = elementRef_.etats();
					
					Context context = getActivity();
					
					if (consignation)
					{
						String lockoutString = context.getString(R.string.locked_out_value);
						String unlocknString = context.getString(R.string.unlocked_value);
						String etatsConsignation = lockoutString+","+unlocknString;
						
						etatsListeView_ = new EtatsListeView(context, etatsPossibles, etatsConsignation, multiple);
					}
					else
					{
						etatsListeView_ = new EtatsListeView(context, etatsPossibles, multiple);
					}
				}
				
				// An empty selection is allowed only when consignation is off.
				etatsListeView_.setEtatVidePossible(!consignation);
				
				//En consignation, chaque changement d'etat est confirme par un dialogue
				if (consignation)
				{
					EtatsListeView.ConfirmationChangementEtat confirmationChangement = new ConfirmationChangementEtatConsignation();
					etatsListeView_.setConfirmationChangementEtat(confirmationChangement);
				}
				
				etatsListeView_.setId(R.id.etatsSaisieListView);
				LinearLayout.LayoutParams valeurParams=new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, 
						LinearLayout.LayoutParams.WRAP_CONTENT );
				etatsListeView_.setLayoutParams(valeurParams);
				saisieLayout.addView(etatsListeView_);
				// The stored selection string is re-applied to the list and copied to the hidden
				// previous-value view.
				if (saisiePredExiste && saisie.yaValeur())
				{
					String valeurSaisieChaine = saisie.valeur();
					valeurPrecedenteView_.setText(valeurSaisieChaine);
					etatsListeView_.selectEtats(valeurSaisieChaine);
				}
				if (yaValeurPrecedente)
					etatsListeView_.setEtatsHint(valeurPrecedenteChaine);
			}
			else if  (elementRef_.type() == ElementRef.TYPE_IMAGE)
			{
				typeElementView_.setVisibility(View.GONE);
				// The drawing surface fills the width and is 300 dp high, converted to pixels for
				// this device.
				bitmapEditor_ = new BitmapEditorView
										(
												getActivity()
										);
				saisieLayout.addView
				(
						bitmapEditor_,
						new LinearLayout.LayoutParams
								(
										LinearLayout.LayoutParams.MATCH_PARENT,
										Pixel.dpToPixel(getActivity(), 300)
								)
				);
				boolean yaValeur = saisie.yaValeur();
				Bitmap bitmap = null;
				// After a reset the stored image id is kept (or a new entry is made when nothing
				// is stored), but the background is the reference image. Without a reset, a stored
				// drawing is reloaded, and a new entry starts from the reference image.
				if (backgroundImageOriginale)
				{
					if (yaValeur)
					{
						// The stored value of an image element is the id of its SaisieImage,
						// parsed here as a long.
						long id = Long.parseLong(saisie.valeur());
						saisieImage_ = new SaisieImage(elementRef_.activite(), id);
					}
					else
						saisieImage_ = new SaisieImage(elementRef_.activite());
					
					long imageId = elementRef_.imageId();
					Image image = new Image(elementRef_.activite(), imageId);
					image.loadImage();
					bitmap = image.bitmap();
					bitmapEditor_.drawingView().setBackgroundBitmap(bitmap);
				}
				else
				{
					if (yaValeur)
					{
						long id = Long.parseLong(saisie.valeur());
						saisieImage_ = new SaisieImage(elementRef_.activite(), id);
						saisieImage_.loadImage();
						bitmap = saisieImage_.bitmap();
					}
					else
					{
						saisieImage_ = new SaisieImage(elementRef_.activite());
						long imageId = elementRef_.imageId();
						Image image = new Image(elementRef_.activite(), imageId);
						image.loadImage();
						bitmap = image.bitmap();
					}
					bitmapEditor_.drawingView().setBackgroundBitmap(bitmap);
				}
			}
			else if  (elementRef_.type()==ElementRef.TYPE_COMPTEUR_TEMPS1)
			{
				// The hour counter widget is built with the shared text size. Focus goes to its
				// hour field.
				compteurHoraire1Edit_ = new CompteurHoraire1Edit
										(getActivity(),SP_EDIT_TEXT_SIZE);
				saisieLayout.addView(compteurHoraire1Edit_);
				if (saisiePredExiste && saisie.yaValeur())
				{
					String valeurSaisieChaine = saisie.valeur();
					valeurPrecedenteView_.setText(valeurSaisieChaine);
					compteurHoraire1Edit_.setValeur(valeurSaisieChaine);
				}
				setFocusAndShowVirtualKeyboard(compteurHoraire1Edit_.heureEdit());
				if (yaValeurPrecedente)
					compteurHoraire1Edit_.setHint(valeurPrecedenteChaine);
				type = "Compteur horaire : ";
			}
			// Whatever the element type, the previous-value view is hidden. Its colour still
			// follows whether the stored entry is out of range.
			valeurPrecedenteView_.setVisibility(View.GONE);
			typeElementView_.setText(type);
			if (saisie.isHorsGamme())
				valeurPrecedenteView_.setTextColor(Color.RED);
			else
				valeurPrecedenteView_.setTextColor(Color.BLACK);
			// Created for the element, with a null set.
			if (simpleObservationFragment_ == null)
			{
				simpleObservationFragment_ = SimpleObservationFragment.newInstance(null,elementRef_);
				constructionSimpleObservation = true;
			}
			
			// The click first runs valider through doFirst, so the messages open with the current
			// value already stored.
			messageImageView_.setOnClickListener
			(
					new OnClickButtonMessageListener
							(
									getActivity(), 
									elementRef_
							)
					{
						@Override
						protected void doFirst()
						{
							//On valide avant d'ouvrir les messages
							valider();
						}
					}
			);
			
		}
		else if (ensembleRef_ != null)
		{
			// Set screens get no input widget. Only the name, the observation child and the
			// message button are set up.
			nomElementView_.setText(ensembleRef_.nom());
			if (simpleObservationFragment_ == null)
			{
				simpleObservationFragment_ = SimpleObservationFragment.newInstance(ensembleRef_,null);
				constructionSimpleObservation = true;
			}
			valeurPrecedenteView_.setVisibility(View.GONE);
			
			
			messageImageView_.setOnClickListener
			(
					new OnClickButtonMessageListener
							(
									getActivity(), 
									ensembleRef_
							)
					{
						@Override
						protected void doFirst()
						{
							//On valide avant d'ouvrir les messages
							valider();
						}
					}
			);
		}
		else
			constructionSimpleObservation = false;
		// Added only when created above. A child already found in the layout is left in place.
		if (constructionSimpleObservation && simpleObservationFragment_!= null)
        {
			getChildFragmentManager()
				.beginTransaction()
				.replace(R.id.child_simple_observation_fragment, simpleObservationFragment_)
                .commit();
        }
		
		
		// All four icons are hidden, but their listeners remain set.
		// performClickOnMessageImageView and the public suivant, monter and instruction methods
		// still trigger the same actions.
		fleche_droite_.setVisibility(View.GONE);
		fleche_monter_.setVisibility(View.GONE);
		messageImageView_.setVisibility(View.GONE);
		instructions_.setVisibility(View.GONE);
	}
	
	/**
	 * Programmatic click on the hidden message icon: it validates first and then opens the
	 * messages.
	 */
	public void performClickOnMessageImageView()
	{
		if (messageImageView_!=null)
		{
			messageImageView_.performClick();
		}
	}
	
	
	
	/**
	 * Returns the activity of whichever ref is set, or null when neither is.
	 */
	private ActiviteMemoriseeRef getActiviteMemorisee()
	{
		if (elementRef_ != null)
			return elementRef_.activite();
		else if (ensembleRef_ != null)
			return ensembleRef_.activite();
		
		return null;
	}
	
	/**
	 * Builds a fresh SaisieRef from storage on every call, so it reflects the latest save.
	 * Elements load by element id and sets by set id with TYPE_ENSEMBLE; with no ref it returns
	 * null.
	 */
	private SaisieRef getSaisie()
	{
		SaisieRef saisie = null;
		if (elementRef_ != null)
		{
			saisie = new SaisieRef(elementRef_.activite());
			saisie.load(elementRef_.idElement(), SaisieRef.TYPE_ELEMENT);
		}
		else if (ensembleRef_ != null)
		{
			saisie = new SaisieRef(ensembleRef_.activite());
			saisie.load(ensembleRef_.id(), SaisieRef.TYPE_ENSEMBLE);
		}

		return saisie;
	}

	/**
	 * Moves to the next screen. It validates first, so the jump lookup and the event at the end
	 * see the value just stored. The activity is replaced only when a next item is found;
	 * otherwise the screen stays.
	 */
	public void suivant()
	{
		boolean validated = valider();

		ActiviteMemoriseeRef activiteMemorisee = getActiviteMemorisee();
		
	    OrganisationActivite.Item suivant = null;
	    
	    //On check s'il n'y a pas une jump politic
	    boolean jumpDone = false;
	    Long idToGoto = null;
	    
	    // Only jump elements can redirect. The target comes from the jump list for the stored
	    // value, and it is used only when that element exists in the activity's organisation.
	    if ((elementRef_!=null) && (elementRef_.type() == ElementRef.TYPE_SAUT))
	    {
	    	//On regarde si une politique dit d'aller à un autre élement
	    	Saut.Liste sauts = elementRef_.sauts();
	    	
	    	SaisieRef saisie = getSaisie();
	    	if (saisie != null)
	    	{
	    		idToGoto = sauts.cible(saisie.valeur());
	    		if ((idToGoto != null) && (elementRef_.activite().existsElementInOrganisationActivite(idToGoto)))

	    			jumpDone = true;
	    	}
	    }
	    if (jumpDone && (idToGoto != null))
	    {
	    	suivant = new OrganisationActivite.Item(idToGoto, OrganisationActivite.Item.TYPE_ELEMENT);
	    	ElementRef elementRef = new ElementRef(activiteMemorisee, idToGoto);
	    	
			// Before following a jump, fillElements is called with the organisation of the current
			// element and that of the target.
			activiteMemorisee.fillElements(
										elementRef_.organisationActivite(), 
									    elementRef.organisationActivite()
									   );
	    }
	    else
	    {
	    	// Permanent activities go to the next item in order. Other activities go to the next
	    	// item not yet done.
	    	if (activiteMemorisee.isPermanenteParProprietes())
	    	{
	    		if (elementRef_!=null)
	    			suivant = OrganisationActivite.nextItem(elementRef_);
	    		else if (ensembleRef_!=null)
	    			suivant = OrganisationActivite.nextItem(ensembleRef_);
	    	}
	    	else
	    	{
	    		if (elementRef_!=null)
	    			suivant = OrganisationActivite.nextItemNotDone(elementRef_);
	    		else if (ensembleRef_!=null)
	    			suivant = OrganisationActivite.nextItemNotDone(ensembleRef_);
	    	}
	    }
	    
		if ((suivant!=null) && (activiteMemorisee!=null))
		{
			if (suivant.isElement())
			{
				showElement(new ElementRef(activiteMemorisee,suivant.id_));
			}
			else
			{
				showEnsemble(new EnsembleRef(activiteMemorisee,suivant.id_));
			}
		}
		
		// Posted only when valider actually stored something, and with a freshly loaded entry.
		if (validated)
			EventBus.getDefault().post(new Evenement.SaisieEnregistree(getSaisie()));
	}

	/**
	 * Compares the current widget content with the stored value for value and state elements. For
	 * example, stored "12" with "13" typed returns true; every other type returns false.
	 */
	protected boolean yaModificationOnValeurPotentiellementHorsGamme()
	{
		SaisieRef saisie = getSaisie();
		if ((elementRef_ != null) && ((elementRef_.type() == ElementRef.TYPE_VALEUR) || (elementRef_.type() == ElementRef.TYPE_ETAT) || (elementRef_.type() == ElementRef.TYPE_ETAT_MULTIPLE)))
		{
			String valeur = "";
			if (elementRef_.type() == ElementRef.TYPE_VALEUR)
				valeur = valeurEdit_.getText().toString();
			else if ((elementRef_.type() == ElementRef.TYPE_ETAT) || (elementRef_.type() == ElementRef.TYPE_ETAT_MULTIPLE))
				valeur = etatsListeView_.etatsSelected();

			return (!valeur.equals(saisie.valeur())); //Sinon rien à faire, le mecanisme de gestion hors gamme est déjà en place avec saisie
		}

		return false;
	}

	/**
	 * The public form always checks the out-of-range rule when saving.
	 */
	public boolean valider()
	{
		return valider(true);
	}

	/**
	 * Saves the child observation, then reads the widget that matches the element type. A value is
	 * stored only when it differs from the stored one: stored "12" with the field at "12" saves
	 * nothing and returns false, while "13" saves and returns true. The display and progress
	 * events are posted in every case.
	 */
	private boolean valider(boolean checkHorsGamme)
	{
		simpleObservationFragment_.save();
		String valeur = "";
		boolean saisieFaite = false;
		
		SaisieRef saisie = getSaisie();
		if (elementRef_ != null)
		{
			if (elementRef_.type() == ElementRef.TYPE_SAUT)	valeur = etatsListeView_.etatsSelected();
			else if ((elementRef_.type() == ElementRef.TYPE_VALEUR) || (elementRef_.type() == ElementRef.TYPE_STOCKAGE))	valeur = valeurEdit_.getText().toString();
			else if (elementRef_.type() == ElementRef.TYPE_TEXTE1)	valeur = textEdit_.getText().toString();
			else if (elementRef_.type() == ElementRef.TYPE_COORDONNEES_GPS)	valeur = coordonnesGPSVersValeur();
			else if ((elementRef_.type() == ElementRef.TYPE_ETAT) || (elementRef_.type() == ElementRef.TYPE_ETAT_MULTIPLE))	valeur = etatsListeView_.etatsSelected();
			else if (elementRef_.type() == ElementRef.TYPE_COMPTEUR_TEMPS1) 	valeur = compteurHoraire1Edit_.valeur();
			else if  (elementRef_.type() == ElementRef.TYPE_IMAGE)
			{
				// Images are judged by whether the drawing was modified, not by comparing strings.
				// A modified drawing is compressed to JPEG and saved before its id is taken.
				saisieFaite = bitmapEditor_.drawingView().yaModification();
				if (saisieFaite)
				{
					byte[] donnesImageAEnregistrer = Pixel.reduceHeightAndCompressToJpegArray(bitmapEditor_.drawingView().bitmap());
					saisieImage_.setData(donnesImageAEnregistrer);
					saisieImage_.save();
				}
				// The id is used as the value even when the drawing is unchanged; saisieFaite
				// stays false in that case.
				valeur = saisieImage_.id()+"";
			}
			else if (elementRef_.type() == ElementRef.TYPE_SELECT)	valeur = autoCompleteTextViewChaine_;
			else if  (elementRef_.type()== ElementRef.TYPE_ELEMENT_DATE) valeur = dateTextView_.getText().toString();
			else if  (elementRef_.type()== ElementRef.TYPE_ELEMENT_HEURE) valeur = heureTextView_.getText().toString();

			// For these types saisieFaite keeps the image result, or false, so RFID, barcode and
			// NFC values are never written here.
			if ((elementRef_.type() == ElementRef.TYPE_IMAGE) || (elementRef_.type() == ElementRef.TYPE_RFID) || (elementRef_.type() == ElementRef.TYPE_ELEMENT_CODE_BARRE_1D) || (elementRef_.type() == ElementRef.TYPE_ELEMENT_TEXTE_CODE_BARRE_1D) || (elementRef_.type() == ElementRef.TYPE_ELEMENT_TEXTE_NFC))
			{
				//pour les bitmap c'est traité au dessus
			}
			else
				saisieFaite = ! (valeur.equals(saisie.valeur()));
			
			if (saisieFaite)
			{	
				saisie.setValeur(valeur);
				//On enregistre à la fois la saisie et le token utilisé
				saisie.saveWithTokenAndTime(checkHorsGamme);
			}

			EventBus.getDefault().post(new Evenement.AfficherValeurEcran(elementRef_.idElement()));
		}
		EventBus.getDefault().post(new Evenement.RafraichirAvancement());
		
		return saisieFaite;
	}
	
	/**
	 * The new activity starts and the current one is finished, so navigation replaces the screen
	 * instead of stacking it. The extra key must match what the target activity reads.
	 */
	protected void showEnsemble(EnsembleRef ensemble)
	{
		Intent intent=new Intent(getActivity(),MainNavigationActivity.class);
		intent.putExtra("ensembleRefIntent", ensemble);
		getActivity().startActivity(intent);
		getActivity().finish();
	}
	
	protected void showElement(ElementRef elementRef)
	{
		Intent intent=new Intent(getActivity(),SaisieActivity.class);
		intent.putExtra("elementRefIntent", elementRef);
		getActivity().startActivity(intent);
		getActivity().finish();
	}
	
	/**
	 * Goes up to the element's parent set. A failed load, or a negative parent id meaning no
	 * parent, leaves the screen unchanged. A set screen reopens its own set.
	 */
	public void monter()
	{
		if (elementRef_!=null)
		{
			OrganisationActivite organisationActivite = new OrganisationActivite(elementRef_.activite());
			if (!organisationActivite.loadElement(elementRef_.idElement())) return;
			long eid = organisationActivite.idParent();
			if (eid>=0)
				showEnsemble(new EnsembleRef(organisationActivite.activite(),eid));			
		}
		else if (ensembleRef_!=null)
		{
			showEnsemble(ensembleRef_);
		}
		
	}
	
	/**
	 * The current activity is not finished here, so returning from the instructions comes back to
	 * this screen.
	 */
	protected void showInstructions()
	{
		Intent intent=new Intent(getActivity(),InstructionsActivity.class);
		if (elementRef_!=null)
		{
			intent.putExtra("elementRefIntent", elementRef_);
		}
		else if (ensembleRef_!=null)
		{
			intent.putExtra("ensembleRefIntent", ensembleRef_);
		}
		startActivity(intent);
	}
	
	public void instruction()
	{
		showInstructions();
	}
	
	//Return true if keyboards opens
	private boolean setFocusAndShowVirtualKeyboard(final EditText editText)  
	{
		int orientation = getResources().getConfiguration().orientation;
		boolean keyboardDisplayed = false;
		if (orientation == Configuration.ORIENTATION_PORTRAIT)
		{
		 	Vue.showSoftInput(editText);
			keyboardDisplayed = true;
		}

		return keyboardDisplayed;
	}

	/**
	 * Adds the step to the stock value, or subtracts it, and writes the result back into the value
	 * field formatted to the element's precision. It only edits the field; storing waits for
	 * valider.
	 */
	private class DecIncStockage implements View.OnClickListener
	{
		private boolean decrementer_ = false;
		public DecIncStockage(boolean decrementer)
		{
			decrementer_ = decrementer;
		}
		public void onClick(View v)
		{
			Double stock = null;
			String valeurTexte = valeurEdit_.getText().toString();
			try
			{
				// A non-numeric stock is treated as 0. For example, an empty field with step 3 on
				// minus gives -3.
				stock = Double.parseDouble(valeurTexte);
			}
			catch (NumberFormatException ne)
			{
				stock = 0d;
				ne.printStackTrace();
			}

			// A step that fails to parse stays 0, so the value is only reformatted. For example,
			// stock "10" with step "3" gives 7 on minus and 13 on plus.
			Integer decInc = 0;//Valeur par defaut
			try
			{
				decInc = Integer.parseInt(decInc_.getText().toString());
			}
			catch (NumberFormatException ne)
			{
				ne.printStackTrace();
			}
			Double nouvelleValeur = 0d;
			if (decrementer_)
				nouvelleValeur = stock - decInc;
			else
				nouvelleValeur = stock + decInc;
			String nouvelleValeurTexte = Nombre.toStringPrecision(nouvelleValeur, elementRef_.precision());
			valeurEdit_.setText(nouvelleValeurTexte);
		}
	}
}
