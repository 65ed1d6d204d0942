/*
 * Registers a Ranger service with the policy manager's REST API when it is not already there,
 * building the request body from the component's XML configuration. main loads credentials, config
 * path, auth type and the URL list into static fields, then calls insertRangerService for each
 * URL. insertRangerService checks with a GET whether the service exists and POSTs it if it does
 * not. Under Kerberos it does this inside a keytab login and then hands the new service to a
 * type-specific policy refresher. isExistService reports an unreachable node through the static
 * isConnectionRefused flag, which main reads to decide whether to try the next URL.
 */
package com.huawei.ranger.install;

import com.huawei.ranger.install.policy.refresher.BasePolicyRefesher;
import com.huawei.ranger.install.policy.refresher.CDLPolicyRefresher;
import com.huawei.ranger.install.policy.refresher.ElasticsearchPolicyRefresher;
import com.huawei.ranger.install.policy.refresher.HBasePolicyRefresher;
import com.huawei.ranger.install.policy.refresher.HDFSPolicyRefresher;
import com.huawei.ranger.install.policy.refresher.HivePolicyRefresher;
import com.huawei.ranger.install.policy.refresher.KafkaPolicyRefresher;
import com.huawei.ranger.install.policy.refresher.OBSPolicyRefresher;
import com.huawei.ranger.install.policy.refresher.StormPolicyRefresher;
import com.huawei.ranger.install.policy.refresher.YarnPolicyRefresher;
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
 * used for initialize the service and policy for ranger.
 */
public class ServiceCreater {

    private static final Logger LOG = LoggerFactory.getLogger(ServiceCreater.class);

    private static final int RESPONSE_OK = 200;

    private static final String PRINCIPAL_ALIAS = "ranger.login.principal";

    private static final String KEYTAB_ALIAS = "ranger.login.keytab";

    private static final String POLICY_MGR_URL_ALIAS = "ranger.policy.manager.url";

    private static final String CONF_PATH_ALIAS = "ranger.component.conf.path";

    private static final String AUTHENTICATION_TYPE = "ranger.authentication.type";

    private static final String AUTH_KERBEROS = "kerberos";

    private static final int CLIENT_CONNECT_TIMEOUT = 120 * 1000;

    private static final int CLIENT_READ_TIMEOUT = 30 * 1000;

    /**
     * Written only by isExistService on each call and read by main right after insertRangerService
     * returns, so it reflects the latest URL tried.
     */
    private static boolean isConnectionRefused = false;

    private static String authenticationType = null;

    /**
     * These three fields are filled by main and read by insertRangerService and buildClient, which
     * need main to have run first.
     */
    private static String confPath = null;

    private static String username = null;

    private static String keytab = null;

    /**
     * main method
     *
     * @param args args
     */
    public static void main(String[] args) {
        try {
            confPath = System.getProperty(CONF_PATH_ALIAS, "");
            username = System.getProperty(PRINCIPAL_ALIAS, "");
            keytab = System.getProperty(KEYTAB_ALIAS, "");
            // As in ServiceClean, only "kerberos" (any case) triggers a keytab login; any other
            // value goes through Basic auth.
            authenticationType = System.getProperty(AUTHENTICATION_TYPE, "simple");

            // An empty value in any of the three ends main without creating anything and without
            // calling System.exit.
            if (StringUtil.isEmpty(username) || StringUtil.isEmpty(keytab) || StringUtil.isEmpty(confPath)) {
                LOG.error("Credential info(user or keytab or krb5.conf) is empty, exit....");
                return;
            }

            String urls = System.getProperty(POLICY_MGR_URL_ALIAS, "");
            if (StringUtil.isEmpty(urls)) {
                LOG.error("POLICY_MGR_URL is empty, exit....");
                return;
            }
            List<String> urlList = StringUtil.getURLs(urls);
            // Stops at the first node that was reachable. A failed create throws and never moves on
            // to the next URL.
            for (String url : urlList) {
                LOG.info("Start initialize Ranger service and policy.");
                insertRangerService(url);
                // Success here means the node answered the existence check. This holds whether the
                // service already existed or was created.
                if (!isConnectionRefused) {
                    LOG.info("Initialize Ranger service and policy finished.");
                    return;
                } else {
                    LOG.warn("Connection refused for {}, try another node again..", url);
                }
            }
            // Reached when the list is empty or every node refused the connection.
            LOG.error("Failed to initialize Ranger service and policy on every node, exit ...");
            System.exit(1);
        } catch (Exception e) {
            // Any exception, including one from the first URL, ends the whole loop without trying
            // the other nodes, with exit status 1.
            LOG.error("Error happened:" + e.getMessage(), e);
            System.exit(1);
        }
    }

    private static void insertRangerService(String url) throws IOException, InterruptedException {
        // The config file is re-read and re-converted for every URL tried.
        final JSONObject postJson = ServiceRestUtil.getServicePostJson(confPath);
        if (LOG.isInfoEnabled()) {
            LOG.info("The postjson=" + postJson);
        }
        // The client is built before the Kerberos login, but under Kerberos its requests are only
        // sent from inside doAs.
        final Client client = buildClient(url);
        if (AUTH_KERBEROS.equalsIgnoreCase(authenticationType)) {
            LOG.info("Running on security mode with user {}", username);
            // Puts Hadoop security into Kerberos mode so that loginUserFromKeytabAndReturnUGI
            // performs a real keytab login. The returned UGI is also passed on to the policy
            // refresher.
            Configuration conf = new Configuration();
            conf.set("hadoop.security.authentication", "Kerberos");
            UserGroupInformation.setConfiguration(conf);
            final UserGroupInformation ugi = UserGroupInformation.loginUserFromKeytabAndReturnUGI(username, keytab);
            ugi.doAs(new PrivilegedExceptionAction<Object>() {
                @Override
                public Object run() throws Exception {
                    // A failed create throws IOException out of postService, so refreshPolicy runs
                    // only after the service was created.
                    if (!isExistService(postJson, url, client)) {
                        LOG.info("Start create service with {}", url);
                        postService(postJson, url, client);
                        LOG.info("Start refresh policy with {}", url);
                        refreshPolicy(postJson, url, client, username, keytab, ugi);
                    }
                    return null;
                }
            });
        } else {
            // Simple mode creates the service but never calls refreshPolicy.
            LOG.info("Running on simple mode.");
            if (!isExistService(postJson, url, client)) {
                LOG.info("Start create service with {}", url);
                postService(postJson, url, client);
            }
        }
    }

    private static Client buildClient(String url) {
        Client client = null;
        // As in ServiceClean, the TLS configuration is chosen when "https" appears anywhere in the
        // URL, ignoring case.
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
        client.setConnectTimeout(CLIENT_CONNECT_TIMEOUT);
        client.setReadTimeout(CLIENT_READ_TIMEOUT);
        // Only non-Kerberos clients get Basic auth, using the principal as user and the
        // SecureClientLogin.getKeytabContent result for the keytab path.
        if (!AUTH_KERBEROS.equalsIgnoreCase(authenticationType)) {
            client.addFilter(new HTTPBasicAuthFilter(username, SecureClientLogin.getKeytabContent(keytab)));
        }
        return client;
    }

    private static boolean isExistService(JSONObject postJson, String hosturl, Client client) {
        String serviceName = postJson.getString("name");
        String url = hosturl + "/service/public/v2/api/service/name/" + serviceName;
        ClientResponse response = null;
        // Starting at true means that if the GET fails with a ClientHandlerException, the caller
        // skips the create step for this node and main moves on instead.
        boolean isExist = true;
        try {
            WebResource webResource = client.resource(url);

            response = webResource.accept(MediaType.APPLICATION_JSON)
                    .get(ClientResponse.class);
            // Any status other than 200 counts as absent. For example, a 404 returns false with
            // the flag cleared, so the service is then POSTed.
            isExist = (response.getStatus() == RESPONSE_OK);
            response.close();
            isConnectionRefused = false;
        } catch (ClientHandlerException ce) {
            logResponse(response, ce);
            isConnectionRefused = true;
        } catch (Exception e) {
            logResponse(response, e);
            isConnectionRefused = false;
            isExist = false;
        }
        return isExist;
    }

    /**
     * Only a 200 reply counts as success; any other reply or an exception is logged and gives false.
     */
    private static boolean post(String url, JSONObject jsonObject, Client client) {
        ClientResponse response = null;
        try {
            WebResource webResource = client.resource(url);
            response = webResource.accept(MediaType.APPLICATION_JSON)
                    .type(MediaType.APPLICATION_JSON).post(ClientResponse.class, jsonObject.toString());
            if (response.getStatus() == RESPONSE_OK) {
                return true;
            }
            // The reply body is read into the log so that the server's rejection reason is
            // visible.
            LOG.error("Post error:" + response.getStatus() + " " + response.getEntity(String.class));
        } catch (Exception e) {
            // response is non-null here only when the exception came after the reply arrived, for
            // example while reading status or body.
            if (response != null) {
                String jsonString = response.getEntity(String.class);
                LOG.error(jsonString);
            }
            logResponse(response, e);
        }
        return false;
    }

    private static void logResponse(ClientResponse response, Exception e) {
        LOG.error("Post error:" + e.getMessage(), e);
        if (response != null) {
            LOG.error(response.getStatus() + " " + response.getStatusInfo().getReasonPhrase());
        }
    }

    /**
     * POSTs the converted JSON to the service collection endpoint, hosturl +
     * /service/public/v2/api/service.
     */
    private static void postService(JSONObject jsonObject, String hosturl, Client client) throws IOException {
        String url = hosturl + "/service/public/v2/api/service";
        // The IOException propagates through doAs or insertRangerService to main's catch, which
        // ends the run with status 1.
        if (!post(url, jsonObject, client)) {
            throw new IOException("Failed to create service " + jsonObject.getString("name") + " with " + hosturl);
        }
    }

    /**
     * Picks a refresher by the exact, case-sensitive service type from the config. For example,
     * "hdfs" gets HDFSPolicyRefresher, while "HDFS" falls to the default branch.
     */
    private static void refreshPolicy(JSONObject jsonObject,
        String hosturl, Client client, String username, String keytab, UserGroupInformation ugi) {
        String serviceType = jsonObject.getString("type");
        String serviceName = jsonObject.getString("name");
        BasePolicyRefesher refresher = null;
        switch (serviceType) {
            case "hdfs":
                refresher = new HDFSPolicyRefresher();
                break;
            case "yarn":
                refresher = new YarnPolicyRefresher();
                break;
            case "hbase":
                refresher = new HBasePolicyRefresher();
                break;
            case "hive":
                refresher = new HivePolicyRefresher();
                break;
            case "storm":
                refresher = new StormPolicyRefresher();
                break;
            case "kafka":
                refresher = new KafkaPolicyRefresher();
                break;
            // spark, solr and presto are recognized types with no refresher, so they skip the
            // refresh without the error log that the default branch writes.
            case "spark":
                break;
            case "solr":
                break;
            case "presto":
                break;
            case "elasticsearch":
                refresher = new ElasticsearchPolicyRefresher();
                break;
            case "cdl":
                refresher = new CDLPolicyRefresher();
                break;
            case "obs":
                refresher = new OBSPolicyRefresher();
                break;
            default:
                LOG.error("Unsupported Service, skipping refresh policy.");
                break;
        }
        // The refresher is given the same UGI and client used for the create before
        // startRefreshPolicy runs with the service name, credentials and host URL.
        if (refresher != null) {
            refresher.setUgi(ugi);
            refresher.setClient(client);
            refresher.startRefreshPolicy(serviceName, username, keytab, hosturl);
        }
    }
}
