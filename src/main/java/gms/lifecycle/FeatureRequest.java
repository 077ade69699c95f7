package gms.lifecycle;

import com.google.android.gms.common.api.internal.N_2;
import com.google.android.gms.common.api.internal.f0_2;

import gmscommon.Feature;

/**
 * Request that depends on features of the interface it is applied to.
 */
public abstract class FeatureRequest extends f0_2 {
    /**
     * Constructor used by subclasses.
     *
     * @param requestType The type used to identify the request.
     */
    public FeatureRequest(int requestType) {
        // The request type identifies this request to the base class.
        super(requestType);
    }

    /**
     * Return whether this request is compatible
     */
    public abstract boolean isCompatible(N_2 interfaceProxy);

    /**
     * Return the features required by this request.
     *
     * @param interfaceProxy The interface this request will be applied to.
     * @return the features required by this request.
     */
    public abstract Feature[] getFeatures(N_2 interfaceProxy);
}
