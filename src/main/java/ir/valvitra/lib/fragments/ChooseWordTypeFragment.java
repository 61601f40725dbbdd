/*
 * Shows a white list of converter types supplied by WordTypesAdapter, which calls back
 * onWordItemClicked with the tapped item's URL. That URL is passed, together with the stored
 * folder, to the listener, and then the fragment pops the parent manager's back stack. setListener
 * must be called before any item is tapped, because the click calls the listener directly. The
 * folder goes through as stored, which is null if setFolder was never called.
 */
package ir.valvitra.lib.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.valvitra.lib.adapters.WordTypesAdapter;
import ir.valvitra.lib.models.entities.Folder;

/**
 * The Word converter types, shown at the bottom of the folders screen. A tap reports the chosen
 * converter URL with the folder and closes the list.
 */
public class ChooseWordTypeFragment extends Fragment implements WordTypesAdapter.ClickListener {

    private FragmentListener listener;
    private Folder folder;

    public interface FragmentListener {
        void onTypeSelected(String type, Folder folder);
    }

    public void setListener(FragmentListener listener) {
        this.listener = listener;
    }

    public void setFolder(Folder folder) {
        this.folder = folder;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(requireActivity());
        recyclerView.setBackgroundColor(Color.WHITE);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new WordTypesAdapter(getActivity(), this));
        return recyclerView;
    }

    @Override
    public void onWordItemClicked(String url) {
        listener.onTypeSelected(url, folder);
        // Pops the parent manager's top back-stack entry; this closes the list when it was added
        // as that entry. The listener has already run while the fragment is still attached.
        getParentFragmentManager().popBackStack();
    }
}
