package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.mivorio.dev614087.app990880.R;

/**
 * Stands in for appcompat-v7's obfuscated holder of the alert dialog builder: each call hands on to
 * android.support.v7.app.AlertDialog.Builder.
 */
public final class c {

    public static class a {
        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        public a a() {
            builder.setTitle(R.string.audio_context_menu_track_info);
            return this;
        }

        public a a(View view) {
            builder.setView(view);
            return this;
        }

        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        public a b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        public a b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        public AlertDialog b() {
            return builder.create();
        }
    }
}
