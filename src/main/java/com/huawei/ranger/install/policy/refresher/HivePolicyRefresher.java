/*
 * Builds the default hive policy "all - database, table, column". It has one allow item granting
 * the group supergroup the ten accesses in ACCESS_TYPES, with delegate admin, over "*" on
 * database, table and column. The other hooks return null or false, so deny items, exceptions,
 * masks, row filters, options and zone are all absent. startRefreshPolicy gives this instance, the
 * service name, the policy name and the login to the inherited createConnect.
 */
package com.huawei.ranger.install.policy.refresher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ranger.plugin.model.RangerPolicy.RangerDataMaskPolicyItem;
import org.apache.ranger.plugin.model.RangerPolicy.RangerPolicyItem;
import org.apache.ranger.plugin.model.RangerPolicy.RangerPolicyItemAccess;
import org.apache.ranger.plugin.model.RangerPolicy.RangerPolicyResource;
import org.apache.ranger.plugin.model.RangerPolicy.RangerRowFilterPolicyItem;

/**
 * hive policy refresher.
 *
 */
public class HivePolicyRefresher extends BasePolicyRefesher {
    /**
     * Returned unchanged by getServiceType.
     */
    private static final String SERVICE_TYPE = "hive";

    /*
     * policy: all - database, table, column
     */
    private static final String POLICY_NAME = "all - database, table, column";

    /**
     * Every access type of the service, all granted to the supergroup.
     */
    private static final String[] ACCESS_TYPES = {"select", "update", "create", "drop", "alter", "index",
        "lock", "all", "read", "write"};

    /**
     * The supergroup gets every access with delegate admin.
     */
    @Override
    protected List<RangerPolicyItem> getPolicyItems(String policyName) {
        // Adds one allowed access for each of the ten types, in array order, so "all" is granted
        // next to the single types rather than replacing them.
        List<RangerPolicyItemAccess> policyItemAccessList = new ArrayList<>();
        for (String accessType : ACCESS_TYPES) {
            policyItemAccessList.add(new RangerPolicyItemAccess(accessType, Boolean.TRUE));
        }
        List<RangerPolicyItem> policyItems = new ArrayList<>();
        // Users and the two lists after groups are null, leaving supergroup as the only principal.
        // The final argument turns on delegate admin.
        policyItems.add(new RangerPolicyItem(policyItemAccessList, null, Collections.singletonList("supergroup"),
                null, null, true));
        return policyItems;
    }

    @Override
    protected Map<String, RangerPolicyResource> getResources(String policyName) {
        Map<String, RangerPolicyResource> resources = new HashMap<>();
        // All three resources are "*", neither excluded nor recursive. With HashMap order lost,
        // the test output sorts them as column, database, table.
        resources.put("database", new RangerPolicyResource("*", false, false));
        resources.put("table", new RangerPolicyResource("*", false, false));
        resources.put("column", new RangerPolicyResource("*", false, false));
        return resources;
    }

    @Override
    protected List<RangerPolicyItem> getDenyPolicyItems() {
        // Returns null instead of an empty list, as do the hooks down to getZoneName.
        return null;
    }

    @Override
    protected List<RangerPolicyItem> getAllowExceptions() {
        return null;
    }

    @Override
    protected List<RangerPolicyItem> getDenyExceptions() {
        return null;
    }

    @Override
    protected List<RangerDataMaskPolicyItem> getDataMaskPolicyItems() {
        return null;
    }

    @Override
    protected List<RangerRowFilterPolicyItem> getRowFilterPolicyItems() {
        return null;
    }

    @Override
    protected String getServiceType() {
        return SERVICE_TYPE;
    }

    @Override
    protected Map<String, Object> getOptions() {
        return null;
    }

    @Override
    protected String getZoneName() {
        return null;
    }

    @Override
    protected Boolean isDenyElse() {
        // Autoboxed to Boolean.FALSE, so this hook never returns null.
        return false;
    }

    /**
     * Posts the policy through this instance, so a client and login handed in are used.
     */
    @Override
    public void startRefreshPolicy(String service, String username, String keytab, String hostnameAndPort) {
        // Every hive service gets a policy of the same name, since POLICY_NAME does not depend on
        // service.
        createConnect(this, service, POLICY_NAME, username, keytab, hostnameAndPort);
    }
}
