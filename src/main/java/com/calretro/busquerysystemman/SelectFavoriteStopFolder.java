/*
 * Shows a confirmation dialog. Only OK saves favoriteKey under folder "1" and starts
 * FavoriteStopService. Cancel or backing out saves nothing.
 */
package com.calretro.busquerysystemman;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.calretro.busquerysystemman.recentinfo.FavoriteStop;
import com.calretro.busquerysystemman.service.FavoriteStopService;

// Saves a favourite stop once the user agrees to keep it in the default folder
public class SelectFavoriteStopFolder {
	public static final String DEFAULT_FOLDER = "1";

	public void showFavoriteStopFolder(Activity activity, Context context, final String language, final String favoriteKey, String stopLocationId,
			DialogInterface.OnDismissListener onDismiss) {
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(Translation.translation(language, "加入常用站牌", "Favorite Stop"))
				.setMessage(Translation.translation(language, "存入預設的資料夾?", "Keep it in the default folder?"))
				.setPositiveButton(Translation.translation(language, "確定", "OK"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						// The favourite is stored before the service is started. The context used
						// is the method's parameter, captured by the listener.
						FavoriteStop.add(favoriteKey, DEFAULT_FOLDER);
						FavoriteStopService.startService(context);
					}
				})
				.setNegativeButton(Translation.translation(language, "取消", "Cancel"), null).create();
		// Set before show, so the caller's listener runs however the dialog closes: after OK,
		// Cancel or the back button.
		dialog.setOnDismissListener(onDismiss);
		dialog.show();
	}
}
