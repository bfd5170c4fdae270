/*
 * Lists the user's subscription packets in a RecyclerView, one row per RTSubscription, with name,
 * credits, duration, purchase date, start date and expiry. onCreateViewHolder inflates the row,
 * and PacketHolder resolves its text views once. onBindViewHolder fills them for each position.
 * The list is kept by reference, so changes to it need an adapter notification before they appear.
 */
package gr.zallatro.rtpulse.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gr.zallatro.rtpulse.R;
import gr.zallatro.rtpulse.entries.RTSubscription;

import java.util.List;

public class PacketAdapter extends RecyclerView.Adapter<PacketAdapter.PacketHolder>{

    private List<RTSubscription> packets;
    private Context mContext;

    public PacketAdapter(Context context,List<RTSubscription> packets) {
        this.mContext = context;
        this.packets = packets;
    }

    @Override
    public PacketHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.packet_item,parent,false);
        PacketHolder holder = new PacketHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(PacketHolder holder, int position) {
        RTSubscription subscription = packets.get(position);
        holder.packetName.setText(subscription.getName());
        // Concatenating with "" turns the int into text; passing the int alone would select
        // setText(int), which treats it as a string resource id.
        holder.packetCredits.setText(""+subscription.getCredits());
        // Value and unit are joined by a space, e.g. 3 and "months" give "3 months".
        holder.packetDuration.setText(subscription.getDuration()+" "+subscription.getDurationType());
        holder.packetPurchase.setText(subscription.getPurcdate());
        holder.packetFrom.setText(subscription.getFromdate());
        holder.packetExpiration.setText(subscription.getExpires());
    }

    @Override
    public int getItemCount() {
        return packets.size();
    }

    /**
     * Lets callers such as click handlers get the subscription behind a row position.
     */
    public RTSubscription getItem(int position) {
        return packets.get(position);
    }

    static class PacketHolder extends RecyclerView.ViewHolder
    {
        TextView packetName;
        TextView packetCredits;
        TextView packetDuration;
        TextView packetPurchase;
        TextView packetFrom;
        TextView packetExpiration;

        PacketHolder(View itemView) {
            super(itemView);
            packetName = (TextView) itemView.findViewById(R.id.packetname);
            packetCredits = (TextView) itemView.findViewById(R.id.packetcredits);
            packetDuration = (TextView) itemView.findViewById(R.id.packetduration);
            packetPurchase = (TextView) itemView.findViewById(R.id.packetpurchase);
            packetFrom = (TextView) itemView.findViewById(R.id.packetfrom);
            packetExpiration = (TextView) itemView.findViewById(R.id.packetexpire);
        }
    }
}
