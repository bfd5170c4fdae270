/*
 * Lists users in rows and offers them as autocomplete suggestions. getView fills each row with the
 * user's name and email and starts a background download of the member photo. The filter matches
 * typed text against accent-free, lower-cased first and last names taken from a full copy made at
 * construction. publishResults then rebuilds the list the adapter shows, which is the same list
 * getItem and getCount read.
 */
package gr.zallatro.rtpulse.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import gr.zallatro.rtpulse.R;
import gr.zallatro.rtpulse.entries.RTUser;
import gr.zallatro.rtpulse.functions.Functions;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class UsersAdapter extends ArrayAdapter<RTUser> {
    /**
     * items is the list handed to the constructor and is what the rows show; ArrayAdapter keeps
     * that same list, so clear() and add() in the filter edit it. tempItems is the full copy the
     * filter searches, and suggestions is a buffer reused on every pass.
     */
    private List<RTUser> items, tempItems, suggestions;
    private int resourceId;
    private Context context;

    public UsersAdapter(Context context, int resourceId, ArrayList<RTUser> items) {
        super(context, resourceId, items);
        this.items = items;
        this.context = context;
        this.resourceId = resourceId;
        tempItems = new ArrayList<>(items);
        suggestions = new ArrayList<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            if (convertView == null) {
                // The cast means the context must be an Activity; any other context throws here,
                // and the catch below then returns a null convertView.
                convertView = ((Activity) context).getLayoutInflater().inflate(resourceId, parent, false);
            }
            RTUser user = getItem(position);

            TextView name = convertView.findViewById(R.id.userlistname);
            ImageView userImg = convertView.findViewById(R.id.userlistimg);

            String photo = user.getImage();
            // A recycled row must not keep the photo of the user it showed before.
            userImg.setImageDrawable(null);
            // A user with id 7 and photo "p.jpg" is fetched from the domain resource followed by
            // /images/members/7/p.jpg.
            if (photo != null && !photo.equals("")) {
                try {
                    // If the thread pool rejects the task, the error is swallowed and the row
                    // shows no photo.
                    new Functions.DownloadImageTask(userImg).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getContext().getResources().getString(R.string.domain) + "/images/members/" + user.getId() + "/" + photo);
                } catch (RejectedExecutionException e) {
                }
            } else {
                // A user with a null or empty photo name gets the placeholder drawable as
                // background instead of a download.
                userImg.setBackgroundResource(R.drawable.ic_user_photo);
            }
            name.setText(user.getName() + " " + user.getLname() + " - " + user.getEmail());
        }catch (Exception e){
            // Any failure while filling the row is only logged, and the view is returned in
            // whatever state it reached.
            e.printStackTrace();
        }
        return convertView;
    }

    @Override
    public RTUser getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Filter getFilter() {
        return userFilter;
    }

    private Filter userFilter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            RTUser person = (RTUser) resultValue;
            // Turns a picked suggestion into text: first name, last name and email, joined by
            // single spaces rather than the " - " used in rows.
            return person.getName() + " " + person.getLname()+ " " + person.getEmail();
        }


        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            if (constraint != null) {
                suggestions.clear();
                // Decomposes to NFD, strips combining marks, then lower-cases, so "Ά" becomes "α";
                // each name goes through the same steps, so input typed without accents or
                // capitals still matches. Only first and last name are compared, never the email.
                constraint = Normalizer.normalize(constraint.toString(), Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}", "").toLowerCase();
                for (RTUser user : tempItems) {
                    String name = Normalizer.normalize(user.getName(), Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}", "").toLowerCase();
                    String lname = Normalizer.normalize(user.getLname(), Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}", "").toLowerCase();
                    if (name.contains(constraint) || lname.contains(constraint)) {
                        suggestions.add(user);
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                // A null constraint returns results whose values are null, and publishResults
                // turns that into an empty list rather than the full one.
                return new FilterResults();
            }
        }
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results.values == null) {
                clear();
                return;
            }
            // suggestions is cleared and refilled by the next filtering pass, which runs off the
            // main thread, so the list shown is rebuilt from a copy.
            ArrayList<RTUser> filterList = (ArrayList<RTUser>)((ArrayList<RTUser>) results.values).clone();
            if (results.count > 0) {

                clear();
                for (RTUser user : filterList) {
                    add(user);
                    notifyDataSetChanged();
                }
            } else {
                clear();
                notifyDataSetChanged();
            }
        }
    };

}
