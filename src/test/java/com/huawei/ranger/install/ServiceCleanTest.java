/*
 * Runs ServiceCreater, then ServiceClean, each in a child JVM against a RangerAdminStandIn. It
 * checks ServiceClean's exit status and what the server still holds, once with a password login
 * and once with Kerberos. Each test builds its own server and folder, and stop closes the server
 * afterwards.
 */
package com.huawei.ranger.install;

import static com.huawei.ranger.install.ProgramRunner.PRINCIPAL;
import static com.huawei.ranger.install.ProgramRunner.closedPort;
import static com.huawei.ranger.install.ProgramRunner.run;
import static com.huawei.ranger.install.ProgramRunner.serviceFile;
import static com.huawei.ranger.install.ProgramRunner.settings;
import static com.huawei.ranger.install.ProgramRunner.startKdc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.hadoop.minikdc.MiniKdc;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.RangerAdminStandIn;

public class ServiceCleanTest {
    /**
     * A fresh folder per test, so the Kerberos test's keytab and KDC files never mix with the
     * password file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private RangerAdminStandIn admin;

    @After
    public void stop() {
        admin.stop();
    }

    @Test
    public void simpleModeDeletesWithBasicAuthPastARefusedUrlThenExitsOneWhenNothingIsLeft() throws Exception {
        // A user and password are given here, and the password file below holds the same secret.
        admin = new RangerAdminStandIn(0, "admin", "secret", false);
        File password = folder.newFile("password");
        Files.write(password.toPath(), "secret".getBytes(StandardCharsets.UTF_8));
        // The first URL points at a port where nothing listens, so both programs must pass over a
        // refused connection to reach the second.
        String urls = "http://localhost:" + closedPort() + ",http://localhost:" + admin.getPort();
        List<String> settings = settings(serviceFile(folder.getRoot(), "hive-1", "hive"), "admin",
                password.getPath(), null, urls);
        // The exit status is not checked here. The next assertion confirms the service exists
        // before cleaning.
        run(settings, ServiceCreater.class);
        assertNotNull(admin.getService("hive-1"));

        assertEquals(0, run(settings, ServiceClean.class));
        assertNull(admin.getService("hive-1"));
        // Same settings a second time, with the service already gone, must give status 1.
        assertEquals(1, run(settings, ServiceClean.class));
    }

    @Test
    public void kerberosModeDeletesTheServiceAndItsPolicies() throws Exception {
        admin = new RangerAdminStandIn(0, null, null, false);
        // Started inside the test and stopped in finally, so the KDC stops even when an assertion
        // fails.
        MiniKdc kdc = startKdc(folder.getRoot());
        try {
            List<String> settings = settings(serviceFile(folder.getRoot(), "kafka-1", "kafka"), PRINCIPAL,
                    new File(folder.getRoot(), "admin.keytab").getPath(), kdc, "http://localhost:" + admin.getPort());
            run(settings, ServiceCreater.class);
            // The name matches KafkaPolicyRefresher's POLICY_NAME, which shows there is a policy
            // for the clean to remove.
            assertTrue(admin.getPolicies("kafka-1").containsKey("all - topic"));

            assertEquals(0, run(settings, ServiceClean.class));
            assertNull(admin.getService("kafka-1"));
            // The clean must remove the service's policies as well as the service.
            assertTrue(admin.getPolicies("kafka-1").isEmpty());
        } finally {
            kdc.stop();
        }
    }
}
