package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's alert dialog, which the app calls under the shrunk names c
 * (the dialog) and c.a (its builder). No served package holds those names; this one hands on to
 * the framework's android.app.AlertDialog.
 */
public class c extends AlertDialog {
    protected c(Context context) {
        super(context);
    }

    /** The builder's parameters: a the context, l and n the negative button's text and listener. */
    public static class Params {
        public final Context a;
        public CharSequence title;
        public CharSequence message;
        public View view;
        public DialogInterface.OnClickListener positiveListener;
        public DialogInterface.OnCancelListener cancelListener;
        public CharSequence l;
        public DialogInterface.OnClickListener n;

        Params(Context context) {
            a = context;
        }
    }

    public static class a {
        public final Params a;

        public a(Context context) {
            a = new Params(context);
        }

        /** The title. */
        public a a(int titleId) {
            a.title = a.a.getText(titleId);
            return this;
        }

        /** The message. */
        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        public a a(View view) {
            a.view = view;
            return this;
        }

        /** The positive (OK) button's listener. */
        public a a(DialogInterface.OnClickListener listener) {
            a.positiveListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.cancelListener = listener;
            return this;
        }

        /** Creates the dialog. */
        public c a() {
            c dialog = new c(a.a);
            dialog.setTitle(a.title);
            if (a.message != null) {
                dialog.setMessage(a.message);
            }
            if (a.view != null) {
                dialog.setView(a.view);
            }
            dialog.setButton(BUTTON_POSITIVE, a.a.getText(android.R.string.ok), a.positiveListener);
            if (a.l != null) {
                dialog.setButton(BUTTON_NEGATIVE, a.l, a.n);
            }
            dialog.setOnCancelListener(a.cancelListener);
            return dialog;
        }
    }
}
