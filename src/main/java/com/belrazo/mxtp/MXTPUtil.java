/*
 * Reads the device's installed CA certificates from the AndroidCAStore keystore and returns each
 * X.509 entry as DER-encoded bytes. Any failure is reported through MXTracer's server log. A
 * private helper can also render one certificate as Base64 text.
 */
package com.belrazo.mxtp;

import android.util.Base64;
import android.util.Log;

import com.belrazo.mxtracer.MXTracer;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class MXTPUtil {

    /**
     * Returns the certificate's DER bytes as Base64 text with line breaks (Base64.DEFAULT), or
     * null after logging if encoding fails.
     */
    private static String certificateToString(X509Certificate cert){
        try {
            byte[] encoded = cert.getEncoded();
            return Base64.encodeToString(encoded, Base64.DEFAULT);
        }catch (CertificateEncodingException e) {
            MXTracer.outputErrorStackToServerLog("MXTPUtil", e);
            return null;
        }
    }

    public static byte[][]  getSystemRootCertificates(){
        try {
            List<X509Certificate> certs = new ArrayList<X509Certificate>();
            KeyStore keystore = KeyStore.getInstance("AndroidCAStore");
            // A KeyStore must be loaded before its aliases can be read, and this store is loaded
            // from no stream.
            keystore.load(null);
            Enumeration<String> aliases = keystore.aliases();
            while (aliases.hasMoreElements()) {
                String certstring = aliases.nextElement();
                Certificate cert = keystore.getCertificate(certstring);
                // Entries that are not X.509 are skipped, so the array length counts only X.509
                // certificates.
                if(cert instanceof X509Certificate) {
                    certs.add((X509Certificate) cert);
                }
            }

            byte[][] ret = new byte[certs.size()][];
            for (int i = 0; i < certs.size(); i++) {
                ret[i] = certs.get(i).getEncoded();
            }

            Log.i("MXTPUtil", "Total root certificates:" + ret.length);
            return ret;
        }catch (Exception e){
            MXTracer.outputErrorStackToServerLog("MXTPUtil", e);
        }

        // Callers get null, not an empty array, when any step throws; an empty store yields a
        // zero-length array.
        return null;
    }
}
