package app.model;

/**
 * A resource of a transaction as listed in its "resources" property: a named link, with the
 * client uuid it was added under.
 */
public class TxnResource {
    private final String name;
    private final String clientUuid;
    private final String uri;

    public TxnResource(String name, String clientUuid, String uri) {
        this.name = name;
        this.clientUuid = clientUuid;
        this.uri = uri;
    }

    public String getName() {
        return name;
    }

    public String getClientUuid() {
        return clientUuid;
    }

    public String getUri() {
        return uri;
    }
}
