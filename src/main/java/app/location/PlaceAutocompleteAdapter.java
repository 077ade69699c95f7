/*
 * Supplies place suggestions for the base PlaceAdapter by querying the Places API for autocomplete
 * predictions that match the typed text, biased toward the current bounds. getPredictions blocks
 * on the request for up to 60 seconds, so it must run off the main thread, where Tasks.await is
 * not allowed. Each prediction becomes a Suggestion of its place id and primary text, in response
 * order. setLocationBias replaces the bias for later queries.
 */
package app.location;

import com.google.android.gms.tasks.Tasks;

import android.content.Context;
import android.widget.Filterable;

import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.belrazo.util.Log;

import map.place.PlaceAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class PlaceAutocompleteAdapter extends PlaceAdapter implements Filterable {

    private static final String TAG = PlaceAdapter.class.getSimpleName();

    /**
     * When null, getPredictions returns null without making a request.
     */
    private PlacesClient placesClient;
    private RectangularBounds locationBias;

    public PlaceAutocompleteAdapter(Context context, int resource, PlacesClient placesClient, RectangularBounds locationBias) {
        super(context, resource);

        this.placesClient = placesClient;
        this.locationBias = locationBias;
    }

    @Override
    public ArrayList<PlaceAdapter.Suggestion> getPredictions(CharSequence constraint) {

        Log.i(TAG, "Starting autocomplete query for: " + constraint);
        Task<FindAutocompletePredictionsResponse> getTask;

        if (placesClient == null)
            return null;


        // Create a new token for the autocomplete session.
        AutocompleteSessionToken token = AutocompleteSessionToken.newInstance();

        // Because each call makes a new token, no two queries share a session.
        FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                .setLocationBias(locationBias)
                .setSessionToken(token)
                .setQuery(constraint.toString()).build();

        getTask = placesClient.findAutocompletePredictions(request);

        FindAutocompletePredictionsResponse res = null;
        try{
            res = Tasks.await(getTask, 60L, TimeUnit.SECONDS);
            List<AutocompletePrediction> autocompletePredictions = res.getAutocompletePredictions();
            Log.i(TAG, "Query completed. Received " + autocompletePredictions.size() + " predictions.");
            Iterator<AutocompletePrediction> autocompletePrediction = autocompletePredictions.iterator();
            ArrayList<PlaceAdapter.Suggestion> resultList = new ArrayList<>(autocompletePredictions.size());
            while (autocompletePrediction.hasNext()) {
                AutocompletePrediction prediction = autocompletePrediction.next();
                // Passing null as the style returns the primary text without highlighting the
                // matched part.
                resultList.add(new PlaceAdapter.Suggestion(prediction.getPlaceId(),
                        prediction.getPrimaryText(null)));
            }

            return resultList;
        }catch (InterruptedException e){
            com.belrazo.util.Log.e(TAG, "Exception getting autocomplete prediction API call" + e);
            // Restores the interrupt flag that the exception cleared, so callers further up the
            // thread can still see it.
            Thread.currentThread().interrupt();
        }catch (ExecutionException | TimeoutException e){
            com.belrazo.util.Log.e(TAG, "ExecutionException |TimeoutException getting autocomplete prediction API call" + e);
        }

        return null;
    }

    /**
     * Takes effect on the next getPredictions call; a query already built keeps the bias it was
     * built with.
     */
    public void setLocationBias(RectangularBounds locationBias) {
        this.locationBias = locationBias;
    }
}
