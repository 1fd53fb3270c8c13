/*
 * Builds and shows Material alert dialogs and a progress dialog in the app's dialog style. Every
 * alert starts from createBuilder, which sets the title and message and makes the dialog
 * non-cancelable. Back presses and outside taps therefore never close these dialogs; only their
 * buttons do.
 */
package app.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AlertDialog;

import com.bramelia.android.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public abstract class DialogHelper {
	public static void showMessage( Context context, String title, String msg){ 
		MaterialAlertDialogBuilder builder = createBuilder(context, R.style.AlertDialogText, title, msg);
		// A null listener still lets the OK button close the dialog.
		builder.setPositiveButton( context.getString( R.string.common_ok), null);
        builder.show();
	}
	
	public static void showMessageAndExit( final Context context, String title, String msg){
		MaterialAlertDialogBuilder builder = createBuilder(context, R.style.AlertDialogText, title, msg);
		builder.setCancelable(false);
		builder.setPositiveButton( context.getString( R.string.common_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					((Activity) context).finish();
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		});
		builder.show();
	}

	public static void showMessageAndDismiss( final Context context, String title, String msg){
		MaterialAlertDialogBuilder builder = createBuilder(context, R.style.AlertDialogText, title, msg);
		builder.setCancelable(false);
		builder.setPositiveButton( context.getString( R.string.common_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					dialog.dismiss();
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		});
		builder.show();
	}
	
	/**
	 * Returned unshown so the caller can add buttons or listeners before show().
	 */
	public static AlertDialog.Builder createMessageDialog( Context context, String title, String msg){
		MaterialAlertDialogBuilder builder = createBuilder(context, R.style.AlertDialogText, title, msg);
		builder.setPositiveButton( context.getString( R.string.common_ok), null);
        return builder;
	}
	
	public static void showPermissionSettingsDialog( final Context context, String title, String msg){
		MaterialAlertDialogBuilder builder = createBuilder(context, R.style.AlertDialogText, title, msg);
		builder.setNegativeButton( context.getString( R.string.common_cancel), null);
		builder.setPositiveButton( context.getString( R.string.common_setting), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				intent.setAction( Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				// A package: URI opens this app's own details page, where its permissions can be
				// changed.
				intent.setData( Uri.fromParts("package", context.getPackageName(), null));
				context.startActivity( intent);
			}
		});
        builder.show();
	}
	
	public static MaterialAlertDialogBuilder createBuilder( Context context, int themeResId, String title, String msg){
		// The style is fixed here; themeResId does not affect the result.
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder( context, R.style.AlertDialogCustom);
        builder.setTitle( title);
        builder.setMessage( msg);
		builder.setCancelable( false);
        return builder;
	}
	
	public static ProgressDialog createProgressDialog( Context context, String msg){
		// ProgressDialog takes the style through a ContextThemeWrapper; it cannot be cancelled by
		// back or outside taps, so the caller must dismiss it.
		ProgressDialog dialog = new ProgressDialog( new ContextThemeWrapper( context, R.style.AlertDialogCustom));
        dialog.setMessage( msg);
        dialog.setCanceledOnTouchOutside( false);
		dialog.setCancelable( false);
        return dialog;
	}
}
