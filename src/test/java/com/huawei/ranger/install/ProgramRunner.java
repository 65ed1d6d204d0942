package com.huawei.ranger.install;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.minikdc.MiniKdc;
import org.json.JSONObject;

import standin.RangerAdminStandIn;

/**
 * Starts the programs as their users do: each main in a child JVM on this classpath.
 */
public final class ProgramRunner {
    public static final String PRINCIPAL = "admin@EXAMPLE.COM";

    private ProgramRunner() {
    }

    /**
     * Runs the main with the system properties and arguments given, and returns its exit status.
     */
    public static int run(List<String> properties, Class<?> main, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(properties);
        command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), main.getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).inheritIO().start();
        assertTrue(process.waitFor(2, TimeUnit.MINUTES));
        return process.exitValue();
    }

    /**
     * The settings of ServiceCreater and ServiceClean, in Kerberos mode when a KDC is given.
     */
    public static List<String> settings(File serviceFile, String user, String keytab, MiniKdc kdc, String urls) {
        List<String> properties = new ArrayList<>(Arrays.asList(
                "-Dranger.component.conf.path=" + serviceFile,
                "-Dranger.login.principal=" + user,
                "-Dranger.login.keytab=" + keytab,
                "-Dranger.policy.manager.url=" + urls));
        if (kdc != null) {
            properties.add("-Dranger.authentication.type=kerberos");
            properties.add("-Djava.security.krb5.conf=" + kdc.getKrb5conf());
        }
        return properties;
    }

    /**
     * A KDC with a keytab for PRINCIPAL at dir/admin.keytab.
     */
    public static MiniKdc startKdc(File dir) throws Exception {
        MiniKdc kdc = new MiniKdc(MiniKdc.createConf(), dir);
        kdc.start();
        kdc.createPrincipal(new File(dir, "admin.keytab"), "admin");
        return kdc;
    }

    /**
     * A service file with the name, type and further name and value pairs.
     */
    public static File serviceFile(File dir, String name, String type, String... more) throws IOException {
        StringBuilder xml = new StringBuilder("<configuration>");
        List<String> pairs = new ArrayList<>(Arrays.asList("name", name, "type", type));
        pairs.addAll(Arrays.asList(more));
        for (int index = 0; index < pairs.size(); index += 2) {
            xml.append("<property><name>").append(pairs.get(index)).append("</name><value>")
                    .append(pairs.get(index + 1)).append("</value></property>");
        }
        File file = new File(dir, name + ".xml");
        Files.write(file.toPath(), xml.append("</configuration>").toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * The policies the stand-in holds for the service, in the order they were posted, each as
     * "name|resource=value,...|group,...".
     */
    public static List<String> describePolicies(RangerAdminStandIn admin, String service) {
        List<String> policies = new ArrayList<>();
        for (JSONObject policy : admin.getPolicies(service).values()) {
            List<String> resources = new ArrayList<>();
            JSONObject resourceMap = policy.getJSONObject("resources");
            for (String resource : new TreeSet<>(resourceMap.keySet())) {
                String values = resourceMap.getJSONObject(resource).getJSONArray("values").join(",");
                resources.add(resource + "=" + values.replace("\"", ""));
            }
            List<String> groups = new ArrayList<>();
            for (Object item : policy.getJSONArray("policyItems")) {
                groups.add(((JSONObject) item).getJSONArray("groups").join(",").replace("\"", ""));
            }
            policies.add(policy.getString("name") + "|" + String.join(",", resources) + "|" + String.join(",", groups));
        }
        return policies;
    }

    /**
     * A port where nothing listens.
     */
    public static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
