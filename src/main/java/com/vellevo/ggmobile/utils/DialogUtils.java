/*
 * Builds and shows the app's standard dialogs: a blocking progress dialog, plus MaterialDialog
 * alerts, confirmations, network and server error prompts, a rate-the-app prompt and a go-to-shop
 * prompt. Each method builds its dialog and shows it at once; only progress returns its dialog,
 * and button callbacks passed in run when the matching button is pressed. The rate-us and shop
 * dialogs work with VellevoSettings, recording the user's rate-us choice or reading the shop link.
 */
package com.vellevo.ggmobile.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.StackingBehavior;
import com.vellevo.ggmobile.VellevoConfig;
import com.vellevo.ggmobile.VellevoSettings;
import com.vellevo.ggmobile.R;

public class DialogUtils {

	/**
	 * The dialog cannot be closed by back or outside taps, so the caller must keep the returned
	 * ProgressDialog and dismiss it itself.
	 */
	public static ProgressDialog progress(Context c, String msg) {
		ProgressDialog p = new ProgressDialog(c);
		p.setCancelable(false);

		p.setCanceledOnTouchOutside(false);
		p.setMessage(msg);
		p.show();
		return p;
	}
	
	/**
	 * msg is a string resource id, resolved through the context before delegating.
	 */
	public static ProgressDialog progress(Context c, int msg) {
		return progress(c, c.getString(msg));
	}
	
	/**
	 * Shows only the message with a single OK button that just closes the dialog.
	 */
	public static void alert(final Context c, final CharSequence message) {
		new MaterialDialog.Builder(c)
				.content(message)
				.positiveText(android.R.string.ok)
				.stackingBehavior(StackingBehavior.ADAPTIVE)
				.show();
	}

	public static void alert(final Context c, final CharSequence title, final CharSequence message) {
		new MaterialDialog.Builder(c)
				.title(title)
				.content(message)
				.positiveText(android.R.string.ok)
				.stackingBehavior(StackingBehavior.ADAPTIVE)
				.show();
	}
	
	public static void alert(final Context c, final CharSequence title, final CharSequence message, MaterialDialog.SingleButtonCallback onOK) {
		new MaterialDialog.Builder(c)
				.title(title)
				.content(message)
				.positiveText(android.R.string.ok)
				.onPositive(onOK)
				.stackingBehavior(StackingBehavior.ADAPTIVE)
				.show();
	}

	/**
	 * The dismiss listener is set on the dialog returned by show(), so it is attached after the
	 * dialog is on screen and runs whenever it is dismissed.
	 */
	public static void alert(final Context c, final CharSequence title, final CharSequence message, MaterialDialog.SingleButtonCallback onOK, DialogInterface.OnDismissListener onDismiss) {
		new MaterialDialog.Builder(c)
				.title(title)
				.content(message)
				.positiveText(android.R.string.ok)
				.onPositive(onOK)
				.stackingBehavior(StackingBehavior.ADAPTIVE)
				.show().setOnDismissListener(onDismiss);
	}
	
	/**
	 * This overload shows no title and only an OK button, which calls onOK; onDismiss is attached
	 * after showing, as in alert.
	 */
	public static void confirm(final Context c, final String message, MaterialDialog.SingleButtonCallback onOK, DialogInterface.OnDismissListener onDismiss) {
		new MaterialDialog.Builder(c)
				.content(message)
				.positiveText(android.R.string.ok)
				.onPositive(onOK)
				.stackingBehavior(StackingBehavior.ADAPTIVE)
				.show().setOnDismissListener(onDismiss);
	}

	/**
	 * Adds a Cancel button with no callback, so Cancel only closes the dialog and onOK runs just
	 * for OK.
	 */
	public static void confirm(final Context c, final CharSequence title, final CharSequence message, MaterialDialog.SingleButtonCallback onOK) {
		new MaterialDialog.Builder(c)
				.title(title)
				.content(message)
				.positiveText(android.R.string.ok)
				.negativeText(android.R.string.cancel)
				.onPositive(onOK)
				.stackingBehavior(StackingBehavior.ADAPTIVE)
				.show();
	}

    /**
     * Not cancelable, so the user must pick Try again or Cancel; each runs its Runnable, and a
     * null Runnable is skipped.
     */
    public static void networkError(final Context c, final Runnable tryAgain, final Runnable dismiss) {
        new MaterialDialog.Builder(c)
				.title(R.string.alert)
				.content(c.getString(R.string.network_error_msg))
				.positiveText(R.string.try_again)
				.negativeText(android.R.string.cancel)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick( MaterialDialog dialog, DialogAction which) {
						if(When.notNull(tryAgain))
							tryAgain.run();
					}
				})
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						if(When.notNull(dismiss))
							dismiss.run();
					}
				})
				.cancelable(false)
				.stackingBehavior(StackingBehavior.ADAPTIVE)

				.show();
    }

	/**
	 * correction picks which argument string is formatted into server_error_msg: the correction
	 * text when true, the vocabulary text when false; since it is unboxed, it must not be null.
	 */
	public static void serverError(final Context c, final Boolean correction) {
		new MaterialDialog.Builder(c)
				.title(R.string.alert)
				.content(c.getString(R.string.server_error_msg,
						(c.getString((correction) ? R.string.server_error_msg_arg_correction
								: R.string.server_error_msg_arg_vocabulary))))
				.positiveText(android.R.string.ok)
				.cancelable(true)
				.stackingBehavior(StackingBehavior.ADAPTIVE)
				.show();
	}
	 /**
     * Shows user a dialog to rate the app.
     */
    public static void showRateUsDialog(final Context c, final VellevoSettings settings) {
        // OK opens the store listing and stops future prompts, No stops them too, and the
        // next-time button asks settings to show the prompt again later.
        new MaterialDialog.Builder(c)
				.title(R.string.rate_us_title)
				.content(c.getString(R.string.rate_us_message, c.getString(R.string.app_name)))
            .positiveText(R.string.rate_us_ok)
			.neutralText(R.string.no)
            .negativeText(R.string.rate_us_next_time)
			.onPositive(new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(MaterialDialog dialog, DialogAction which) {
					Utils.sendToMarket(c);
					settings.dontShowRateUsDialog();
				}
			})
			.onNegative(new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(MaterialDialog dialog, DialogAction which) {
					settings.showRateUsDialogNextTime();
				}
			})
			.onNeutral(new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(MaterialDialog dialog, DialogAction which) {
					settings.dontShowRateUsDialog();
				}
			})
				.stackingBehavior(StackingBehavior.ADAPTIVE)
				.show();
    }
    
    /**
     * Tells the user that the subscription has ended and offers to go to the shop.
     */
    public static void showGoToShopDialog(final Activity activity, final VellevoConfig conf, final VellevoSettings settings) {
        new MaterialDialog.Builder(activity)
				.title(R.string.title_go_to_shop)
				.content(R.string.account_subs_end)
				.positiveText(R.string.btn_validate_go_to_shop)
				.negativeText(R.string.btn_cancel_go_to_shop)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						// The shop link is read from settings when the button is pressed, not when
						// the dialog is built.
						Utils.goToShop(conf, activity, settings.getShopLink());
					}
				})
				.stackingBehavior(StackingBehavior.ADAPTIVE)
				.show();
    }

}
