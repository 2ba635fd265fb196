/*
 * Uses the platform's single-line text row; each label comes from EntertainmentGroup.toString, and
 * the list passed in is the adapter's backing data.
 */
package bridge;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Lists a bridge's entertainment groups by name; getItem returns the EntertainmentGroup.
 */
public class GroupListAdapter extends ArrayAdapter<EntertainmentGroup> {
    public GroupListAdapter(Context context, ArrayList<EntertainmentGroup> groups) {
        super(context, android.R.layout.simple_list_item_1, groups);
    }
}
