/*
 * Shows one "ensemble" as a screen design scaled to fit this view, with a background and overlaid
 * text, icon, edit-text and smiley views. setEnsemble loads the background and the list of
 * activity organisations, rebuilds the child views inside an inner layout, and then scales them.
 * Each size change computes one uniform scale factor, letterboxes the inner layout, and pushes the
 * scale to every child. While the view is attached, saved or deleted entries on the EventBus
 * recompute which children are visible. setLargeurEcran and setHauteurEcran give the design size
 * and must be set before a size pass runs.
 */
package com.ixrira.collectmydatasmartphone;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixrira.noyau.EnsembleRef;
import com.ixrira.noyau.Evenement;
import com.ixrira.noyau.FondEcran;
import com.ixrira.noyau.IconeEcran;
import com.ixrira.noyau.OrganisationActivite;
import com.ixrira.noyau.OrganisationsActivite;
import com.ixrira.noyau.Pixel;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class EcranGraphiqueView extends RelativeLayout{
	/**
	 * Set only by setEnsemble; the ensemble whose organisations are currently displayed.
	 */
	EnsembleRef ensembleRef_;

	private ArrayList<TexteEcranGraphiqueView> textesEcranGraphique_;
	private ArrayList<IconeEcranGraphiqueView> iconesEcranGraphique_;
	private ArrayList<IconeEcranEditText> editTextsEcranGraphique_;	
	private FondEcran fondEcran_;
	private ImageView fondEcranView_;
	/**
	 * Inner layout that holds every overlay child and draws the background; its size and margins
	 * are set by setScale and positionner.
	 */
	private EcranGraphiqueLayout ecranGraphiqueLayout_;
	/**
	 * Design-to-pixel factor chosen by setScale; it is 0 until the first size pass, so onDraw
	 * skips the background until then.
	 */
	private float scale_;

	/**
	 * largeurEcran_/hauteurEcran_ are the design size, largeurLayout_/hauteurLayout_ this view's
	 * size from onSizeChanged, and actual* the design size after scaling.
	 */
	private int largeurEcran_, hauteurEcran_, largeurLayout_, hauteurLayout_, actualLargeurEcran_, actualHauteurEcran_;

	/**
	 * True when width limits the scale, so positionner centres vertically instead of horizontally.
	 */
	private boolean scaleFollowingWidth_ = false;
	private ArrayList<SmileysEcranGraphiqueView> smileysEcranGraphique_;

	public EcranGraphiqueView(Context context) {
		super(context);

		init();
	}

	public EcranGraphiqueView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public EcranGraphiqueView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	
		
	/**
	 * Uses INVISIBLE rather than GONE, so hidden children keep their place in the layout; each
	 * child asks its own organisation whether it is visible.
	 */
	public void updateConditionalVisibility(){
		for(TexteEcranGraphiqueView texte : textesEcranGraphique_){
			texte.setVisibility(texte.organisationActivite().isVisible() ? View.VISIBLE : View.INVISIBLE);
		}
		for(IconeEcranGraphiqueView icone : iconesEcranGraphique_){
			icone.setVisibility(icone.organisationActivite().isVisible() ? View.VISIBLE : View.INVISIBLE);
		}
		for(SmileysEcranGraphiqueView smiley : smileysEcranGraphique_){
			smiley.setVisibility(smiley.organisationActivite().isVisible() ? View.VISIBLE : View.INVISIBLE);
		}
		for(IconeEcranEditText icone : editTextsEcranGraphique_){
			icone.setVisibility(icone.organisationActivite().isVisible() ? View.VISIBLE : View.INVISIBLE);
		}
		
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registering on attach and unregistering on detach keeps the bus from holding and calling
		// this view while it is off screen.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		EventBus.getDefault().unregister(this);
		super.onDetachedFromWindow();
	}
	
	@Subscribe
	public void onEvent(Evenement.SaisieEnregistree evt) {
		updateConditionalVisibility();
	}
	
	@Subscribe
	public void onEvent(Evenement.SaisieSupprimee evt) {
		updateConditionalVisibility();
	}	
	
	/**
	 * Builds the display in order: the background is added before the old overlays are removed and
	 * the new ones added, so it stays below them in drawing order. One organisation can produce
	 * several children, e.g. a dynamic line-edit type gives an edit text and, when its text is
	 * non-empty, a text view.
	 */
	public void setEnsemble(EnsembleRef ensembleRef){
		ensembleRef_ = ensembleRef;
		
		OrganisationActivite organisationFond = new OrganisationActivite(ensembleRef.activite());
		organisationFond.loadEnsemble(ensembleRef.id());
		
		FondEcran fondEcran = new FondEcran(organisationFond.activite());
		fondEcran.load(organisationFond.fondEcran());			
		setFondEcran(fondEcran);
		
		removeTextes();
		removeIcones();
		removeSmileys();
		removeEditTexts();
		
		OrganisationsActivite organisationsActivite = OrganisationActivite.organisationsActiviteEnsemble(ensembleRef.activite(), ensembleRef.id());
		for(int i=0;i<organisationsActivite.size();i++){
			OrganisationActivite organisationActivite = organisationsActivite.get(i);
			addIconeEcranGraphique(organisationActivite);
			addTexteEcranGraphique(organisationActivite);
			addIconeEcranEditText(organisationActivite);
			addSmiley(organisationActivite);
		}
		
		updateConditionalVisibility();
		// A view already sized gets no new size change, so the new views are scaled here.
		doOnSizeChanged();
	}

	/**
	 * The ImageView is only positioned by updateFondEcran; the background bitmap itself is painted
	 * by EcranGraphiqueLayout.onDraw. fondEcranView_ keeps pointing at the removed view until it
	 * is replaced here.
	 */
	protected void setFondEcran(FondEcran fondEcran){
		fondEcran_ = fondEcran;
		
		removeFondEcran();
		
		fondEcranView_ = new ImageView(this.getContext());
		fondEcranView_.setAdjustViewBounds(true);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT
				);
		fondEcranView_.setLayoutParams(params);
		ecranGraphiqueLayout_.addView(fondEcranView_);
	}
	
	protected void removeFondEcran(){
		if(fondEcranView_!=null) ecranGraphiqueLayout_.removeView(fondEcranView_);
	}
	protected void removeTextes()
	{
		for(int i=0;i<textesEcranGraphique_.size();i++){
			TexteEcranGraphiqueView texte = textesEcranGraphique_.get(i);
			ecranGraphiqueLayout_.removeView(texte);
		}
		textesEcranGraphique_.clear();
	}
	protected void removeIcones()
	{
		for(int i=0;i<iconesEcranGraphique_.size();i++){
			IconeEcranGraphiqueView icone = iconesEcranGraphique_.get(i);
			ecranGraphiqueLayout_.removeView(icone);
		}
		iconesEcranGraphique_.clear();
	}
	
	protected void removeSmileys()
	{
		for(int i=0;i<smileysEcranGraphique_.size();i++){
			SmileysEcranGraphiqueView smiley = smileysEcranGraphique_.get(i);
			ecranGraphiqueLayout_.removeView(smiley);
		}
		smileysEcranGraphique_.clear();		
	}
	
	protected void removeEditTexts()
	{
		for(int i=0;i<editTextsEcranGraphique_.size();i++){
			IconeEcranEditText edit = editTextsEcranGraphique_.get(i);
			ecranGraphiqueLayout_.removeView(edit);
		}
		editTextsEcranGraphique_.clear();		
	}
	
	/**
	 * Text views are created for generic, fixed-size text and dynamic line-edit types, and only
	 * when the icon's text is neither null nor empty.
	 */
	protected void addTexteEcranGraphique(OrganisationActivite organisationActivite){
		int typeEcran = organisationActivite.typeIcone();
		if(typeEcran==IconeEcran.TYPE_ICONE_GENERIQUE || typeEcran==IconeEcran.TYPE_ICONE_TEXTE_TAILLE_FIXE || typeEcran==IconeEcran.TYPE_ICONE_LINE_EDIT_DYNAMIQUE){
			
			IconeEcran textEcran = new IconeEcran(organisationActivite.icone());
			if(textEcran.texte_!=null && !textEcran.texte_.equals("")){
				TexteEcranGraphiqueView texteEcranGraphique = new TexteEcranGraphiqueView(getContext(), organisationActivite);				
				ecranGraphiqueLayout_.addView(texteEcranGraphique);
				textesEcranGraphique_.add(texteEcranGraphique);	
			}
		}
	}
	protected void addIconeEcranEditText(OrganisationActivite organisationActivite){
		int typeEcran = organisationActivite.typeIcone();
		if(typeEcran == IconeEcran.TYPE_ICONE_LINE_EDIT_DYNAMIQUE){
			IconeEcranEditText iconeEcranEditText = new IconeEcranEditText(getContext(), organisationActivite);		
			ecranGraphiqueLayout_.addView(iconeEcranEditText);
			editTextsEcranGraphique_.add(iconeEcranEditText);	
		}
	}	
	protected void addIconeEcranGraphique(OrganisationActivite organisationActivite){
		int typeEcran = organisationActivite.typeIcone();
		if(typeEcran == IconeEcran.TYPE_ICONE_GENERIQUE){
			IconeEcranGraphiqueView iconeEcranGraphique = new IconeEcranGraphiqueView(getContext(), organisationActivite);		
			ecranGraphiqueLayout_.addView(iconeEcranGraphique);
			iconesEcranGraphique_.add(iconeEcranGraphique);	
		}						
	}

	
	/**
	 * The factory decides from the organisation whether a smiley applies; a null result adds
	 * nothing.
	 */
	protected void addSmiley(OrganisationActivite organisationActivite){		
		SmileysEcranGraphiqueView smiley = SmileysEcranGraphiqueFactory.create(getContext(), organisationActivite);
		if(smiley!=null){
			ecranGraphiqueLayout_.addView(smiley);
			smileysEcranGraphique_.add(smiley);
		}
	}	
	
	/**
	 * Uses the same scaled offset as onDraw, so the ImageView and the painted bitmap line up.
	 * Needs setEnsemble to have run first, since it reads fondEcran_ and fondEcranView_.
	 */
	private void updateFondEcran() {
		float xScaled = fondEcran_.x()*scale_;
		float yScaled = fondEcran_.y()*scale_;
		
		fondEcranView_.setX(xScaled);
		fondEcranView_.setY(yScaled);
	}
	
	private void updateEditTextsEcran() {
		for(int i=0;i<editTextsEcranGraphique_.size();i++){
			IconeEcranEditText icone = editTextsEcranGraphique_.get(i);
			icone.setScale(scale_);
			icone.update();
		}
	}	
	
	private void updateTextesEcran() {
		for(int i=0;i<textesEcranGraphique_.size();i++){
			TexteEcranGraphiqueView texte = textesEcranGraphique_.get(i);
			texte.setScale(scale_);
			texte.update();
		}
	}
	private void updateIconesEcran() {
		for(int i=0;i<iconesEcranGraphique_.size();i++){
			IconeEcranGraphiqueView icone = iconesEcranGraphique_.get(i);
			icone.setScale(scale_);
			icone.update();
		}
	}
	private void updateSmileys() {
		for(int i=0;i<smileysEcranGraphique_.size();i++){
			SmileysEcranGraphiqueView smiley = smileysEcranGraphique_.get(i);
			smiley.setScale(scale_);
			smiley.update();
		}
	}	
	public void setLargeurEcran(int largeur){
		largeurEcran_ = largeur;
	}
	public void setHauteurEcran(int hauteur){
		hauteurEcran_ = hauteur;
	}
	/**
	 * Runs from every constructor, so the lists are never null and the inner layout is always the
	 * first child.
	 */
	private void init() {
		textesEcranGraphique_ = new ArrayList<TexteEcranGraphiqueView>();
		iconesEcranGraphique_ = new ArrayList<IconeEcranGraphiqueView>();
		smileysEcranGraphique_= new ArrayList<SmileysEcranGraphiqueView>();
		editTextsEcranGraphique_ = new ArrayList<IconeEcranEditText>();
		
		setBackgroundColor(Color.WHITE);
		
		ecranGraphiqueLayout_ = new EcranGraphiqueLayout(getContext());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 
				RelativeLayout.LayoutParams.MATCH_PARENT
				);
		ecranGraphiqueLayout_.setLayoutParams(params);
		ecranGraphiqueLayout_.setBackgroundColor(Color.WHITE);
		addView(ecranGraphiqueLayout_);
	}
	
	private class EcranGraphiqueLayout extends RelativeLayout{
		public EcranGraphiqueLayout(Context context) {
			super(context);			
		}		
			
		@Override
		public void onDraw(Canvas canvas){
			super.onDraw(canvas);
			// The drawn size multiplies the background's own scale by the fit scale, e.g. 0.5 ×
			// 1.35 = 0.675; below 0.01, including before the first size pass, nothing is drawn.
			if(fondEcran_.yaFond()){
				float scale = fondEcran_.scale()*scale_;
				if(scale>0.01f){
					canvas.drawBitmap(Pixel.scale(fondEcran_.bitmap(), scale), fondEcran_.x()*scale_, fondEcran_.y()*scale_, null);
				}
			}
		}
	}
		
	/**
	 * Takes the smaller of the two ratios so that the whole design fits. Example: a 1080×1920 view
	 * and an 800×600 design give a width ratio of 1.35 and a height ratio of 3.2, so scale_ is
	 * 1.35, width limits, and the inner layout becomes 1080×810.
	 */
	private void setScale() {
		float hauteurRatio = (float)hauteurLayout_/(float)hauteurEcran_;
		float largeurRatio = (float)largeurLayout_/(float)largeurEcran_;
		
		if(largeurRatio<hauteurRatio){
			scale_ = largeurRatio;		
			scaleFollowingWidth_ = true;
		}
		else{
			scale_ = hauteurRatio;
			scaleFollowingWidth_ = false;
		}
		
		actualLargeurEcran_ = Math.round((float)largeurEcran_*scale_);
		actualHauteurEcran_ = Math.round((float)hauteurEcran_*scale_);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				actualLargeurEcran_, 
				actualHauteurEcran_
				);
		ecranGraphiqueLayout_.setLayoutParams(params);		
	}	
	
	/**
	 * Centres along the axis that has spare room. Continuing the example, topMargin = round(0.5 ×
	 * (1920 − 810)) = 555 and leftMargin stays 0.
	 */
	private void positionner(){
		int leftMargin=0,topMargin=0;
		// Reuses the params that setScale just created, so it must run after setScale.
		RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams)ecranGraphiqueLayout_.getLayoutParams();	
		if(scaleFollowingWidth_){
			topMargin = Math.round(0.5f*(hauteurLayout_-actualHauteurEcran_));
		}
		else{
			leftMargin = Math.round(0.5f*(largeurLayout_-actualLargeurEcran_));	
		}
		par.leftMargin = leftMargin;
		par.topMargin = topMargin;		
		ecranGraphiqueLayout_.setLayoutParams(par);
	}

	/**
	 * Skipped until the view has a non-zero width and height. Otherwise it recomputes the scale
	 * and then updates the background and every child list with it.
	 */
	private void doOnSizeChanged()
	{
		if(largeurLayout_>0 && hauteurLayout_>0){
			setScale();
			positionner();
			updateFondEcran();
			updateIconesEcran();
			updateTextesEcran();
			updateEditTextsEcran();
			updateSmileys();
		}
	}
	@Override
	protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight){
		// Only the sizes are recorded here; the heavy work is deferred to the posted runnable.
		largeurLayout_ = newWidth;
		hauteurLayout_ = newHeight;		
		
		// attention : ne faire l'opération qu'une fois le layout réellement incorporé dans l'arbre des views.
		this.post(new Runnable(){

			@Override
			public void run() {
				doOnSizeChanged();
			}});
	}
	
}
