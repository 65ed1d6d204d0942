/*
 * Deletes one Ranger service from the policy manager's REST API, reading the service name from the
 * component's XML configuration file. main reads the credentials, config path and comma-style URL
 * list from system properties, then tries each URL in turn through cleanRangerService and
 * cleanService. Under Kerberos the request runs inside a keytab login; otherwise the client sends
 * Basic auth. cleanService reports success only through the static isDeleted flag, which main
 * checks after each URL, exiting with status 0 on the first success and 1 when none succeeded.
 */
package com.huawei.ranger.install;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.ws.rs.core.MediaType;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.SecureClientLogin;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.ranger.authorization.utils.StringUtil;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * used for clean ranger service on ranger UI.
 */
public class ServiceClean {

    private static final Logger LOG = LoggerFactory.getLogger(ServiceClean.class);

    private static final int RESPONSE_OK = 200;

    private static final int RESPONSE_OK_WITHOUT_CONTENT = 204;

    private static final String AUTHENTICATION_TYPE = "ranger.authentication.type";

    private static final String CONF_PATH_ALIAS = "ranger.component.conf.path";

    private static final String PRINCIPAL_ALIAS = "ranger.login.principal";

    private static final String KEYTAB_ALIAS = "ranger.login.keytab";

    private static final String AUTH_KERBEROS = "kerberos";

    private static final String POLICY_MGR_URL_ALIAS = "ranger.policy.manager.url";

    private static final int CLIENT_CONNECT_TIMEOUT = 120 * 1000;

    private static final int CLIENT_READ_TIMEOUT = 30 * 1000;

    /**
     * Set once at the start of main and read later by cleanRangerService and buildClient, so those
     * methods assume main has already run.
     */
    private static String authenticationType = null;

    /**
     * Only cleanService writes this, and only ever sets it to true, so once one node has deleted
     * the service the flag stays set.
     */
    public static boolean isDeleted = false;

    /**
     * clean the ranger service
     *
     * @param args args
     */
    public static void main(String[] args) {
        try {
            String confPath = System.getProperty(CONF_PATH_ALIAS, "");
            String username = System.getProperty(PRINCIPAL_ALIAS, "");
            String keytab = System.getProperty(KEYTAB_ALIAS, "");
            // Only "kerberos" (any case) logs in from the keytab; any other value sends the
            // request with Basic auth alone.
            authenticationType = System.getProperty(AUTHENTICATION_TYPE, "simple");
            // These early returns leave main without calling System.exit, unlike the failure paths
            // further down.
            if (StringUtil.isEmpty(username) || StringUtil.isEmpty(keytab) || StringUtil.isEmpty(confPath)) {
                LOG.error("Credential info(user or keytab or confpath) is empty, exit....");
                return;
            }
            String urls = System.getProperty(POLICY_MGR_URL_ALIAS, "");
            if (StringUtil.isEmpty(urls)) {
                LOG.error("POLICY_MGR_URL is empty, exit....");
                return;
            }
            List<String> urlList = StringUtil.getURLs(urls);
            // Each URL gets a fresh client and, under Kerberos, a fresh keytab login, because
            // cleanRangerService builds both on every call.
            for (String url : urlList) {
                cleanRangerService(confPath, username, keytab, url);
                // The config file is read again here only to put the service name into the log
                // line; the first success ends the process at once.
                if (isDeleted) {
                    LOG.info("Success to clean {} service on ranger.",
                            ServiceRestUtil.getServicePostJson(confPath).get("name"));
                    System.exit(0);
                } else {
                    // This warning appears for any node whose DELETE did not set isDeleted,
                    // whether the connection failed or the node answered with another status.
                    LOG.warn("Connection refused for {}, try another node again..", url);
                }
            }
            if (!isDeleted) {
                LOG.error("Failed to clean {} service on ranger, you should delete it from ranger UI manually,exit ...",
                        ServiceRestUtil.getServicePostJson(confPath).get("name"));
                System.exit(1);
            }
        } catch (Exception e) {
            // Reached mostly by failures outside the HTTP call, such as reading or parsing the
            // config file or the keytab login, because cleanService catches its own client errors.
            LOG.error("happen error:" + e.getMessage(), e);
            System.exit(1);
        }
    }

    private static void cleanRangerService(String confPath, String username, String keytab, String url)
            throws IOException, InterruptedException {
        JSONObject postJson = ServiceRestUtil.getServicePostJson(confPath);
        String serviceName = postJson.getString("name");
        // Any value other than "kerberos" sends the DELETE straight away with a Basic-auth client
        // and skips the Hadoop login.
        if (!AUTH_KERBEROS.equalsIgnoreCase(authenticationType)) {
            cleanService(url, serviceName, buildClient(username, keytab, url));
            return;
        }

        // Sets Hadoop to Kerberos mode before the keytab login. The client is then built and used
        // inside doAs so that its requests run under the logged-in identity.
        Configuration conf = new Configuration();
        conf.set("hadoop.security.authentication", "Kerberos");
        UserGroupInformation.setConfiguration(conf);
        UserGroupInformation ugi = UserGroupInformation.loginUserFromKeytabAndReturnUGI(username, keytab);
        ugi.doAs(new PrivilegedExceptionAction<Object>() {
            @Override
            public Object run() throws Exception {
                Client client = buildClient(username, keytab, url);
                cleanService(url, serviceName, client);
                return null;
            }
        });
    }

    private static void cleanService(String hostUrl, String serviceName, Client client) {
        String deleteUrl = hostUrl + "/service/public/v2/api/service/name/" + serviceName;
        ClientResponse response = null;
        try {
            WebResource webResource = client.resource(deleteUrl);
            response = webResource.accept(MediaType.APPLICATION_JSON)
                    .type(MediaType.APPLICATION_JSON).delete(ClientResponse.class);
            // Both 200 and 204 count as deleted. Any other status leaves isDeleted unchanged and
            // is not logged.
            if (response.getStatus() == RESPONSE_OK || response.getStatus() == RESPONSE_OK_WITHOUT_CONTENT) {
                isDeleted = true;
            }
            response.close();
        } catch (ClientHandlerException che) {
            // If delete() itself threw, response is still null, so only the exception is logged.
            logResponse(response, che);
        } catch (Exception exp) {
            logResponse(response, exp);
        }
        // Runs after both success and a caught exception, so each client built per URL is
        // released.
        client.destroy();
    }

    private static Client buildClient(String username, String keytab, String url) {
        Client client = null;
        if (StringUtil.containsIgnoreCase(url, "https")) {
            LOG.info("Start build client with SSL.");
            SSLContext sslContext = ServiceRestUtil.getSslContext();
            ClientConfig config = ServiceRestUtil.getClientConfig(sslContext);
            client = Client.create(config);
        } else {
            LOG.info("Start build client without SSL.");
            ClientConfig config = ServiceRestUtil.getClientConfig(null);
            client = Client.create(config);
        }
        // Under Kerberos no Basic filter is added. The password passed here is whatever
        // SecureClientLogin.getKeytabContent returns for the keytab path.
        if (!AUTH_KERBEROS.equalsIgnoreCase(authenticationType)) {
            client.addFilter(new HTTPBasicAuthFilter(username, SecureClientLogin.getKeytabContent(keytab)));
        }
        client.setConnectTimeout(CLIENT_CONNECT_TIMEOUT);
        client.setReadTimeout(CLIENT_READ_TIMEOUT);
        return client;
    }

    private static void logResponse(ClientResponse response, Exception e) {
        LOG.error("Post error:" + e.getMessage(), e);
        if (response != null) {
            LOG.error(response.getStatus() + " " + response.getStatusInfo().getReasonPhrase());
        }
    }
}
