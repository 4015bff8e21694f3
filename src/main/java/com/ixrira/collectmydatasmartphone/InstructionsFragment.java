/*
 * Shows a sequence of instructions, each an image or a PDF, for the element or ensemble passed as
 * arguments. onCreate parses the instruction list, and onViewCreated, suivant and precedent call
 * show(), which either draws a bitmap directly or runs ShowPDFAsynTask to write the PDF to a
 * configured file and open it in pdfRenderer_. Swipe events from EventBus turn PDF pages.
 * currentInstructionIndex_ and currentPdfPageIndex_ hold the shared position, and the page index
 * returns to 0 whenever the instruction changes. The fragment registers on EventBus in onCreate,
 * then unregisters and closes the renderer in onDestroy.
 */
package com.ixrira.collectmydatasmartphone;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixrira.noyau.ActiviteMemoriseeRef;
import com.ixrira.noyau.Configuration;
import com.ixrira.noyau.ElementRef;
import com.ixrira.noyau.EnsembleRef;
import com.ixrira.noyau.Evenement;
import com.ixrira.noyau.Instruction;
import com.ixrira.noyau.Instructions;
import com.ixrira.noyau.Pixel;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class InstructionsFragment extends Fragment
{
	// Fragment initialization parameters
	private static final String ARG_ENSEMBLE_REF = "ensembleRef";
	private static final String ARG_ELEMENT_REF = "elementRef";

	private ElementRef elementRef_;
	private EnsembleRef ensembleRef_;
	private Instructions instructions_ = new Instructions();
	/**
	 * Index into instructions_; suivant and precedent keep it between 0 and size-1.
	 */
	private int currentInstructionIndex_ = 0;
	private FrameLayout bitmapLayout_;
	private OnClickBouton onClickBoutonMonter_;

	public ElementRef elementRef()
	{
		return elementRef_;
	}

	public EnsembleRef ensembleRef()
	{
		return ensembleRef_;
	}

	public void setOnClickBoutonMonter(OnClickBouton onClickBoutonMonter)
	{
		onClickBoutonMonter_ = onClickBoutonMonter;
	}

	/**
	 * Both references go into the arguments Bundle as Serializable, so they come back with the
	 * fragment; either may be null.
	 */
	public static InstructionsFragment newInstance(EnsembleRef ensembleRef, ElementRef elementRef)
	{
		InstructionsFragment fragment = new InstructionsFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_ENSEMBLE_REF, ensembleRef);
		args.putSerializable(ARG_ELEMENT_REF, elementRef);
		fragment.setArguments(args);
		return fragment;
	}

	public InstructionsFragment()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (getArguments() != null)
		{
			elementRef_ = (ElementRef) getArguments().getSerializable(ARG_ELEMENT_REF);
			ensembleRef_ = (EnsembleRef) getArguments().getSerializable(ARG_ENSEMBLE_REF);
			String listeInstruction = "";
			ActiviteMemoriseeRef activiteRef = null;
			// The element wins over the ensemble. If neither gives an activity, instructions_
			// stays empty.
			if (elementRef_ != null)
			{
				listeInstruction = elementRef_.instructions();
				activiteRef = elementRef_.activite();
			}
			else if (ensembleRef_ != null)
			{
				listeInstruction = ensembleRef_.instructions();
				activiteRef = ensembleRef_.activite();
			}
			if (activiteRef != null)
			{
				instructions_ = Instruction.parseInstructions(activiteRef, listeInstruction);
			}
		}

		// The retained instance keeps instructions_, both indices and pdfRenderer_ across
		// configuration changes, while onViewCreated still runs again on the new view and redraws
		// through show().
		setRetainInstance(true);
		Log.i("INSTR_FRAG", "OnCreate");

		// S'abonner aux messages
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy()
	{
		// Se désabonner des messages
		EventBus.getDefault().unregister(this);
		if (pdfRenderer_ != null)
		{
			pdfRenderer_.close();
			pdfRenderer_ = null;
		}
		super.onDestroy();
	}

	public void suivant()
	{
		// With 3 instructions and index 2, 2 > 2 is false, so the index stays on the last one;
		// with an empty list, -1 > 0 is false and nothing happens.
		if (instructions_.size() - 1 > currentInstructionIndex_)
		{
			currentInstructionIndex_++;
			// A newly selected PDF always opens on its first page.
			currentPdfPageIndex_ = 0;
			show();
		}
	}

	public void precedent()
	{
		if (currentInstructionIndex_ > 0)
		{
			currentInstructionIndex_--;
			currentPdfPageIndex_ = 0;
			show();
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(com.ixrira.collectmydatasmartphone_gui.R.layout.fragment_instructions, container, false);
	}

	private ZoomLayout zoomable_;

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState)
	{
		zoomable_ = (ZoomLayout) v.findViewById(com.ixrira.collectmydatasmartphone_gui.R.id.zoomable);
		bitmapLayout_ = (FrameLayout) v.findViewById(com.ixrira.collectmydatasmartphone_gui.R.id.bitmap);
		ImageView flecheMonter = (ImageView) v.findViewById(com.ixrira.collectmydatasmartphone_gui.R.id.fleche_monter);
		flecheMonter.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clickOnBoutonMonter();
			}
		});
		// show() draws into bitmapLayout_, so it must come after the lookups above.
		show();
		// The arrow is hidden right after wiring, so its listener fires only if its visibility is
		// changed back.
		flecheMonter.setVisibility(View.GONE);
	}

	public void clickOnBoutonMonter()
	{
		if (onClickBoutonMonter_ != null)
		{
			onClickBoutonMonter_.clic();
		}
	}

	protected void show()
	{

		// This guard also covers an empty instruction list, in which case nothing is drawn.
		if (currentInstructionIndex_ < instructions_.size())
		{
			Instruction instruction = instructions_.get(currentInstructionIndex_);
			// Type 0 : image
			if (instruction.type() == Instruction.TYPE_JPG)
			{
				ImageView imageView = new ImageView(getActivity());
				Bitmap bitmap = Pixel.toBitmap(instruction.instruction());
				imageView.setImageBitmap(bitmap);
				bitmapLayout_.removeAllViews();
				bitmapLayout_.addView(imageView);

			}
			// Type 1 : PDF
			else if (instruction.type() == Instruction.TYPE_PDF)
			{
				// Each call starts a new task. The save runs in onPreExecute or doInBackground
				// depending on the mode, and the page is drawn in onPostExecute on the UI thread.
				ShowPDFAsynTask pdfAsyncTask = new ShowPDFAsynTask(instruction);
				pdfAsyncTask.execute();
			}
		}
	}

	protected class ShowPDFAsynTask extends AsyncTask<Void, Void, Void>
	{
		private Instruction instruction_;
		/**
		 * Set only when writeToFile returns without an IOException; onPostExecute draws only then,
		 * so a failed write leaves the previous view in place.
		 */
		private boolean successSave_ = false;

		public ShowPDFAsynTask(Instruction instruction)
		{
			instruction_ = instruction;
		}

		@Override
		protected void onPreExecute()
		{
			// Mode 1 : sauvegarde sur le thread UI
			if (instruction_.mode() == Instruction.MODE_IMPORTER)
			{
				// onPreExecute runs on the UI thread, so this write blocks it until done.
				save();
			}
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// Mode 0 : sauvegarde en arrière-plan
			if (instruction_.mode() == Instruction.MODE_URL_PDF)
			{
				// doInBackground runs on a worker thread, so this write keeps the UI free.
				save();
			}
			return null;
		}

		private void save()
		{
			try
			{
				// Both modes write to the same path, which show() reopens through
				// pdfInstructionFileDescriptor.
				instruction_.writeToFile(Configuration.pdfInstructionPath(getActivity()));
				successSave_ = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}


		private void show()
		{
			ParcelFileDescriptor fileDescriptor = Configuration.pdfInstructionFileDescriptor(getActivity());
			if (fileDescriptor != null)
			{
				try
				{
					// The previous document's renderer is closed, and its file descriptor with it.
					PdfRenderer precedent = pdfRenderer_;
					pdfRenderer_ = new PdfRenderer(fileDescriptor);
					if (precedent != null) precedent.close();
					// Draws page currentPdfPageIndex_, which suivant and precedent have reset to
					// 0.
					showPDFPage();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onPostExecute(Void aVoid)
		{
			if (successSave_)
			{
				show();
			}
		}
	}

	///////////////////////////////////////////////////////////
	// Pour afficher un PDF
	///////////////////////////////////////////////////////////
	private PdfRenderer pdfRenderer_;
	private int currentPdfPageIndex_;

	protected void showPDFPage()
	{
		bitmapLayout_.removeAllViews();
		// If the document has fewer pages than the index, the layout stays empty after
		// removeAllViews.
		int pageCount = pdfRenderer_.getPageCount();
		if (currentPdfPageIndex_ < pageCount)
		{
			// Use `openPage` to open a specific page in PDF.
			PdfRenderer.Page currentPage = pdfRenderer_.openPage(currentPdfPageIndex_);
			// Scale from PDF points (72 DPI) to the screen DPI

			int pageWidthDpi = currentPage.getWidth() * getResources().getDisplayMetrics().densityDpi / 72;
			// The height uses the same scaling as the width. For example, a 792-point page at 480
			// dpi gives 792*480/72 = 5280 pixels; multiplying before dividing keeps the integer
			// ratio from truncating.
			int pageHeightDpi = currentPage.getHeight() * getResources().getDisplayMetrics().densityDpi / 72;
			Bitmap bitmap = Bitmap.createBitmap(pageWidthDpi, pageHeightDpi, Bitmap.Config.ARGB_8888);

			// Important: the destination bitmap must be ARGB (not RGB).
			currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

			// Close the current page before opening another one.
			currentPage.close();

			// Display the page
			ImageView imageView = new ImageView(getActivity());
			imageView.setImageBitmap(bitmap);
			bitmapLayout_.addView(imageView);

			// Shows the page number counting from 1, e.g. "Page 1/5" for index 0.
			Toast.makeText(getActivity(), "Page "+(currentPdfPageIndex_+1)+"/"+pageCount, Toast.LENGTH_SHORT).show();

		}
	}

	/**
	 * Called on a left swipe; it does nothing unless the current instruction is a PDF.
	 */
	protected void pdfPageSuivante()
	{
		// PDF ?
		if (instructions_.get(currentInstructionIndex_).type() == Instruction.TYPE_PDF)
		{
			// Keeps currentPdfPageIndex_ within 0 to pageCount-1. No page turns before the first
			// document is open.
			if (pdfRenderer_ != null && currentPdfPageIndex_ < (pdfRenderer_.getPageCount() - 1))
			{
				// With 5 pages, the index can rise at most to 4.
				currentPdfPageIndex_++;
				showPDFPage();
			}
		}
	}

	protected void pdfPagePrecedente()
	{
		// PDF ?
		if (instructions_.get(currentInstructionIndex_).type() == Instruction.TYPE_PDF)
		{
			if (currentPdfPageIndex_ > 0)
			{
				currentPdfPageIndex_--;
				showPDFPage();
			}
		}
	}

	/**
	 * EventBus delivers these only between register in onCreate and unregister in onDestroy. A
	 * left swipe moves forward one page and a right swipe moves back.
	 */
	@Subscribe
	public void onEvent(Evenement.SwipeLeft evt)
	{
		pdfPageSuivante();
	}

	@Subscribe
	public void onEvent(Evenement.SwipeRight evt)
	{
		pdfPagePrecedente();
	}

	/**
	 * The host sets this through setOnClickBoutonMonter; clickOnBoutonMonter does nothing until it
	 * is set.
	 */
	public interface OnClickBouton
	{
		void clic();
	}
}
