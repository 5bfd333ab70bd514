package app.audio.util.interfaces;

import android.support.annotation.NonNull;
import android.support.v7.view.ActionMode;

/**
 * Opens the contextual action bar for a multi-selection.
 */
public interface CabHolder {
    ActionMode openCab(@NonNull ActionMode.Callback callback);
}
