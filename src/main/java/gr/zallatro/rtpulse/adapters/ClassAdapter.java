/*
 * Fills a RecyclerView with scheduled classes, one row per RTSchedule. ClassHolder looks up the
 * row's child views once when the row is inflated. onBindViewHolder then fills those views from
 * the entry at each position, hiding empty sections and bolding classes the user has reserved. The
 * list is held by reference, so callers that change it must notify the adapter.
 */
package gr.zallatro.rtpulse.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import gr.zallatro.rtpulse.R;
import gr.zallatro.rtpulse.entries.RTSchedule;

import java.util.List;

public class ClassAdapter extends RecyclerView.Adapter<ClassAdapter.ClassHolder> {

    private List<RTSchedule> cls;
    /**
     * Used only for the localized seat and wait-list labels.
     */
    private Context mContext;

    public ClassAdapter(List<RTSchedule> cls, Context context) {
        this.cls = cls;
        this.mContext = context;
    }

    @Override
    public ClassHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.class_item,parent,false);
        ClassHolder holder = new ClassHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(final ClassHolder holder, final int position) {
        RTSchedule listitem = cls.get(position);
        holder.classtitle.setText(listitem.getName());
        // An empty trainer string hides the trainer line.
        if(!listitem.getTrainer().equals("")){
            if(holder.classtrainer.getVisibility() == View.GONE){
                holder.classtrainer.setVisibility(View.VISIBLE);
            }
            holder.classtrainer.setText(listitem.getTrainer());
        }
        else{
            holder.classtrainer.setVisibility(View.GONE);
        }
        holder.classtime.setText(listitem.getTime());
        // A capacity of zero hides the seat text and bar, which also keeps the percentage below
        // from dividing by zero.
        if(listitem.getSeats() != 0) {
            holder.classseats.setVisibility(View.VISIBLE);
            holder.classbar.setVisibility(View.VISIBLE);
            holder.classseats.setText(mContext.getString(R.string.seats)+": "+listitem.getFreeSeats()+"/" + listitem.getSeats());
            // Booked share in whole percent, truncated: 20 seats with 5 free gives 15*100/20 = 75,
            // and 3 seats with 2 free gives 100/3 = 33.
            holder.classbar.setProgress((listitem.getSeats()-listitem.getFreeSeats())*100/listitem.getSeats());
        }
        else{
            holder.classseats.setVisibility(View.GONE);
            holder.classbar.setVisibility(View.GONE);
        }
        // The stored colour lacks the '#', so it is prepended here; Color.parseColor throws
        // IllegalArgumentException if the result is not a valid colour string.
        holder.classcolor.setBackgroundColor(Color.parseColor('#'+listitem.getColor()));
        // A wait-list size of zero hides the line; otherwise it shows waitSeats over waitList
        // after the label, such as 2/5.
        if(listitem.getWaitList() != 0) {
            holder.classwaitseats.setVisibility(View.VISIBLE);
            holder.classwaitseats.setText(mContext.getString(R.string.waitSeats) + ": " +  listitem.getWaitSeats() + "/" + listitem.getWaitList());
        }
        else{
            holder.classwaitseats.setVisibility(View.GONE);
        }
        if (!listitem.getUserReserved()){
            holder.userreserved.setVisibility(View.GONE);
            holder.classtitle.setTypeface(null, Typeface.NORMAL);
            holder.classtrainer.setTypeface(null, Typeface.NORMAL);
            holder.classtime.setTypeface(null, Typeface.NORMAL);
            holder.classseats.setTypeface(null, Typeface.NORMAL);
            holder.classwaitseats.setTypeface(null, Typeface.NORMAL);

        }
        else{
            holder.userreserved.setVisibility(View.VISIBLE);
            holder.classtitle.setTypeface(null, Typeface.BOLD);
            holder.classtrainer.setTypeface(null, Typeface.BOLD);
            holder.classtime.setTypeface(null, Typeface.BOLD);
            holder.classseats.setTypeface(null, Typeface.BOLD);
            holder.classwaitseats.setTypeface(null, Typeface.BOLD);
        }
        // Picasso fetches the image off the main thread and sets it on the ImageView when it
        // arrives.
        Picasso.get().load(listitem.getImg()).into(holder.classimage);
        // Both branches set a background so a recycled row never keeps the previous entry's
        // colour.
        if (!listitem.isActive())
            holder.itemView.setBackgroundColor(Color.parseColor("#d3dde4"));
        else
            holder.itemView.setBackgroundColor(Color.parseColor("#ffffff"));

    }

    @Override
    public int getItemCount() {
        return cls.size();
    }

    public RTSchedule getItem(int position) {
        return cls.get(position);
    }

    /**
     * Holds the child views found once per inflated row, so binding avoids repeated findViewById
     * calls.
     */
    static class ClassHolder extends RecyclerView.ViewHolder
    {
        TextView classtitle;
        TextView classtrainer;
        TextView classtime;
        TextView classseats;
        TextView classwaitseats;
        TextView userreserved;
        View classcolor;
        ImageView classimage;
        ProgressBar classbar;

        ClassHolder(View itemView)
        {
            super(itemView);
            classcolor = itemView.findViewById(R.id.classcolor);
            classimage = (ImageView) itemView.findViewById(R.id.classimage);
            classtitle = (TextView) itemView.findViewById(R.id.classtitle);
            classtrainer = (TextView) itemView.findViewById(R.id.classtrainer);
            classtime = (TextView) itemView.findViewById(R.id.classtime);
            classseats = (TextView) itemView.findViewById(R.id.classseats);
            classwaitseats = (TextView) itemView.findViewById(R.id.classwaitseats);
            userreserved = (TextView) itemView.findViewById(R.id.userreserved);
            classbar = (ProgressBar)itemView.findViewById(R.id.classprogress);
        }
    }
}
