/*
 * A pending result bound to a GoogleApiClient whose failure result is the Status itself, which
 * works because Status implements Result.
 */
package gms.lifecycle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

public class StatusPendingResult extends BasePendingResult {
    public StatusPendingResult(GoogleApiClient googleApiClient) {
        super(googleApiClient);
    }

    @Override
    protected final Result createFailedResult(Status status) {
        return status;
    }
}
