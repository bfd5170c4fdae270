/*
 * Builds one list row per RTExercise with name, duration, break, repeats and description. When a
 * field is an empty string or zero, its whole section is removed from the row's top layout rather
 * than shown blank. Rows are inflated anew for every position, so removed sections never carry
 * over to another exercise.
 */
package gr.zallatro.rtpulse.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gr.zallatro.rtpulse.R;
import gr.zallatro.rtpulse.entries.RTExercise;

import java.util.ArrayList;

public class ExercisesListAdapter extends ArrayAdapter<RTExercise> {

    private int layoutResourceId;
    private ArrayList<RTExercise> data;
    private Context mContext;

    public ExercisesListAdapter(Context mContext, int layoutResourceId, ArrayList<RTExercise> data) {

        super(mContext, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.data = data;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View listItem = convertView;
        LayoutInflater inflater = ((Activity) (mContext)).getLayoutInflater();
        // convertView is overwritten here, so the removals below only affect this new row; the
        // cast requires the context to be an Activity.
        listItem = inflater.inflate(layoutResourceId, parent, false);

        TextView textViewExerName = listItem.findViewById(R.id.exercise_name);
        TextView textViewDuration = listItem.findViewById(R.id.exercise_duration);
        TextView textViewBreak = listItem.findViewById(R.id.exercise_break);
        TextView textViewRepeat = listItem.findViewById(R.id.exercise_repeat);
        TextView textViewDescription = listItem.findViewById(R.id.exercise_description);

        // Position indexes the same list given to the ArrayAdapter constructor, so the row count
        // and entries agree.
        RTExercise exercise = data.get(position);

        // Parent of every section; removeView detaches a section so it takes no space in the row.
        LinearLayout exButtons = (LinearLayout)listItem.findViewById(R.id.list_item_top);
        // Name and description are compared with equals, so both must be non-null.
        if (exercise.getName().equals("")){
            RelativeLayout exLayout = (RelativeLayout) listItem.findViewById(R.id.exercises_name_layout);
            exButtons.removeView(exLayout);
        }
        else {
            textViewExerName.setText(exercise.getName());
        }

        if (exercise.getDuration() == 0){
            RelativeLayout exLayout = (RelativeLayout) listItem.findViewById(R.id.exercises_duration_layout);
            exButtons.removeView(exLayout);
        }
        else{
            // Integer.toString is needed because setText(int) would treat the number as a string
            // resource id.
            textViewDuration.setText(Integer.toString(exercise.getDuration()));
        }

        if (exercise.getExbreak()==0){
            RelativeLayout exLayout = (RelativeLayout) listItem.findViewById(R.id.exercises_break_layout);
            exButtons.removeView(exLayout);
        }
        else{
            textViewBreak.setText(Integer.toString(exercise.getExbreak()));
        }

        if (exercise.getRepeats() == 0){
            RelativeLayout exLayout = (RelativeLayout) listItem.findViewById(R.id.exercises_repeat_layout);
            exButtons.removeView(exLayout);
        }
        else{
            textViewRepeat.setText(Integer.toString(exercise.getRepeats()));
        }

        if (exercise.getDescription().equals("")){
            RelativeLayout exLayout = (RelativeLayout) listItem.findViewById(R.id.exercises_description_layout);
            exButtons.removeView(exLayout);
        }
        else{
            textViewDescription.setText(exercise.getDescription());
        }
        return listItem;
    }
}
