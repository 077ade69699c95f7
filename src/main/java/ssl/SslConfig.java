package ssl;

/**
 * How the client SDK trusts its server's TLS certificate: an extra PEM certificate to trust and the
 * organization it must name, and whether bad certificates are accepted. The default trusts the
 * system's certificate authorities only.
 */
public class SslConfig {
    private static final SslConfig DEFAULT = new SslConfig(null, null, false);

    private final String pemString;
    private final String organization;
    private final boolean ignoreBadCert;

    public SslConfig(String pemString, String organization, boolean ignoreBadCert) {
        this.pemString = pemString;
        this.organization = organization;
        this.ignoreBadCert = ignoreBadCert;
    }

    public static SslConfig getDefault() {
        return DEFAULT;
    }

    public String getPemString() {
        return pemString;
    }

    public String getOrganization() {
        return organization;
    }

    public boolean ignoreBadCert() {
        return ignoreBadCert;
    }
}
