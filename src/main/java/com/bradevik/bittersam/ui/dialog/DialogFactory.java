/*
 * Maps the dialog type constants to newly built content views for DialogBaseView.
 */
package com.bradevik.bittersam.ui.dialog;

import android.content.Context;
import android.view.View;

import com.bradevik.bittersam.log.L;

public class DialogFactory {

	/**
	 * NONE marks the closed state in DialogBaseView and has no content view of its own.
	 */
	public static final int DIALOG_TYPE_NONE = -1;
	public static final int DIALOG_TYPE_INVITE = 0;
	public static final int DIALOG_TYPE_SETTINGS = 1;
	public static final int DIALOG_TYPE_PURCHASE = 2;
	public static final int DIALOG_TYPE_GAME_SERVICES = 3;
	public static final int DIALOG_TYPE_WATCH_A_VIDEO = 4;

	/**
	 * Builds a new view on every call; an unknown type, NONE included, logs a warning and returns
	 * null.
	 */
	public static View getDialogContent(Context context, int type) {
		View dialog = null;

		switch (type) {
		case DIALOG_TYPE_INVITE:
			dialog = new InviteDialog(context);
			break;
		case DIALOG_TYPE_SETTINGS:
			dialog = new SettingsDialog(context);
			break;
		case DIALOG_TYPE_PURCHASE:
			dialog = new UnlockWorldsDialog(context);
			break;
		case DIALOG_TYPE_GAME_SERVICES:
			dialog = new LeaderboardDialog(context);
			break;
		case DIALOG_TYPE_WATCH_A_VIDEO:
			dialog = new WatchVideoDialog(context);
			break;
		default:
			L.w(DialogFactory.class, "unknown dialog type: " + type);
			break;
		}

		return dialog;
	}
}
