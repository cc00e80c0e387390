/*
 * Builds themed alerts as DialogFragments. makeAlert fills an AlertDialogFragment's fields, the
 * caller adds buttons and a dismiss listener, and onCreateDialog turns those fields into an
 * AlertDialog when the fragment is shown. The fields live only in the instance, so a copy the
 * system recreates closes itself instead of showing blank.
 */
package com.brivitra.patientengagement.core.utilities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.IPETheme;

/**
 * The app's alert dialogs.
 */
public final class AlertUtil {
    /**
     * Only static members are used; the private constructor keeps the class from being
     * instantiated.
     */
    private AlertUtil() {
    }

    /**
     * @return an alert with the title (none when empty) and message; its buttons take the theme's tint
     */
    public static AlertDialogFragment makeAlert(Context context, @Nullable IPETheme theme, @Nullable String title, String message, Boolean cancelable) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.title = title;
        fragment.message = message;
        // A null theme leaves the tint null, and the buttons keep the dialog's default color.
        fragment.tint = theme == null ? null : theme.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR);
        fragment.setCancelable(cancelable);
        return fragment;
    }

    /**
     * Its setters only fill fields that onCreateDialog reads, so they must run before the dialog
     * is created.
     */
    public static class AlertDialogFragment extends DialogFragment {
        private String title;
        private String message;
        private Integer tint;
        private String positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private String negativeText;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnDismissListener dismissListener;

        public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
        }

        public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
        }

        /**
         * Makes the positive button an "OK" button.
         */
        public void setOkButtonListener(Context context, DialogInterface.OnClickListener listener) {
            // The label comes from the wp_core_alert_ok string resource, so it follows the app's
            // language.
            setPositiveButton(context.getString(R.string.wp_core_alert_ok), listener);
        }

        public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
            dismissListener = listener;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) {
                // Made again by the system (a rotation): its text, buttons and listeners were not kept, so it goes.
                setShowsDialog(false);
                dismiss();
            }
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext()).setMessage(message);
            // A null or empty title gives a dialog with only the message; for example, makeAlert
            // with title "" shows no title.
            if (title != null && !title.isEmpty()) {
                builder.setTitle(title);
            }
            // A button appears only when its text was set; with neither set, the alert has no
            // buttons.
            if (positiveText != null) {
                builder.setPositiveButton(positiveText, positiveListener);
            }
            if (negativeText != null) {
                builder.setNegativeButton(negativeText, negativeListener);
            }
            AlertDialog dialog = builder.create();
            if (tint != null) {
                // The buttons are colored on show because AlertDialog creates them only once it is
                // shown, and getButton returns null before that.
                dialog.setOnShowListener(d -> {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(tint);
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(tint);
                });
            }
            return dialog;
        }

        @Override
        public void onDismiss(@NonNull DialogInterface dialog) {
            super.onDismiss(dialog);
            // The listener runs after the fragment's own dismissal handling.
            if (dismissListener != null) {
                dismissListener.onDismiss(dialog);
            }
        }
    }
}
