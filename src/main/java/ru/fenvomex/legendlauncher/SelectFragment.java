/*
 * Lets the user pick the lite or full install. Tapping either button shows its check mark, hides
 * the other, and stores 0 or 1 in the hosting MainActivity through setCacheInt; the plays button
 * later forwards that value to LoadFragment.
 */
package ru.fenvomex.legendlauncher;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

public class SelectFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View select = inflater.inflate(R.layout.fragment_select, container, false);

        // The cast requires MainActivity as host. The reference is taken at view creation and kept
        // for both listeners.
        final MainActivity ma = (MainActivity) getActivity();

        ImageButton lite = select.findViewById(R.id.lite);
        ImageButton full = select.findViewById(R.id.full);

        // Mark visibility comes only from the layout and these taps; it is not read back from
        // MainActivity's stored choice.
        final ImageView metka_lite = select.findViewById(R.id.lite_metka);
        final ImageView metka_full = select.findViewById(R.id.full_metka);

        lite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                metka_lite.setVisibility(View.VISIBLE);
                metka_full.setVisibility(View.INVISIBLE);
                ma.setCacheInt(0);
            }
        });

        full.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                metka_lite.setVisibility(View.INVISIBLE);
                metka_full.setVisibility(View.VISIBLE);
                ma.setCacheInt(1);
            }
        });

        return select;
    }
}
