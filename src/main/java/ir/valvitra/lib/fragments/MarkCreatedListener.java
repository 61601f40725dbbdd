/*
 * Shows a short confirmation toast on the search fragment's activity each time a mark is created;
 * the Mark itself is not read.
 */
package ir.valvitra.lib.fragments;

import android.widget.Toast;

import ir.valvitra.lib.models.entities.Mark;

class MarkCreatedListener implements MarkTextFragment.MarkTextFragmentListener {
    final SearchFragment fragment;

    MarkCreatedListener(SearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onMarkCreated(Mark mark) {
        Toast.makeText(fragment.getActivity(), "مارک هایلایت شد!", Toast.LENGTH_SHORT).show();
    }
}
