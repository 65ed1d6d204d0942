/*
 * Pushes two default Elasticsearch policies, "all - index" and "task - index", to Ranger through
 * the base class. For "all - index" it grants "supergroup" a broad access list with delegated
 * admin and the service's own group only cluster_monitor and asynchronous_search; for "task -
 * index" it grants that group index-level read and write rights with delegated admin. The service
 * group starts as "elasticsearch" and init replaces it with the lower-cased service name. Either
 * startRefreshPolicy or main builds a fresh instance, runs init, then posts both policies in
 * order.
 */
package com.huawei.ranger.install.policy.refresher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ranger.plugin.model.RangerPolicy.RangerDataMaskPolicyItem;
import org.apache.ranger.plugin.model.RangerPolicy.RangerPolicyItem;
import org.apache.ranger.plugin.model.RangerPolicy.RangerPolicyItemAccess;
import org.apache.ranger.plugin.model.RangerPolicy.RangerPolicyResource;
import org.apache.ranger.plugin.model.RangerPolicy.RangerRowFilterPolicyItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * elastic search policy refresher.
 *
 */
public class ElasticsearchPolicyRefresher extends BasePolicyRefesher {
    private static final Logger LOG = LoggerFactory.getLogger(ElasticsearchPolicyRefresher.class);
    private static final String SERVICE_TYPE = "elasticsearch";

    /*
     * policy: all - index
     */
    private static final String ALL_INDEX_POLICY_NAME = "all - index";

    /*
     * policy: task - index
     */
    private static final String TASK_INDEX_POLICY_NAME = "task - index";

    /**
     * The policies are posted in this order, one request each.
     */
    private static final String[] ALL_POLICIES = {ALL_INDEX_POLICY_NAME, TASK_INDEX_POLICY_NAME};

    /**
     * Used by both policies; stays "elasticsearch" only if init is never called.
     */
    private String defaultGroup = "elasticsearch";

    /**
     * Refresh all policies.
     */
    public static void refreshPolicies(BasePolicyRefesher policyRefresher,
                                       String service, String username, String keytab, String hostnameAndPort) {
        // Each policy is sent independently; a logged failure on the first does not stop the
        // second.
        for (String policyName : ALL_POLICIES) {
            createConnect(policyRefresher, service, policyName, username, keytab, hostnameAndPort);
        }
    }

    @Override
    protected List<RangerPolicyItem> getPolicyItems(String policyName) {
        List<RangerPolicyItem> policyItems = new ArrayList<>();
        List<String> realGroups;
        // Matching is exact and case-sensitive; an unknown name logs a warning and yields an empty
        // list, so the policy would be posted with no allow items.
        switch (policyName) {
            case ALL_INDEX_POLICY_NAME:
                // Fifteen access types, all allowed, including cluster-level and cross-cluster
                // rights.
                List<RangerPolicyItemAccess> superPolicyItemAccessList = new ArrayList<>();
                superPolicyItemAccessList.add(new RangerPolicyItemAccess("all", Boolean.TRUE));
                superPolicyItemAccessList.add(new RangerPolicyItemAccess("monitor", Boolean.TRUE));
                superPolicyItemAccessList.add(new RangerPolicyItemAccess("manage", Boolean.TRUE));
                superPolicyItemAccessList.add(new RangerPolicyItemAccess("view_index_metadata", Boolean.TRUE));
                superPolicyItemAccessList.add(new RangerPolicyItemAccess("read", Boolean.TRUE));
                superPolicyItemAccessList.add(new RangerPolicyItemAccess("read_cross_cluster", Boolean.TRUE));
                superPolicyItemAccessList.add(new RangerPolicyItemAccess("index", Boolean.TRUE));
                superPolicyItemAccessList.add(new RangerPolicyItemAccess("create", Boolean.TRUE));
                superPolicyItemAccessList.add(new RangerPolicyItemAccess("delete", Boolean.TRUE));
                superPolicyItemAccessList.add(new RangerPolicyItemAccess("write", Boolean.TRUE));
                superPolicyItemAccessList.add(new RangerPolicyItemAccess("delete_index", Boolean.TRUE));
                superPolicyItemAccessList.add(new RangerPolicyItemAccess("create_index", Boolean.TRUE));
                superPolicyItemAccessList.add(new RangerPolicyItemAccess("cluster_monitor", Boolean.TRUE));
                superPolicyItemAccessList.add(new RangerPolicyItemAccess("cluster_manage", Boolean.TRUE));
                superPolicyItemAccessList.add(new RangerPolicyItemAccess("asynchronous_search", Boolean.TRUE));

                // A new list for each item, so the two items never share one groups list.
                realGroups = new ArrayList<>();
                realGroups.add("supergroup");
                // Only "supergroup" gets delegated admin on this policy.
                RangerPolicyItem superPolicyItem = new RangerPolicyItem(superPolicyItemAccessList, null, realGroups,
                        null, null, true);
                policyItems.add(superPolicyItem);
                // The service group's item here grants only these two rights and no delegated
                // admin.
                List<RangerPolicyItemAccess> defaultPolicyItemAccessList = new ArrayList<>();
                defaultPolicyItemAccessList.add(new RangerPolicyItemAccess("cluster_monitor", Boolean.TRUE));
                defaultPolicyItemAccessList.add(new RangerPolicyItemAccess("asynchronous_search", Boolean.TRUE));

                realGroups = new ArrayList<>();
                realGroups.add(defaultGroup);
                RangerPolicyItem defaultPolicyItem = new RangerPolicyItem(defaultPolicyItemAccessList, null,
                        realGroups, null, null, false);
                policyItems.add(defaultPolicyItem);
                break;
            case TASK_INDEX_POLICY_NAME:
                // Nine index-level rights, allowed for the service group, with delegated admin.
                List<RangerPolicyItemAccess> taskPolicyItemAccessList = new ArrayList<>();
                taskPolicyItemAccessList.add(new RangerPolicyItemAccess("index", Boolean.TRUE));
                taskPolicyItemAccessList.add(new RangerPolicyItemAccess("read", Boolean.TRUE));
                taskPolicyItemAccessList.add(new RangerPolicyItemAccess("delete", Boolean.TRUE));
                taskPolicyItemAccessList.add(new RangerPolicyItemAccess("monitor", Boolean.TRUE));
                taskPolicyItemAccessList.add(new RangerPolicyItemAccess("manage", Boolean.TRUE));
                taskPolicyItemAccessList.add(new RangerPolicyItemAccess("view_index_metadata", Boolean.TRUE));
                taskPolicyItemAccessList.add(new RangerPolicyItemAccess("create", Boolean.TRUE));
                taskPolicyItemAccessList.add(new RangerPolicyItemAccess("create_index", Boolean.TRUE));
                taskPolicyItemAccessList.add(new RangerPolicyItemAccess("write", Boolean.TRUE));
                realGroups = new ArrayList<>();
                realGroups.add(defaultGroup);
                RangerPolicyItem taskPolicyItem = new RangerPolicyItem(taskPolicyItemAccessList, null, realGroups,
                        null, null, true);
                policyItems.add(taskPolicyItem);
                break;
            default:
                LOG.warn("unknown policy:{}", policyName);
        }
        return policyItems;
    }

    @Override
    protected Map<String, RangerPolicyResource> getResources(String policy) {
        Map<String, RangerPolicyResource> resources = new HashMap<>();
        RangerPolicyResource singleEntry = null;
        // Both known policies put their single value under the "index" key; only the value
        // differs, "*" versus ".*".
        switch (policy) {
            case ALL_INDEX_POLICY_NAME:
                singleEntry = new RangerPolicyResource("*", false, false);
                break;
            case TASK_INDEX_POLICY_NAME:
                singleEntry = new RangerPolicyResource(".*", false, false);
                break;
            default:
                LOG.warn("unknown policy:{}", policy);
                break;
        }
        // For an unknown name singleEntry is still null, so "index" is mapped to null after the
        // warning.
        resources.put("index", singleEntry);
        return resources;
    }

    @Override
    protected List<RangerPolicyItem> getDenyPolicyItems() {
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
        return false;
    }

    /**
     * Uses the whole service name, not its short form, e.g. "ES-Svc" becomes group "es-svc";
     * lower-casing follows the default locale, and a null name throws.
     */
    public void init(String serviceName) {
        defaultGroup = serviceName.toLowerCase();
    }

    @Override
    public void startRefreshPolicy(String service, String username, String keytab, String hostnameAndPort) {
        // Works on a new instance, so the receiving object's group, client and login are not used.
        ElasticsearchPolicyRefresher refresher = new ElasticsearchPolicyRefresher();
        refresher.init(service);
        refreshPolicies(refresher, service, username, keytab, hostnameAndPort);
    }

    /**
     * As in startRefreshPolicy, init gives the lower-cased service name as the group. A wrong
     * argument count exits with status 1.
     */
    public static void main(String[] args) {
        if (args.length != 4) {
            LOG.error("Do policy refresh failed, count of args is not 4");
            System.exit(1);
        }
        LOG.info("start connect");
        ElasticsearchPolicyRefresher refresher = new ElasticsearchPolicyRefresher();
        refresher.init(args[0]);
        refreshPolicies(refresher, args[0], args[1], args[2], args[3]);
    }
}
