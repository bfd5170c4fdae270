/*
 * Fills a navigation drawer list from a fixed array of CustomMenuItem, showing each icon and name.
 * The row at the chosen index is painted with the app colour. setSelectedIndex changes that index
 * and makes the list redraw, so the highlight moves on the next getView calls.
 */
package gr.zallatro.rtpulse.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import gr.zallatro.rtpulse.R;

public class DrawerItemCustomAdapter extends ArrayAdapter<CustomMenuItem> {

    private Context mContext;
    private int layoutResourceId;
    private CustomMenuItem data[] = null;
    /**
     * Starts at 0, so the first row is highlighted until setSelectedIndex is called.
     */
    private int selectedIndex;

    public DrawerItemCustomAdapter(Context mContext, int layoutResourceId, CustomMenuItem[] data) {

        super(mContext, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.data = data;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View listItem = convertView;
        LayoutInflater inflater = ((Activity) (mContext)).getLayoutInflater();
        listItem = inflater.inflate(layoutResourceId, parent, false);

        ImageView imageViewIcon = listItem.findViewById(R.id.imageMenuIcon);
        TextView textViewName = listItem.findViewById(R.id.textMenuName);

        CustomMenuItem menuItem = data[position];

        imageViewIcon.setImageResource(menuItem.icon);
        textViewName.setText(menuItem.name);

        if (selectedIndex != -1  && selectedIndex== position){
             listItem.setBackgroundResource(R.color.rt_pulse_color);
        }

        return listItem;
    }

    public void setSelectedIndex(final int i) {
        this.selectedIndex = i;
        notifyDataSetChanged();
    }

}
