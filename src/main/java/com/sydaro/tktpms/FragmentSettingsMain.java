/*
 * Declares an empty settings fragment that adds nothing to Fragment.
 */
package com.sydaro.tktpms;

import android.support.v4.app.Fragment;

public class FragmentSettingsMain extends Fragment{
}
