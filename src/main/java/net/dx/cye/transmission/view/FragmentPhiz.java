/*
 * Fragment that shows a grid of Integer items. setPhizData can add items before or after the
 * fragment attaches, and the list is created lazily by whichever of onAttach or setPhizData runs
 * first. The list is handed to a new PhizGridAdapter in onViewCreated, and grid taps go to
 * PhizItemClickListener. onDestroy empties the list and drops it.
 */
package net.dx.cye.transmission.view;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import net.dx.groupshare.R;
import net.talrolor.utils.Logger;

public class FragmentPhiz extends Fragment {
    static final String TAG = FragmentPhiz.class.getSimpleName();

    protected PhizGridAdapter phizAdapter;

    protected List<Integer> phizList;

    protected GridView phizGrid;
    private AdapterView.OnItemClickListener itemClickListener = new PhizItemClickListener(this);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onAttach(Activity activity) {
        Logger.debug(TAG, "onAttach");
        super.onAttach(activity);

        // Keeps any items that setPhizData added before attach, rather than replacing them with a
        // new list.
        if (phizList == null) {
            phizList = new ArrayList<Integer>();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreateView");
        View phizView = inflater.inflate(R.layout.fragment_phiz, container, false);
        phizGrid = (GridView) phizView.findViewById(R.id.ft_phiz_grid);
        phizGrid.setOnItemClickListener(itemClickListener);
        return phizView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this the list is null; a later setPhizData call starts a new empty list.
        phizList.clear();
        phizList = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.debug(TAG, "onViewCreated");
        phizAdapter = new PhizGridAdapter(getActivity(), phizGrid);
        phizGrid.setAdapter(phizAdapter);
        // The adapter gets the list as it stands once the view exists, so items added earlier
        // through setPhizData are included.
        phizAdapter.setItems(phizList);
    }

    public void setPhizData(List<Integer> data) {
        Logger.debug(TAG, "setPhizData");
        if (phizList == null) {
            phizList = new ArrayList<Integer>();
        }
        // Appends rather than replaces: a call with [a] followed by a call with [b] leaves [a, b].
        phizList.addAll(data);
    }
}
