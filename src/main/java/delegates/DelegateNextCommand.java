/*
 * Single-method listener; pushNextCommand is handed an Android Context to work with.
 */
package delegates;

import android.content.Context;

public interface DelegateNextCommand {
    void pushNextCommand(Context context);
}
