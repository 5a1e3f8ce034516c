/*
 * Shows the input area. It inflates one of two layouts, chosen by the saved theme, and requires
 * its host activity to implement the nested listener interface, holding that host from attach
 * until detach. Two optional strings travel through the arguments bundle from newInstance to
 * onCreate.
 */
package allview.allviewassistant.fragments;

import allview.allviewassistant.R;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class InputFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    private OnInputFragmentInteractionListener mListener;

    public InputFragment() {
    }

    /**
     * Use this factory instead of the constructor. The strings go into the arguments bundle, which
     * the framework keeps when it re-creates the fragment, so onCreate can read them back after a
     * rebuild.
     */
    public static InputFragment newInstance(String param1, String param2) {
        InputFragment fragment = new InputFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The theme comes from the "avi" preferences. An unset value reads as empty and selects
        // the default layout, while "white" in any letter case selects the white one.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("avi", Context.MODE_PRIVATE);
        String theme_name = sharedPreferences.getString("theme_name", "");
        if (theme_name.equalsIgnoreCase("white")) {
            return inflater.inflate(R.layout.fragment_input_white, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_input, container, false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener makes the fragment fail at attach time
        // rather than later on first use.
        if (context instanceof OnInputFragmentInteractionListener) {
            mListener = (OnInputFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnInputFragmentInteractionListener {
    }
}
