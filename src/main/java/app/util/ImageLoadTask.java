/*
 * Downloads one image over HTTPS on a background thread and caches it under fileName. GIFs are
 * saved as downloaded through FileUtils. Any other type is decoded, scaled to fit the cover cell
 * size and written as a bitmap to the external data directory. The callback is then called with
 * two nulls, whatever happened.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;

import com.bramelia.android.R;

import java.io.File;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
	private final Context context;
	private final String fileName;
	private final HttpPostTask.ResponseCallback callback;
	/**
	 * Kept in a field so onCancelled can stop a decode that is in progress.
	 */
	private BitmapFactory.Options decodeOptions;
	public ImageLoadTask( Context context, String fileName, HttpPostTask.ResponseCallback callback){
		this.context                    = context;
		this.fileName                   = fileName;
		this.callback                   = callback;
	}

	public static Bitmap downloadBitmap(String url) {
	    try{
	        // An http URL fails this cast; the exception is caught and null returned, as for any
	        // network or decode error.
	        HttpsURLConnection conn = (HttpsURLConnection) new URL( url).openConnection();
	        conn.setDoInput(true);
	        conn.connect();
	        return BitmapFactory.decodeStream( conn.getInputStream());
	    }catch (Exception e) {
	    	return null;
		}
	}

	@Override
	protected void onCancelled() {
		// requestCancelDecode makes the running decodeStream return null; scaleBitmap then fails
		// on that null and returns null, and saveBitmapToCache skips it.
		if( decodeOptions!=null)
			decodeOptions.requestCancelDecode();
	}
	
	@Override
	protected Bitmap doInBackground( String... params) {
	    try{
			HttpsURLConnection conn = (HttpsURLConnection) new URL( params[0]).openConnection();
			conn.setDoInput(true);
			conn.connect();

			System.out.println("get connection header : "+conn.getContentType().contains("gif")+"  |"+fileName+"|");
			// The header is read in any letter case; a missing one throws here. The exception is caught and the task
			// returns null.
			if( conn.getContentType().contains("gif")){
				// already save gif on downloadfile
				FileUtils.downloadFile(context, params[0], fileName);
			}
			else{
				Bitmap bmp;
				decodeOptions = new BitmapFactory.Options();
				bmp = BitmapFactory.decodeStream( conn.getInputStream(), null, decodeOptions);
				bmp = scaleBitmap(bmp, context.getResources().getDimension( R.dimen.booklist_mylibrary_cell_cover_width), 
						context.getResources().getDimension( R.dimen.booklist_mylibrary_cell_cover_height));
				saveBitmapToCache(context, bmp, fileName);
				return bmp;
			}

	    }catch (Exception e) {
	    	e.printStackTrace();
		}
	    // The GIF branch and every failure end here with null.
	    return null;
	}

	@Override
	protected void onPostExecute( Bitmap result) {
		isCancelled();
		// The callback gets two nulls whatever the outcome.
		callback.onResult(null, null);
	}
	public static Bitmap scaleBitmap( Bitmap bm, float targetWidth, float targetHeight) {
		try{
			Bitmap inputBitmap = bm;
			Matrix m = new Matrix();
			// CENTER keeps the aspect ratio and fits inside the target. Example: 400x600 into
			// 100x120 scales by min(0.25, 0.2) = 0.2, giving 80x120.
			m.setRectToRect(new RectF(0, 0, inputBitmap.getWidth(), inputBitmap.getHeight()), new RectF(0, 0, targetWidth, targetHeight), Matrix.ScaleToFit.CENTER);
			// filter true smooths the scaled pixels.
			inputBitmap = Bitmap.createBitmap(inputBitmap,  0, 0,  inputBitmap.getWidth(), inputBitmap.getHeight(), m, true);
			return inputBitmap;
		}catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}

	public static void saveBitmapToCache(Context context, Bitmap bmp, String fileName){
		if( bmp==null)
			return;
		// Creates the directory on first use before saving.
		if( !FileUtils.getExternalDataDir(context).exists())
			FileUtils.getExternalDataDir(context).mkdirs();
		FileUtils.saveBitmap(bmp, new File( FileUtils.getExternalDataDir(context), fileName));
	}



}
