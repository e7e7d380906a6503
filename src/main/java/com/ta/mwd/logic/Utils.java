package com.ta.mwd.logic;

import android.app.Activity;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;

import com.ta.mwd.R;
import com.ta.mwd.application.MwcApplication;
import com.ta.mwd.model.Installation;
import com.ta.mwd.model.OkCancelEnum;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.Date;

public class Utils {

	static final String ERROR_CODE_CHARS = "0123456789ABCDEFGH";
	static SecureRandom rnd = new SecureRandom();
	
	/**
	 * Convenience method to see if a String is numeric
	 * @return boolean indicator
	 */
    public static boolean isNumeric(String s) {  
        // Exactly what new BigDecimal accepts, which callers then parse, counts as numeric, such
        // as "4", "-1.5" and "1e3"; "2d", "NaN", "Infinity" and surrounding whitespace do not. A
        // null input throws NullPointerException rather than returning false.
        try {  
          new BigDecimal(s);  
        } catch(NumberFormatException nfe) {  
          return false;  
        }  
        return true;  
      }

    /**
     * clears out the saved, local session information
     */
	public static void destroyLocalSession() {
		MwcApplication.get().sessionUser = null;
		MwcApplication.get().sessionSession = null;
		MwcApplication.get().sessionInstallation = null;
	}
	
	/**
	 * Checks if local session doesn't exist
	 * @return boolean indicator
	 */
	public static boolean isLocalSessionNull() {
		// True only when all three session fields are null.
		return MwcApplication.get().sessionUser == null && MwcApplication.get().sessionSession == null && MwcApplication.get().sessionInstallation == null;
	}
	
	/**
	 * generates an error code
	 * @param len
	 * @return String of error
	 */
	public static String generateErrorCode(int len) {
		   // Each character is drawn from the 18 characters of ERROR_CODE_CHARS, so len 6 gives
		   // something like "3G0A7B". A len of 0 gives an empty string.
		   StringBuilder sb = new StringBuilder( len );
		   for( int i = 0; i < len; i++ ) 
		      sb.append( ERROR_CODE_CHARS.charAt( rnd.nextInt(ERROR_CODE_CHARS.length()) ) );
		   return sb.toString();
		}
	
	/**
	 * return a bitmap from the base 64 encoded string
	 */
	public static Bitmap decodeBase64(String input) {
		byte[] decodedBytes = Base64.decode(input, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(decodedBytes, 0,
				decodedBytes.length);
	}
	
	public static Date formatDateFromTimezone(Long evalDateLong)
	{
		// The value is read as milliseconds since the epoch. No zone is applied, and a null
		// argument throws on unboxing.
		return new Date(evalDateLong.longValue());
	}
	
	public static void showNoConnectionDialog(FragmentManager fm, String TAG) {
		OkCancelDialogFragment dialog = new OkCancelDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("title", OkCancelEnum.NO_CONNECTION.name());
		bundle.putString("message",
				"Your device is not networked. Please connect to WiFi or a cellular data connection.");
		dialog.setArguments(bundle);
		// TAG becomes the fragment tag of the shown dialog.
		dialog.show(fm, TAG);
	}

	/**
	 * Tells the user that the installation's sign-in scheme has no screen in this app.
	 */
	public static void showSignInNotSupportedDialog(Activity activity, Installation installation, String TAG) {
		OkCancelDialogFragment dialog = new OkCancelDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("title", OkCancelEnum.NOTICE_GENERAL.name());
		bundle.putString("message", "The sign-in method of " + installation.getOrgName() +
				" is not supported by this app. Please contact us for assistance:<br/>" +
				activity.getString(R.string.contactEmail) + "<br/>" +
				activity.getString(R.string.contactPhone));
		dialog.setArguments(bundle);
		dialog.show(activity.getFragmentManager(), TAG);
	}
}
