/*
 * Stand-in for the Toasty library (es.dmoral.toasty), which no registry here serves: a small
 * replacement with only the calls that the app makes. Each returns a plain Toast that shows the
 * message on a coloured background, with an icon where one is asked for.
 */
package es.dmoral.toasty;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.DrawableRes;
import android.widget.TextView;
import android.widget.Toast;

public class Toasty {

	private static final int ERROR_COLOR = Color.parseColor("#D50000");
	private static final int WARNING_COLOR = Color.parseColor("#FFA900");
	private static final int NORMAL_COLOR = Color.parseColor("#353A3E");

	public static Toast custom(Context context, CharSequence message, @DrawableRes int icon, int tintColor,
							   int duration, boolean withIcon, boolean shouldTint) {
		Toast toast = Toast.makeText(context, message, duration);
		TextView view = new TextView(context);
		view.setText(message);
		view.setTextColor(Color.WHITE);
		view.setPadding(24, 16, 24, 16);
		view.setCompoundDrawablePadding(16);
		view.setBackgroundColor(shouldTint ? tintColor : NORMAL_COLOR);
		if (withIcon) {
			view.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		}
		toast.setView(view);
		return toast;
	}

	public static Toast error(Context context, CharSequence message, int duration) {
		// Shows no icon, unlike Toasty's own error and warning, which draw their icon by default.
		return custom(context, message, 0, ERROR_COLOR, duration, false, true);
	}

	public static Toast warning(Context context, CharSequence message, int duration) {
		return custom(context, message, 0, WARNING_COLOR, duration, false, true);
	}
}
