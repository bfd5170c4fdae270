package gr.zallatro.rtpulse.listeners;

import android.content.Context;
import android.view.View;

/**
 * Ένα πάτημα σε γραμμή της λίστας πακέτων καλεί onItemClick με τη θέση της γραμμής· ένα
 * παρατεταμένο πάτημα δεν κάνει τίποτα.
 */
public class PacketListener extends ClassListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public PacketListener(Context context, final OnItemClickListener listener) {
        super(context, null, new ClassListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                listener.onItemClick(view, position);
            }

            @Override
            public void onLongItemClick(View view, int position) {
            }
        });
    }
}
