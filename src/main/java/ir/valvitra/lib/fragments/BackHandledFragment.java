package ir.valvitra.lib.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * A fragment that gets the first chance at the back key. Its activity implements
 * BackHandlerInterface; the fragment registers itself there once it starts.
 */
public abstract class BackHandledFragment extends Fragment {

    protected BackHandlerInterface backHandlerInterface;

    /**
     * Returns true when the press is consumed here, false to let the activity go back.
     */
    public abstract boolean onBackPressed();

    public abstract String getTagText();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backHandlerInterface = (BackHandlerInterface) getActivity();
    }

    @Override
    public void onStart() {
        super.onStart();
        backHandlerInterface.setActiveFragment(this);
    }

    public interface BackHandlerInterface {
        void setActiveFragment(BackHandledFragment backHandledFragment);
    }
}
