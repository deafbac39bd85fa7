/*
 * Replaces the trust roots used by HttpsURLConnection with seven certificates bundled as raw
 * resources, but only on devices at API level 25 or lower. The application's onCreate runs this
 * once at startup, before any activity. Afterwards, connections that use HttpsURLConnection's
 * default socket factory accept only servers whose chains end at one of those roots. On newer API
 * levels nothing changes and the platform trust store applies.
 */
package lanraren;

import android.app.Application;
import android.os.Build;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import lanraren.accessmanager.R;

public class ValidationAppMain
extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT <= 25) {
            this.loadCertificates();
        }
    }

    // Installs the bundled root certificates as the default trust store for HTTPS connections.
    private void loadCertificates() {
        try {
            // Each resource is parsed in turn as one X.509 certificate. A missing or malformed
            // resource throws, and then none of the seven is installed.
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            InputStream input = this.getResources().openRawResource(R.raw.r1);
            Certificate r1 = factory.generateCertificate(input);
            input.close();
            input = this.getResources().openRawResource(R.raw.r2);
            Certificate r2 = factory.generateCertificate(input);
            input.close();
            input = this.getResources().openRawResource(R.raw.r3);
            Certificate r3 = factory.generateCertificate(input);
            input.close();
            input = this.getResources().openRawResource(R.raw.r4);
            Certificate r4 = factory.generateCertificate(input);
            input.close();
            input = this.getResources().openRawResource(R.raw.gsr4);
            Certificate gsr4 = factory.generateCertificate(input);
            input.close();
            input = this.getResources().openRawResource(R.raw.isrgrootx1);
            Certificate isrgrootx1 = factory.generateCertificate(input);
            input.close();
            input = this.getResources().openRawResource(R.raw.isrgrootx2);
            Certificate isrgrootx2 = factory.generateCertificate(input);
            input.close();
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream gives an empty store, which must happen before entries
            // can be set. The aliases only label the seven entries.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("r1", r1);
            keyStore.setCertificateEntry("r2", r2);
            keyStore.setCertificateEntry("r3", r3);
            keyStore.setCertificateEntry("r4", r4);
            keyStore.setCertificateEntry("gsr4", gsr4);
            keyStore.setCertificateEntry("isrgrootx1", isrgrootx1);
            keyStore.setCertificateEntry("isrgrootx2", isrgrootx2);
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Trust managers built from this store trust only its seven entries, not the system
            // roots.
            trustManagerFactory.init(keyStore);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);

            // This sets the process-wide default, so it affects every later HttpsURLConnection
            // that is not given its own factory.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        }
        catch (Exception e) {
            // On any exception the default factory is left as it was and startup carries on.
            e.printStackTrace();
        }
    }
}
