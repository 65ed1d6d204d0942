/*
 * Runs ServiceCreater four times in child JVMs against one RangerAdminStandIn with password login.
 * Between runs only the password file or the service file changes, and each run is checked for
 * exit status and the stored service. The order matters: the two failing runs come first while no
 * service exists, a good run then creates it, and a last run with a changed file shows an existing
 * service is left as it was.
 */
package com.huawei.ranger.install;

import static com.huawei.ranger.install.ProgramRunner.closedPort;
import static com.huawei.ranger.install.ProgramRunner.run;
import static com.huawei.ranger.install.ProgramRunner.serviceFile;
import static com.huawei.ranger.install.ProgramRunner.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.RangerAdminStandIn;

public class ServiceCreaterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private RangerAdminStandIn admin;

    @After
    public void stop() {
        admin.stop();
    }

    @Test
    public void simpleModeCreatesWithBasicAuthPastARefusedUrlFailsOnARefusedCreateAndLeavesAnExistingService() throws Exception {
        admin = new RangerAdminStandIn(0, "admin", "secret", false);
        File password = folder.newFile("password");
        // Has a trailing newline, yet the run using this file must still log in and create the
        // service.
        Files.write(password.toPath(), "secret\n".getBytes(StandardCharsets.UTF_8));
        // The first URL is refused, so the program must move on to the second.
        String urls = "http://localhost:" + closedPort() + ",http://localhost:" + admin.getPort();
        // Adds a description and a config key starting with "ranger.". The later check reads it
        // back as hbase.rpc.protection, without that prefix.
        File xml = serviceFile(folder.getRoot(), "hbase-1", "hbase", "description", "first",
                "ranger.hbase.rpc.protection", "privacy");

        // An empty keytab setting must still exit 0 while creating no service.
        assertEquals(0, run(settings(xml, "admin", "", null, urls), ServiceCreater.class));
        assertNull(admin.getService("hbase-1"));
        File wrong = folder.newFile("wrong");
        Files.write(wrong.toPath(), "other".getBytes(StandardCharsets.UTF_8));
        // A password that does not match must make the program exit with status 1.
        assertEquals(1, run(settings(xml, "admin", wrong.getPath(), null, urls), ServiceCreater.class));

        assertEquals(0, run(settings(xml, "admin", password.getPath(), null, urls), ServiceCreater.class));
        JSONObject service = admin.getService("hbase-1");
        assertEquals("first", service.get("description"));
        assertEquals("privacy", service.getJSONObject("configs").get("hbase.rpc.protection"));

        // Overwrites the same hbase-1.xml that xml points to, now with description second and no
        // rpc protection pair.
        serviceFile(folder.getRoot(), "hbase-1", "hbase", "description", "second");
        assertEquals(0, run(settings(xml, "admin", password.getPath(), null, urls), ServiceCreater.class));
        // The description stays first, so running against a service that already exists must not
        // change it.
        assertEquals("first", admin.getService("hbase-1").get("description"));
    }
}
