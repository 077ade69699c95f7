/*
 * EndpointSource implementation that declares no members of its own.
 */
package app.endpoint;

import app.core2.EndpointSource;

public class NoOpEndpointConfig implements EndpointSource {

}
