/*
 * Builds default Ranger policies from parts supplied by subclasses and posts each one as JSON to a
 * Ranger admin policy endpoint, asking the server to merge into or update any existing policy with
 * the same service and name. Subclasses answer per policy name for resources and allow items, and
 * give options, zone and the deny-else flag; createConnect and doConnect drive one policy, log the
 * result and close the response. The Jersey client and the Kerberos login identity are both
 * created on first use and then kept on the instance, so later calls on the same object reuse
 * them. With no username or keytab the request goes out directly; otherwise it runs inside a
 * keytab login's doAs.
 */
package com.huawei.ranger.install.policy.refresher;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.client.urlconnection.HTTPSProperties;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.ranger.plugin.model.RangerPolicy;
import org.apache.ranger.plugin.model.RangerPolicy.RangerDataMaskPolicyItem;
import org.apache.ranger.plugin.model.RangerPolicy.RangerPolicyItem;
import org.apache.ranger.plugin.model.RangerPolicy.RangerPolicyResource;
import org.apache.ranger.plugin.model.RangerPolicy.RangerRowFilterPolicyItem;
import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BasePolicyRefesher.
 *
 */
public abstract class BasePolicyRefesher {
    private static final Logger LOG = LoggerFactory.getLogger(BasePolicyRefesher.class);
    private static final String DESCRIPTION = "Policy for all - path";
    private static final String POLICY_API = "/service/plugins/policies";
    private static final String PARAM_UPDATE_IF_EXISTS = "updateIfExists";
    private static final String PARAM_MERGE_IF_EXISTS = "mergeIfExists";
    private static final String POLICY_SERVICE_NAME_KEY = "serviceName";
    private static final String POLICY_NAME_KEY = "policyName";
    /**
     * Jersey timeouts are in milliseconds: 2 * 60 * 1000 = 120000 ms, two minutes, to connect, and
     * 30 * 1000 = 30000 ms, thirty seconds, to read.
     */
    private static final int CLIENT_CONNECT_TIMEOUT = 2 * 60 * 1000;
    private static final int CLIENT_READ_TIMEOUT = 30 * 1000;
    /**
     * Shared by all instances and used to build every request body, so any Date fields of a policy
     * are written with milliseconds and a zone offset in this pattern.
     */
    private static Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();
    /**
     * Stays null until the first createPolicy call or a setClient call; after that the same client
     * serves every request from this instance.
     */
    private Client innerClient = null;
    /**
     * Set by the first keytab login, or by setUgi, and then reused as is, so a later call with a
     * different username still runs as this identity.
     */
    private UserGroupInformation ugi;

    protected BasePolicyRefesher() {
    }

    /**
     * create policies items.
     */
    protected abstract List<RangerPolicyItem> getPolicyItems(String policyName);

    /**
     * get policy resources.
     */
    protected abstract Map<String, RangerPolicyResource> getResources(String policyName);

    protected abstract List<RangerPolicyItem> getDenyPolicyItems();

    protected abstract List<RangerPolicyItem> getAllowExceptions();

    protected abstract List<RangerPolicyItem> getDenyExceptions();

    protected abstract List<RangerDataMaskPolicyItem> getDataMaskPolicyItems();

    protected abstract List<RangerRowFilterPolicyItem> getRowFilterPolicyItems();

    protected abstract String getServiceType();

    protected abstract Map<String, Object> getOptions();

    protected abstract String getZoneName();

    protected abstract Boolean isDenyElse();

    public abstract void startRefreshPolicy(String service, String username, String keytab, String hostnameAndPort);

    /**
     * Asks the subclass for resources, allow items, options, zone and deny-else flag by policy
     * name, with 0 in both integer slots and the fixed description; the nulls leave the remaining
     * constructor slots unset.
     */
    private RangerPolicy getRangerPolicy(String service, String name) {
        RangerPolicy policy =
            new RangerPolicy(service, name, 0, 0, DESCRIPTION, getResources(name),
                getPolicyItems(name), null,
                getOptions(), null, null, getZoneName(), null, isDenyElse());
        // mark as default policy.
        policy.setIsDefaultPolicy(true);
        return policy;
    }

    /**
     * Returns the server's response, or null only if the doAs action yields null; IOException and
     * InterruptedException come from the Kerberos login and from doAs.
     */
    protected ClientResponse createPolicy(String service, String policyName,
                                          String username, String keytabPath,
                                          String hostnameAndPort) throws IOException, InterruptedException {
        ClientResponse response = null;
        RangerPolicy policy = getRangerPolicy(service, policyName);
        // The client is built here, not in the constructor, so one injected through setClient
        // takes priority.
        if (innerClient == null) {
            LOG.warn("Ranger client is null , create a new client for PolicyRefresher.");
            innerClient = getClient();
        }
        // Simple mode is chosen when either credential is null or empty, e.g. a username given
        // with an empty keytab path still sends the request without login.
        if (username == null || username.isEmpty() || keytabPath == null || keytabPath.isEmpty()) {
            LOG.info("Running on simple mode, start refreshing policy.");
            WebResource webResource = innerClient.resource(getCreatePolicyUrl(hostnameAndPort))
                .queryParam(PARAM_MERGE_IF_EXISTS, "true")
                .queryParam(PARAM_UPDATE_IF_EXISTS, "true")
                .queryParam(POLICY_SERVICE_NAME_KEY, policy.getService())
                .queryParam(POLICY_NAME_KEY, policy.getName());

            // The body is the Gson string of the policy rather than output of the registered
            // Jackson provider, so the Gson date format decides how dates are sent.
            response =
                webResource.accept(MediaType.APPLICATION_JSON).type(MediaType.APPLICATION_JSON)
                    .post(ClientResponse.class,
                        gson.toJson(policy));
        } else {
            LOG.info("Running on security mode, do login first.");
            // Authentication is forced to Kerberos before the login; setConfiguration is static,
            // so this changes UserGroupInformation for the whole JVM, not just this instance.
            Configuration conf = new Configuration();
            conf.set("hadoop.security.authentication", "Kerberos");
            UserGroupInformation.setConfiguration(conf);
            // Logs in only on the first secure call, so the keytab is read once per instance.
            if (ugi == null) {
                ugi = UserGroupInformation.loginUserFromKeytabAndReturnUGI(username, keytabPath);
            }
            LOG.info("Login successfully, start refreshing policy.");
            // The cast selects the doAs overload taking a PrivilegedExceptionAction, so the HTTP
            // call is made as the logged-in principal and its checked exceptions reach the caller.
            response = ugi.doAs((PrivilegedExceptionAction<ClientResponse>) () -> {
                WebResource webResource = innerClient.resource(getCreatePolicyUrl(hostnameAndPort))
                    .queryParam(PARAM_MERGE_IF_EXISTS, "true")
                    .queryParam(PARAM_UPDATE_IF_EXISTS, "true")
                    .queryParam(POLICY_SERVICE_NAME_KEY, policy.getService())
                    .queryParam(POLICY_NAME_KEY, policy.getName());
                return webResource.accept(MediaType.APPLICATION_JSON)
                    .type(MediaType.APPLICATION_JSON).post(ClientResponse.class,
                        gson.toJson(policy));
            });
        }
        return response;
    }

    /**
     * Policy refresher.
     *
     */
    protected static void createConnect(BasePolicyRefesher policyRefresher, String service, String policyName,
                                        String username, String keytab, String hostnameAndPort) {
        // A null refresher is skipped without any log.
        if (policyRefresher != null) {
            doConnect(policyRefresher, service, policyName, username, keytab, hostnameAndPort);
        }
    }

    /**
     * Only status 200 counts as success; any other status, such as 201, is logged as a failure.
     * Login and interrupt errors are logged and swallowed, so callers looping over several
     * policies carry on; unchecked exceptions from Jersey are not caught here.
     */
    protected static void doConnect(BasePolicyRefesher policyRefresher, String service,
                                  String policyName, String username, String keytab, String hostnameAndPort) {
        try {
            ClientResponse response = policyRefresher.createPolicy(service,
                    policyName, username, keytab, hostnameAndPort);
            if (null != response) {
                if (response.getStatus() == Response.Status.OK.getStatusCode()) {
                    LOG.info("Do policy {} refresh successfully.", policyName);
                } else {
                    LOG.error("Do policy {} refresh failed, response status code is : {}",
                            policyName, response.getStatus());
                }
                // Closing releases the connection held by the response whatever the status was.
                response.close();
            } else {
                LOG.error("Do policy {} refresh failed, response is null.", policyName);
            }
        } catch (IOException e) {
            LOG.error("Do policy refresh failed, login failed.", e);
        } catch (InterruptedException ie) {
            LOG.error("Do policy refresh failed, login interrupt.", ie);
        }
    }

    private String getCreatePolicyUrl(String hostnameAndPort) {
        return hostnameAndPort + POLICY_API;
    }

    /**
     * Builds a client that follows redirects, reads and writes JSON through Jackson, and uses the
     * TLS context from getSSLContext with the JVM's default hostname verifier for HTTPS.
     */
    private Client getClient() {
        Client ret = null;
        ClientConfig cc = new DefaultClientConfig();
        cc.getProperties().put(ClientConfig.PROPERTY_FOLLOW_REDIRECTS, true);
        SSLContext sslContext = getSSLContext();
        cc.getClasses().add(JacksonJsonProvider.class);
        HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
        cc.getProperties().put(HTTPSProperties.PROPERTY_HTTPS_PROPERTIES,
            new HTTPSProperties(hv, sslContext));
        ret = Client.create(cc);
        ret.setConnectTimeout(CLIENT_CONNECT_TIMEOUT);
        ret.setReadTimeout(CLIENT_READ_TIMEOUT);
        return ret;
    }

    /**
     * Passing null key and trust managers makes the TLS context use the JVM defaults; SHA1PRNG
     * supplies randomness. If either algorithm is missing the error is logged and null is
     * returned.
     */
    private SSLContext getSSLContext() {
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, SecureRandom.getInstance("SHA1PRNG"));
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            LOG.error("SSL algorithm is not available in the environment: " + e.getMessage(), e);
        }
        return sslContext;
    }

    /**
     * Keeps the part before the first '/' or '@', e.g. "svc-1/host@REALM" gives "svc-1" and a
     * plain "svc" stays "svc"; null gives null.
     */
    public static String getShortName(String principal) {
        return principal == null ? null : principal.split("[/@]")[0];
    }

    public void setClient(Client client) {
        this.innerClient = client;
    }

    public UserGroupInformation getUgi() {
        return ugi;
    }

    /**
     * Setting an identity here skips the keytab login in createPolicy, since a login only happens
     * while ugi is null.
     */
    public void setUgi(UserGroupInformation ugi) {
        this.ugi = ugi;
    }
}
