/*
 * Displays one PDF file, given by path through newInstance, in a PDFView that fits pages to the
 * view's width. A tap on the page asks the hosting ReadingPdfActivity to show its bars again. The
 * loading indicator and its text stay visible until the first render completes.
 */
package app.reader.page;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bramelia.android.R;
import com.bramelia.android.reader.Activities.ReadingPdfActivity;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;

import java.io.File;

public class PdfFileFragment extends Fragment{
	View rootView;
    private PDFView pdfView;
    private ProgressBar progressBar;
    
    /**
     * The file path is stored under "someMessage", which onCreateView reads back.
     */
    public static PdfFileFragment newInstance(String filePath) {
    	PdfFileFragment fragment = new PdfFileFragment();
        Bundle args = new Bundle();
        args.putString("someMessage", filePath);
        fragment.setArguments(args);
        return fragment;
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.reader_pdf_activity_encrypt_fragment, container, false);
        pdfView = rootView.findViewById(R.id.pdfView2);
        
        // Arguments must have been set, as newInstance does; otherwise getArguments() returns null
        // and this line throws.
        String fileLocation = this.getArguments().getString("someMessage");
        // creating object of type file
        File file = new File(fileLocation);
        
        pdfView.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          { 
            Log.d("setOnclicklistener", "pdfview Clicked!");         
            ((ReadingPdfActivity)getActivity()).showOldBars();            
          }
        });

        // load() starts loading the file, and the render callback fires later, after the first
        // pages are drawn. With fitEachPage(false), smaller pages are scaled relative to the
        // largest page rather than each being fitted on its own.
        pdfView.fromFile(file).onRender(new OnRenderListener()
	        {
	            @Override
	            public void onInitiallyRendered(int nbPages) {
	            	// The progressBar field is only assigned here, inside the callback, so it
	            	// stays null until the first render.
	            	progressBar = rootView.findViewById(R.id.reader_pdf_fragment_progressbar);
	            	TextView textView = rootView.findViewById(R.id.reader_pdf_textView_loading);
	            	progressBar.setVisibility(View.GONE);
	            	textView.setVisibility(View.GONE);
	            }
	        }).pageFitPolicy(FitPolicy.WIDTH).fitEachPage(false).load();
        return rootView;
	}


}
