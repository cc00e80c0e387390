package epic.mychart.android.library.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

/**
 * The app's alert dialogs: a message with one button, and a question with two.
 */
public final class DialogFactory {
    /** Told when an alert's button is pressed and when the alert goes away. */
    public interface DismissCallback {
        /**
         * Called however the alert goes, after its button or on a cancel, since pressing an
         * alert's button closes it.
         */
        void onDismiss(DialogInterface dialog);

        /**
         * Empty by default, so a caller that only needs the dismissal implements one method.
         */
        default void onButtonClicked(DialogInterface dialog, int which) {
        }
    }

    /** Told which of a question's two buttons was pressed, and when the question goes away. */
    public interface DialogCallback {
        void onPositiveClick(DialogInterface dialog, int which);

        void onNegativeClick(DialogInterface dialog, int which);

        /**
         * Runs after either button too, and on a cancel; empty by default.
         */
        default void onDismiss(DialogInterface dialog) {
        }
    }

    private DialogFactory() {
    }

    /**
     * Shows a message with one button.
     *
     * @param button the button's text; OK when null
     */
    public static AlertDialog showAlert(Context context, @Nullable String title, String message, @Nullable String button,
                                        @Nullable DismissCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message);
        // Set even with no callback, so the button is always there and always closes the alert.
        DialogInterface.OnClickListener onClick = (dialog, which) -> {
            if (callback != null) {
                callback.onButtonClicked(dialog, which);
            }
        };
        if (button == null) {
            builder.setPositiveButton(android.R.string.ok, onClick);
        } else {
            builder.setPositiveButton(button, onClick);
        }
        // With no callback there is no one to tell when the alert goes.
        if (callback != null) {
            builder.setOnDismissListener(callback::onDismiss);
        }
        // show() both builds and shows the dialog; the caller gets it back to dismiss it later.
        return builder.show();
    }

    /** Shows a message with an OK button. */
    public static AlertDialog showMessage(Context context, String message) {
        return showAlert(context, null, message, null, null);
    }

    /**
     * Shows a message from the resources with one button; a 0 title shows none, a 0 button is OK.
     */
    public static AlertDialog showErrorAlert(Context context, @StringRes int title, @StringRes int message, @StringRes int button,
                                             @Nullable DismissCallback callback) {
        // 0 is never a valid resource id, so it stands for no title or the OK button; message must
        // be a real id.
        return showAlert(context, title == 0 ? null : context.getString(title), context.getString(message),
                button == 0 ? null : context.getString(button), callback);
    }

    /**
     * Asks a question with a positive and a negative button (Yes and No when their texts are null).
     */
    public static AlertDialog showConfirmation(Context context, @Nullable String title, String message, @Nullable String positive,
                                               @Nullable String negative, DialogCallback callback) {
        // Always cancelable, so back closes it and only onDismiss runs then.
        return showConfirmationDialog(context, title, message, positive, negative, true, callback);
    }

    /** Asks a question whose texts are resources. */
    public static AlertDialog showResourceConfirmationDialog(Context context, @StringRes int title, @StringRes int message, @StringRes int positive,
                                                             @StringRes int negative, boolean cancelable, DialogCallback callback) {
        // Unlike showErrorAlert, no id may be 0 here: every one is looked up.
        return showConfirmationDialog(context, context.getString(title), context.getString(message), context.getString(positive),
                context.getString(negative), cancelable, callback);
    }

    /**
     * Asks a question with a positive and a negative button (Yes and No when their texts are null).
     *
     * @param cancelable false to let only the buttons close it
     */
    public static AlertDialog showConfirmationDialog(Context context, @Nullable String title, String message, @Nullable String positive,
                                                     @Nullable String negative, boolean cancelable, DialogCallback callback) {
        // A cancel closes it without either click callback; callback must not be null.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positive != null ? positive : context.getString(android.R.string.yes), callback::onPositiveClick)
                .setNegativeButton(negative != null ? negative : context.getString(android.R.string.no), callback::onNegativeClick)
                .setOnDismissListener(callback::onDismiss)
                .show();
    }
}
