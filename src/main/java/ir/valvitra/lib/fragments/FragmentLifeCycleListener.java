/*
 * Declares one callback method that receives a Fragment; implementers decide what happens.
 */
package ir.valvitra.lib.fragments;

import androidx.fragment.app.Fragment;

public interface FragmentLifeCycleListener {

    void onFragmentViewCreated(Fragment fragment);

}
