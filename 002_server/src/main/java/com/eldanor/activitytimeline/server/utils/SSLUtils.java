/*
 * Replaces the JVM-wide TLS defaults so that HTTPS connections to the hosts named in the node URL
 * properties skip certificate and host-name checks, while every other host is checked as before.
 * setupCustomTruststoreAndVerifier collects the host names, wraps the JVM's default trust manager
 * in NodeTrustManager, installs the resulting context as the default SSLContext and
 * HttpsURLConnection socket factory, and chains a host-name verifier in front of the existing one.
 * The trust manager and the verifier share the one host set built at setup.
 */
package com.eldanor.activitytimeline.server.utils;

import com.eldanor.activitytimeline.server.configuration.ATProperties;

import java.net.URL;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets the cluster nodes reach each other's Tomcat over HTTPS: the JVM's trusted certificates stay
 * trusted, and the certificates of the configured node hosts (at.jira.nodeN.url) are trusted too,
 * also for their host names.
 */
public class SSLUtils {
    private static final Logger log = LoggerFactory.getLogger(SSLUtils.class);
    private static final String[] NODE_URL_PROPERTIES = {ATProperties.NODE_1_URL, ATProperties.NODE_2_URL,
            ATProperties.NODE_3_URL, ATProperties.NODE_4_URL, ATProperties.NODE_5_URL, ATProperties.NODE_6_URL,
            ATProperties.NODE_7_URL, ATProperties.NODE_8_URL};

    public static void setupCustomTruststoreAndVerifier() {
        try {
            Set<String> nodeHosts = new HashSet<>();
            for (String property : NODE_URL_PROPERTIES) {
                String url = ATProperties.getProperty(property);
                if (StringUtils.isNotBlank(url)) {
                    nodeHosts.add(new URL(url.substring(url.indexOf('@') + 1)).getHost());
                }
            }
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the JVM's default trusted certificates.
            factory.init((KeyStore) null);
            X509ExtendedTrustManager defaults = (X509ExtendedTrustManager) factory.getTrustManagers()[0];
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new NodeTrustManager(defaults, nodeHosts)}, null);
            SSLContext.setDefault(context);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            // Read before the new verifier is set, so the lambda calls the earlier verifier
            // instead of itself.
            HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            HttpsURLConnection.setDefaultHostnameVerifier((host, session) ->
                    nodeHosts.contains(host) || defaultVerifier.verify(host, session));
        } catch (Exception e) {
            // Any failure, including an unparsable URL, is only logged; whatever was installed
            // before the failing step stays in place.
            log.error("[AT] Cannot set up the truststore for the cluster nodes", e);
        }
    }

    private static class NodeTrustManager extends X509ExtendedTrustManager {
        private final X509ExtendedTrustManager defaults;
        private final Set<String> nodeHosts;

        NodeTrustManager(X509ExtendedTrustManager defaults, Set<String> nodeHosts) {
            this.defaults = defaults;
            this.nodeHosts = nodeHosts;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            // Compared by the peer's resolved host name; a missing socket or address gives null,
            // which the set does not hold, so the default check runs.
            String host = socket != null && socket.getInetAddress() != null ? socket.getInetAddress().getHostName() : null;
            if (!nodeHosts.contains(host)) {
                defaults.checkServerTrusted(chain, authType, socket);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            // Uses the host name the engine was created for; a null engine or an unknown host gets
            // the default check.
            if (engine == null || !nodeHosts.contains(engine.getPeerHost())) {
                defaults.checkServerTrusted(chain, authType, engine);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Without a socket or engine there is no host to compare, so the default check always
            // runs, as it does for every client check below.
            defaults.checkServerTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            defaults.checkClientTrusted(chain, authType, socket);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            defaults.checkClientTrusted(chain, authType, engine);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            defaults.checkClientTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return defaults.getAcceptedIssuers();
        }
    }
}
