/*
 * Runs the main method of each policy refresher against an in-memory Ranger admin server that is
 * started once for the whole class. Each test first posts a service and then runs the refresher
 * with four arguments. It then checks for exit status 0 and for the policies stored under that
 * service. Last, a call with the wrong number of arguments must end with status 1.
 */
package com.huawei.ranger.install.policy.refresher;

import static com.huawei.ranger.install.ProgramRunner.describePolicies;
import static com.huawei.ranger.install.ProgramRunner.run;
import static org.junit.Assert.assertEquals;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;

import java.util.Arrays;
import java.util.Collections;

import javax.ws.rs.core.MediaType;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.RangerAdminStandIn;

/**
 * Each refresher's own main, unauthenticated, against a service created at the stand-in first.
 */
public class PolicyRefresherMainsTest {
    /**
     * This server is shared by all the tests, so each test uses its own service name; a repeated
     * name would get 400 and fail createService.
     */
    private static RangerAdminStandIn admin;

    private static String url;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the server pick a free port. A null user and password mean no Authorization
        // header is checked, and false means plain HTTP.
        admin = new RangerAdminStandIn(0, null, null, false);
        // The URL is built from the port actually bound, not from the 0 asked for.
        url = "http://localhost:" + admin.getPort();
    }

    @AfterClass
    public static void stop() {
        admin.stop();
    }

    private static int refresh(Class<?> refresher, String... args) throws Exception {
        // Gives the exit status that run reports for the refresher's main with these arguments.
        return run(Collections.<String>emptyList(), refresher, args);
    }

    private static void createService(String name, String type) {
        ClientResponse response = Client.create().resource(url + "/service/public/v2/api/service")
                .type(MediaType.APPLICATION_JSON)
                .post(ClientResponse.class, new JSONObject().put("name", name).put("type", type).toString());
        // The server answers 200 and echoes the body; a name already taken gives 400.
        assertEquals(200, response.getStatus());
    }

    @Test
    public void yarnPostsAllQueueAndExitsOneOnAWrongArgumentCount() throws Exception {
        createService("yarn-1", "yarn");
        // Four arguments with two empty strings in the middle are enough here, because the server
        // asks for no credentials.
        assertEquals(0, refresh(YarnPolicyRefresher.class, "yarn-1", "", "", url));
        assertEquals(Arrays.asList("all - queue|queue=*|supergroup,hadoop"), describePolicies(admin, "yarn-1"));
        // Three arguments instead of four give exit status 1.
        assertEquals(1, refresh(YarnPolicyRefresher.class, "yarn-1", "", url));
    }

    @Test
    public void cdlPostsItsFourPoliciesForTheServiceIdGroupsAndExitsOneOnAWrongArgumentCount() throws Exception {
        createService("cdl-2", "cdl");
        assertEquals(0, refresh(CDLPolicyRefresher.class, "cdl-2", "", "", url));
        // The groups end with the service name, and the admin group takes its numeric suffix:
        // cdl-2 gives cdladmin-2.
        assertEquals(Arrays.asList("all - job|job=*|cdladmin-2,cdl-2", "all - link|link=*|cdladmin-2,cdl-2",
                "all - driver|driver=*|cdladmin-2,cdl-2", "all - env|env=*|cdladmin-2,cdl-2"),
                describePolicies(admin, "cdl-2"));
        // No arguments at all also give status 1.
        assertEquals(1, refresh(CDLPolicyRefresher.class));
    }

    @Test
    public void elasticsearchGrantsTheServicesOwnGroupAndExitsOneOnAWrongArgumentCount() throws Exception {
        createService("Elasticsearch-3", "elasticsearch");
        assertEquals(0, refresh(ElasticsearchPolicyRefresher.class, "Elasticsearch-3", "", "", url));
        // The group granted is the service name in lower case: Elasticsearch-3 gives
        // elasticsearch-3.
        assertEquals(Arrays.asList("all - index|index=*|supergroup,elasticsearch-3",
                "task - index|index=.*|elasticsearch-3"), describePolicies(admin, "Elasticsearch-3"));
        // Five arguments, one too many, give status 1 as well.
        assertEquals(1, refresh(ElasticsearchPolicyRefresher.class, "Elasticsearch-3", "", "", url, "extra"));
    }
}
