/*
 * A Dialog created with a given theme resource, adding nothing else.
 */
package gmin.app.lib.modcsappcommon;

import android.app.Dialog;
import android.content.Context;

public class CustomDialog extends Dialog {
    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }
}
