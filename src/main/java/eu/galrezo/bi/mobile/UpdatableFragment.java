/*
 * Base for cards the adapter can redraw through update().
 */
package eu.galrezo.bi.mobile;

import android.app.Fragment;

public abstract class UpdatableFragment extends Fragment {

	abstract void update();
}
