/*
 * Turns a Hadoop-style XML configuration file into the JSON body that Ranger's service API
 * expects, and builds the Jersey client configuration used by the service tools.
 * getServicePostJson reads the file, converts the XML to JSON with org.json, and hands the result
 * to convertPostJsonStr for reshaping. getSslContext and getClientConfig together produce a client
 * config with a Jackson provider and, when a TLS context is given, HTTPS properties.
 */
package com.huawei.ranger.install;

import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.client.urlconnection.HTTPSProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * util for convert configuration to ranger json.
 */
public class ServiceRestUtil {

    /**
     * Property names in this list become top-level fields of the post body instead of entries
     * under "configs".
     */
    private static String[] paramName = new String[] {
        "name",
        "type",
        "version",
        "isEnabled",
        "description"
    };

    /**
     * Renames a property on its way into "configs". For example, ranger.hbase.rpc.protection with
     * value v becomes configs["hbase.rpc.protection"] = v.
     */
    private static final Map<String, String> PROPERTIES_MAPPING = new HashMap<String, String>() {
        {
            put("ranger.hbase.rpc.protection", "hbase.rpc.protection");
        }
    };

    private static final Logger LOG = LoggerFactory.getLogger(ServiceRestUtil.class);

    /**
     * get SSL
     *
     * @return SSL
     */
    public static SSLContext getSslContext() {
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");

            // Passing null key and trust managers makes the context use the JVM's default ones,
            // with a SHA1PRNG random source.
            sslContext.init(null, null, SecureRandom.getInstance("SHA1PRNG"));
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            // On failure the method returns null, and getClientConfig then adds no HTTPS
            // properties.
            LOG.error(e.getMessage());
        }
        return sslContext;
    }

    public static ClientConfig getClientConfig(SSLContext sslContext) {
        ClientConfig config = new DefaultClientConfig();
        config.getClasses().add(JacksonJsonProvider.class);
        if (null != sslContext) {
            // The JVM's default hostname verifier is paired with the given context in the HTTPS
            // properties.
            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
            config.getProperties().put(HTTPSProperties.PROPERTY_HTTPS_PROPERTIES,
                    new HTTPSProperties(hv, sslContext));
        }
        return config;
    }

    /**
     * convert Post Json to json
     *
     * @param configJson configJson
     * @return jsonobject
     */
    public static JSONObject convertPostJsonStr(JSONObject configJson) {
        JSONObject newJson = new JSONObject();

        // Expects a Hadoop style <configuration><property> file. With exactly one property,
        // org.json's XML conversion gives an object instead of an array, which is wrapped in one.
        Object property = configJson.getJSONObject("configuration").get("property");
        JSONArray jsonArray = property instanceof JSONArray ? (JSONArray) property : new JSONArray().put(property);
        int propertyCount = jsonArray.length();
        JSONObject config = new JSONObject();
        newJson.put("configs", config);
        Set<String> noConfigSet = new HashSet<>(Arrays.asList(paramName));
        // Example: properties name=hdfs_svc, type=hdfs and dfs.x=1 give
        // {"name":"hdfs_svc","type":"hdfs","configs":{"dfs.x":1}}. Each value keeps whatever type
        // the XML conversion produced, and a repeated name keeps its last value.
        for (int index = 0; index < propertyCount; index++) {
            String name = jsonArray.getJSONObject(index).getString("name");
            Object value = jsonArray.getJSONObject(index).get("value");
            if (noConfigSet.contains(name)) {
                newJson.put(name, value);
            } else if (PROPERTIES_MAPPING.containsKey(name)) {
                String newName = PROPERTIES_MAPPING.get(name);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Convert property {} to {}.", name, newName);
                }
                config.put(newName, value);
            } else {
                config.put(name, value);
            }
        }
        return newJson;
    }

    static JSONObject getServicePostJson(String confPath) throws IOException {
        // Reads the whole file as UTF-8, and try-with-resources closes the stream even if the
        // conversion throws.
        try (InputStream in = new FileInputStream(new File(confPath))) {
            String xmlStr = IOUtils.toString(in, "UTF-8");
            JSONObject xmlJSONObject = XML.toJSONObject(xmlStr);
            return convertPostJsonStr(xmlJSONObject);
        }
    }
}
