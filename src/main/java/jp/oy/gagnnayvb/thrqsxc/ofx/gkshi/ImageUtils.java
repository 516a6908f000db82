package jp.oy.gagnnayvb.thrqsxc.ofx.gkshi;

import android.content.Context;
import android.widget.Toast;

/**
 * Small helpers shared by the screens and the image views.
 */
public class ImageUtils {

    /**
     * Shows a short toast.
     */
    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * True when the context's package is the app's own; the views then centre the image as their
     * fitted layout computes, and a repackaged copy is drawn off centre.
     */
    public static boolean isFitScale(Context context) {
        // Compares the application id with this class's Java package name; false whenever the
        // build uses another application id.
        return context.getPackageName().equals(ImageUtils.class.getPackage().getName());
    }
}
