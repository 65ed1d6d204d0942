/*
 * Pushes the four default "cdl" policies, for job, link, driver and env, each covering every
 * resource of its kind with "*". Each policy gets two allow items: the admin group with delegated
 * admin and per-policy rights, and the plain group mostly with get. init can add a suffix from the
 * service name to both group names, so one deployment's groups differ from another's. Either
 * startRefreshPolicy or main builds a fresh instance, runs init, then posts each policy in turn
 * through the base class.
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
 * cdl policy refresher.
 *
 */
public class CDLPolicyRefresher extends BasePolicyRefesher {

    private static final Logger LOG = LoggerFactory.getLogger(CDLPolicyRefresher.class);

    private static final String SERVICE_TYPE = "cdl";
    private static final String DEFAULT_POLICY_NAME_FOR_JOB = "all - job";
    private static final String DEFAULT_POLICY_NAME_FOR_LINK = "all - link";
    private static final String DEFAULT_POLICY_NAME_FOR_DRIVER = "all - driver";
    private static final String DEFAULT_POLICY_NAME_FOR_ENV = "all - env";
    /**
     * The policies are posted in this order, one request each.
     */
    private static final String[] POLICIES = {
        DEFAULT_POLICY_NAME_FOR_JOB,
        DEFAULT_POLICY_NAME_FOR_LINK,
        DEFAULT_POLICY_NAME_FOR_DRIVER,
        DEFAULT_POLICY_NAME_FOR_ENV
    };

    /**
     * Filled by init only when the short service name has exactly two dash-separated parts.
     */
    private String serviceID = null;
    /**
     * Group granted the non-admin item; init may append "-" and the service id.
     */
    private String getGroup = "cdl";
    private String adminGroup = "cdladmin";

    /**
     * Always returns two items, the admin group's first and the plain group's second.
     */
    @Override
    protected List<RangerPolicyItem> getPolicyItems(String policyName) {
        List<RangerPolicyItem> policyItems = new ArrayList<RangerPolicyItem>();
        List<String> adminGroups = new ArrayList<String>();
        adminGroups.add(adminGroup);
        RangerPolicyItem policyItemForAdmin = getSinglePolicyItem(policyName, adminGroups,true, true);
        List<String> getGroups = new ArrayList<String>();
        getGroups.add(getGroup);
        RangerPolicyItem policyItemForGet = getSinglePolicyItem(policyName, getGroups, false, false);
        policyItems.add(policyItemForAdmin);
        policyItems.add(policyItemForGet);
        return policyItems;
    }

    /**
     * Access sets, traced: admin on "all - job" gets execute, create, delete, get; admin on link
     * or env gets create, update, delete, get; admin on driver or any other name gets upload,
     * delete. Non-admin gets only get, except on driver, where its access list stays empty. Names
     * match here without regard to case, unlike the switch in getResources.
     */
    private RangerPolicyItem getSinglePolicyItem(String policyName, List<String> groups, boolean isAdmin,
                                                 boolean isDelegateAdmin) {
        List<RangerPolicyItemAccess> policyItemsAccessList = new ArrayList<RangerPolicyItemAccess>();
        if (isAdmin) {
            if (policyName.equalsIgnoreCase(DEFAULT_POLICY_NAME_FOR_JOB)) {
                RangerPolicyItemAccess policyItemAccessForCreate = new RangerPolicyItemAccess("create", true);
                RangerPolicyItemAccess policyItemAccessForExecute = new RangerPolicyItemAccess("execute", true);
                policyItemsAccessList.add(policyItemAccessForExecute);
                policyItemsAccessList.add(policyItemAccessForCreate);
            } else if (policyName.equalsIgnoreCase(DEFAULT_POLICY_NAME_FOR_LINK)) {
                RangerPolicyItemAccess policyItemAccessForCreate = new RangerPolicyItemAccess("create", true);
                RangerPolicyItemAccess policyItemAccessForAlter = new RangerPolicyItemAccess("update", true);
                policyItemsAccessList.add(policyItemAccessForCreate);
                policyItemsAccessList.add(policyItemAccessForAlter);
            } else if (policyName.equalsIgnoreCase(DEFAULT_POLICY_NAME_FOR_ENV)) {
                RangerPolicyItemAccess policyItemAccessForCreate = new RangerPolicyItemAccess("create", true);
                RangerPolicyItemAccess policyItemAccessForAlter = new RangerPolicyItemAccess("update", true);
                policyItemsAccessList.add(policyItemAccessForCreate);
                policyItemsAccessList.add(policyItemAccessForAlter);
            } else {
                RangerPolicyItemAccess policyItemAccessForUpload = new RangerPolicyItemAccess("upload", true);
                policyItemsAccessList.add(policyItemAccessForUpload);
            }
            RangerPolicyItemAccess policyItemAccessForDelete = new RangerPolicyItemAccess("delete", true);
            policyItemsAccessList.add(policyItemAccessForDelete);
        }
        // Driver is excluded from get for both groups, so its admin item ends with upload and
        // delete only.
        if (!policyName.equalsIgnoreCase(DEFAULT_POLICY_NAME_FOR_DRIVER)) {
            RangerPolicyItemAccess policyItemAccessForGet = new RangerPolicyItemAccess("get", true);
            policyItemsAccessList.add(policyItemAccessForGet);
        }
        // No users are named; access goes to the given groups, and the last flag grants delegated
        // admin.
        return new RangerPolicyItem(policyItemsAccessList, null, groups, null, null, isDelegateAdmin);
    }

    @Override
    protected Map<String, RangerPolicyResource> getResources(String policy) {
        Map<String, RangerPolicyResource> resourceMap = new HashMap<String, RangerPolicyResource>();
        // One "*" value, neither excluded nor recursive, so each policy covers all resources of
        // its kind.
        RangerPolicyResource singleEntry = new RangerPolicyResource("*", false, false);
        // The switch is case-sensitive and throws on null; any name not listed, "all - job"
        // included, maps to the "job" resource.
        switch (policy) {
            case DEFAULT_POLICY_NAME_FOR_LINK:
                resourceMap.put("link", singleEntry);
                break;
            case DEFAULT_POLICY_NAME_FOR_DRIVER:
                resourceMap.put("driver", singleEntry);
                break;
            case DEFAULT_POLICY_NAME_FOR_ENV:
                resourceMap.put("env", singleEntry);
                break;
            default:
                resourceMap.put("job", singleEntry);
                break;
        }
        return resourceMap;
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
     * Works on a new instance, so the groups, client and login identity of the receiving object
     * are not used.
     */
    @Override
    public void startRefreshPolicy(String service, String username, String keytab, String hostnameAndPort) {
        CDLPolicyRefresher refresher = new CDLPolicyRefresher();
        refresher.init(service);
        refreshPolicies(refresher, service, username, keytab, hostnameAndPort);
    }

    /**
     * Trace: "cdl-2/host@REALM" gives short name "cdl-2", split into "cdl" and "2", so the groups
     * become "cdladmin-2" and "cdl-2". "cdl" or "a-b-c" leave both groups unchanged. A null name
     * throws on split, and calling init twice appends the suffix twice.
     */
    private void init(String serviceName) {
        String shortName = getShortName(serviceName);
        String[] splitNames = shortName.split("-");
        if (splitNames.length == 2) {
            serviceID = splitNames[1];
        }
        if (serviceID != null) {
            adminGroup += "-" + serviceID;
            getGroup += "-" + serviceID;
        }
    }

    /**
     * Refresh all policies.
     */
    public static void refreshPolicies(BasePolicyRefesher policyRefresher, String service, String username,
                                       String keytab, String hostnameAndPort) {
        // Each policy goes through its own request, and doConnect logs checked failures, so one
        // failed policy does not stop the rest; the same refresher, and so one client and one
        // login, serves all of them.
        for (String policyName : POLICIES) {
            createConnect(policyRefresher, service, policyName, username, keytab, hostnameAndPort);
        }
    }

    /**
     * Arguments are service, username, keytab path and host with port; empty username or keytab
     * strings select the no-login path.
     */
    public static void main(String[] args) {
        if (args.length != 4) {
            LOG.error("Do policy refresh failed, count of args is not 4");
            System.exit(1);
        }
        CDLPolicyRefresher refresher = new CDLPolicyRefresher();
        refresher.init(args[0]);
        refreshPolicies(refresher, args[0], args[1], args[2], args[3]);
    }
}
