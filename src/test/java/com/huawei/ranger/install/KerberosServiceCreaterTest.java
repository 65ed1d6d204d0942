/*
 * Checks, for each of ten service types, that ServiceCreater run in a child JVM under Kerberos
 * creates the service and posts that type's default policies. One MiniKdc and one
 * RangerAdminStandIn, started in start and stopped in stop, serve every parameter set. Each run
 * therefore needs its own service name, which the type plus "-2" provides.
 */
package com.huawei.ranger.install;

import static com.huawei.ranger.install.ProgramRunner.PRINCIPAL;
import static com.huawei.ranger.install.ProgramRunner.describePolicies;
import static com.huawei.ranger.install.ProgramRunner.run;
import static com.huawei.ranger.install.ProgramRunner.serviceFile;
import static com.huawei.ranger.install.ProgramRunner.settings;
import static com.huawei.ranger.install.ProgramRunner.startKdc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.minikdc.MiniKdc;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

import standin.RangerAdminStandIn;

@RunWith(Parameterized.class)
public class KerberosServiceCreaterTest {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static MiniKdc kdc;

    /**
     * Shared by all runs and not cleared between them, so each type's service and policies stay
     * under their own names.
     */
    private static RangerAdminStandIn admin;

    /**
     * Written into the service file as its type and used to build the service name.
     */
    @Parameter(0)
    public String type;

    /**
     * The policies of the type, as ProgramRunner.describePolicies gives them.
     */
    @Parameter(1)
    public List<String> expected;

    /**
     * Each row holds a type and the policy strings it must produce, in posting order. spark
     * expects an empty list, so posting any policy for it fails. For yarn, "supergroup,hadoop"
     * matches either one item with both groups or two items with one each, since describePolicies
     * joins both with commas.
     */
    @Parameters(name = "{0}")
    public static Object[][] types() {
        // The cdlGroups groups, like elasticsearch-2, carry the same "-2" suffix as the service
        // names built in the test.
        String cdlGroups = "|cdladmin-2,cdl-2";
        // Resource names print in TreeSet order whatever the HashMap order. hbase therefore reads
        // column, column-family, table.
        return new Object[][] {
            {"hdfs", Arrays.asList("all - path|path=/*|supergroup")},
            {"yarn", Arrays.asList("all - queue|queue=*|supergroup,hadoop")},
            {"hbase", Arrays.asList("all - table, column-family, column|column=*,column-family=*,table=*|supergroup")},
            {"hive", Arrays.asList("all - database, table, column|column=*,database=*,table=*|supergroup")},
            {"storm", Arrays.asList("all - topology|topology=*|supergroup")},
            {"kafka", Arrays.asList("all - topic|topic=*|supergroup")},
            {"elasticsearch", Arrays.asList("all - index|index=*|supergroup,elasticsearch-2",
                "task - index|index=.*|elasticsearch-2")},
            {"cdl", Arrays.asList("all - job|job=*" + cdlGroups, "all - link|link=*" + cdlGroups,
                "all - driver|driver=*" + cdlGroups, "all - env|env=*" + cdlGroups)},
            {"obs", Arrays.asList("all - path|path=*|supergroup")},
            {"spark", Arrays.asList()},
        };
    }

    @BeforeClass
    public static void start() throws Exception {
        // startKdc writes admin.keytab into the class folder, and that is the keytab path each run
        // passes.
        kdc = startKdc(folder.getRoot());
        // Built with no user or password, unlike the simple-mode tests, which pass admin and
        // secret.
        admin = new RangerAdminStandIn(0, null, null, false);
    }

    @AfterClass
    public static void stop() {
        admin.stop();
        kdc.stop();
    }

    @Test
    public void createsTheServiceAndPostsTheDefaultPoliciesOfItsType() throws Exception {
        String name = type + "-2";
        // The file is named after the service, so each type writes its own XML in the shared
        // folder.
        File xml = serviceFile(folder.getRoot(), name, type);
        String keytab = new File(folder.getRoot(), "admin.keytab").getPath();

        // Passing the KDC makes settings add the kerberos type and the krb5.conf path. The exit
        // status is not checked, so the two assertions alone decide the result.
        run(settings(xml, PRINCIPAL, keytab, kdc, "http://localhost:" + admin.getPort()), ServiceCreater.class);

        assertNotNull(admin.getService(name));
        // Compares as ordered lists, so posting a type's policies in another order also fails.
        assertEquals(expected, describePolicies(admin, name));
    }
}
