/*
 * Drop-down adapter for an auto-complete field whose rows come from its own Filter. For each typed
 * constraint, getPredictions runs on the filter's worker thread, and publishResults swaps the list
 * into suggestions on the UI thread. getCount and getItem read suggestions rather than
 * ArrayAdapter's internal list. A Suggestion pairs two text lines, and its toString gives the
 * secondary one, which ArrayAdapter shows and the field fills in by default.
 */
package map.place;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;

public class PlaceAdapter extends ArrayAdapter<PlaceAdapter.Suggestion> implements Filterable {
    public ArrayList<Suggestion> suggestions;
    public String query;

    public PlaceAdapter(Context context, int resource) {
        super(context, resource);
        this.query = "";
    }

    public ArrayList<Suggestion> getPredictions(CharSequence constraint) {
        return null;
    }

    /**
     * Precondition: a filter pass has set suggestions and position is below getCount.
     */
    @Override
    public Suggestion getItem(int position) {
        return suggestions.get(position);
    }

    @Override
    public int getCount() {
        // Reports no items until a filter pass has produced a non-null list.
        return suggestions == null ? 0 : suggestions.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                if (constraint != null) {
                    // Runs on the filter worker thread; the field the UI thread reads in getCount
                    // and getItem is replaced in publishResults.
                    ArrayList<Suggestion> predictions = getPredictions(constraint);

                    // A null prediction list leaves values null and count 0. publishResults then
                    // sets suggestions to null and invalidates the data set.
                    if (predictions != null) {
                        filterResults.values = predictions;
                        filterResults.count = predictions.size();
                    }
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A null constraint keeps the previous suggestions, but its zero count still takes
                // the invalidate branch below.
                if (constraint != null) {
                    suggestions = results == null ? null : (ArrayList<Suggestion>) results.values;
                }
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    public static class Suggestion {

        public CharSequence primaryText;
        public CharSequence secondaryText;

        public Suggestion() {
        }

        public Suggestion(CharSequence primaryText, CharSequence secondaryText) {
            this.primaryText = primaryText;
            this.secondaryText = secondaryText;
        }

        @Override
        public String toString() {
            return secondaryText.toString();
        }
    }
}
