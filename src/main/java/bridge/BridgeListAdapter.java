/*
 * Uses the platform's single-line text row, which shows each Bridge through its toString.
 */
package bridge;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Lists discovered bridges, one row each; getItem returns the Bridge.
 */
public class BridgeListAdapter extends ArrayAdapter<Bridge> {
    public BridgeListAdapter(Context context, ArrayList<Bridge> bridges) {
        super(context, android.R.layout.simple_list_item_1, bridges);
    }
}
