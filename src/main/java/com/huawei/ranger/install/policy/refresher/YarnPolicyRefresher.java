/*
 * Defines the Yarn version of a Ranger policy refresh for the policy named "all - queue", which
 * covers every queue. The overridden getters supply the policy's parts to the base class: two
 * allow items for groups, a single recursive wildcard queue resource and the service type "yarn".
 * Every other part is null, and isDenyElse is false. Both startRefreshPolicy and main pass a new
 * instance, the fixed policy name and the connection arguments to the inherited createConnect.
 */
package com.huawei.ranger.install.policy.refresher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ranger.plugin.model.RangerPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 对Yarn服务刷新权限策略
 *
 */
public class YarnPolicyRefresher extends BasePolicyRefesher {
    private static final Logger LOG = LoggerFactory.getLogger(YarnPolicyRefresher.class);

    private static final String SERVICE_TYPE = "yarn";

    private static final String POLICY_NAME = "all - queue";

    /**
     * 获取权限策略项
     *
     * @param policyName 策略名称
     * @return 权限策略项
     */
    @Override
    protected List<RangerPolicy.RangerPolicyItem> getPolicyItems(String policyName) {
        List<RangerPolicy.RangerPolicyItem> policyItems = new ArrayList<RangerPolicy.RangerPolicyItem>();
        List<String> superGroups = new ArrayList<>();

        superGroups.add("supergroup");
        // The admin item gives the group supergroup both submit-app and admin-queue access, and
        // sets delegate admin to true.
        RangerPolicy.RangerPolicyItem policyItemForAdmin = getSinglePolicyItem(null, superGroups, true, true, true);
        List<String> submitGroups = new ArrayList<>();
        submitGroups.add("hadoop");
        // The submitter item passes canAdminQueue as false. Group hadoop therefore gets only the
        // submit-app access, with no admin-queue entry and no delegate admin.
        RangerPolicy.RangerPolicyItem policyItemForSubmitter = getSinglePolicyItem(null, submitGroups, true, false, false);
        policyItems.add(policyItemForAdmin);
        policyItems.add(policyItemForSubmitter);

        return policyItems;
    }

    /**
     * 组装权限策略项
     *
     * @param users 用户
     * @param groups 组
     * @param canSubmitApp 是否能提交应用
     * @param canAdminQueue 是否能管理队列
     * @param isDelegateAdmin 是否委派管理
     * @return 权限策略项
     */
    private RangerPolicy.RangerPolicyItem getSinglePolicyItem(List<String> users, List<String> groups,
            boolean canSubmitApp, boolean canAdminQueue, boolean isDelegateAdmin) {
        // Each item builds a new access list, so no item shares a list with another item.
        List<RangerPolicy.RangerPolicyItemAccess> policyItemAccessList =
                new ArrayList<RangerPolicy.RangerPolicyItemAccess>();

        RangerPolicy.RangerPolicyItemAccess policyItemAccessForSubmit =
                new RangerPolicy.RangerPolicyItemAccess("submit-app", canSubmitApp);

        // An admin-queue access is added only when the flag is true. A false flag leaves it out of
        // the list instead of adding it as not allowed.
        if (canAdminQueue) {
            RangerPolicy.RangerPolicyItemAccess policyItemAccessForAdminQueue =
                    new RangerPolicy.RangerPolicyItemAccess("admin-queue", canAdminQueue);
            policyItemAccessList.add(policyItemAccessForAdminQueue);
        }
        // submit-app is always added, and it comes after any admin-queue entry. When canSubmitApp
        // is false, it is added with its allowed flag set to false.
        policyItemAccessList.add(policyItemAccessForSubmit);
        return new RangerPolicy.RangerPolicyItem(policyItemAccessList, users, groups, null, null, isDelegateAdmin);
    }

    /**
     * 获取资源
     *
     * @param policyName 策略名称
     * @return 资源
     */
    @Override
    protected Map<String, RangerPolicy.RangerPolicyResource> getResources(String policyName) {
        Map<String, RangerPolicy.RangerPolicyResource> resources = new HashMap<String, RangerPolicy.RangerPolicyResource>();
        // The constructor arguments are the value "*", isExcludes false and isRecursive true.
        // Together they match every queue, including child queues.
        RangerPolicy.RangerPolicyResource singleEntry = new RangerPolicy.RangerPolicyResource("*", false, true);
        // "queue" is the resource name key under which the wildcard is put. It is the only entry
        // in the map.
        resources.put("queue", singleEntry);
        return resources;
    }

    /**
     * 获取deny策略项
     *
     * @return deny策略项
     */
    @Override
    protected List<RangerPolicy.RangerPolicyItem> getDenyPolicyItems() {
        // null means the policy supplies no deny items. The exception, data mask, row filter,
        // option and zone getters below do the same.
        return null;
    }

    /**
     * 获取allow异常项
     *
     * @return 允许异常项
     */
    @Override
    protected List<RangerPolicy.RangerPolicyItem> getAllowExceptions() {
        return null;
    }

    /**
     * 获取deny异常项
     *
     * @return deny异常
     */
    @Override
    protected List<RangerPolicy.RangerPolicyItem> getDenyExceptions() {
        return null;
    }

    /**
     * 获取数据脱敏策略项
     *
     * @return 数据脱敏
     */
    @Override
    protected List<RangerPolicy.RangerDataMaskPolicyItem> getDataMaskPolicyItems() {
        return null;
    }

    /**
     * 获取行过滤策略项
     *
     * @return 行过滤策略项
     */
    @Override
    protected List<RangerPolicy.RangerRowFilterPolicyItem> getRowFilterPolicyItems() {
        return null;
    }

    /**
     * 获取服务类型
     *
     * @return 服务类型
     */
    @Override
    protected String getServiceType() {
        return SERVICE_TYPE;
    }

    /**
     * 获取选项
     *
     * @return 选项
     */
    @Override
    protected Map<String, Object> getOptions() {
        return null;
    }

    /**
     * 获取区域名称
     *
     * @return 区域名称
     */
    @Override
    protected String getZoneName() {
        return null;
    }

    /**
     * 是否deny
     *
     * @return deny
     */
    @Override
    protected Boolean isDenyElse() {
        // false is returned, so no deny-all-else setting is applied to this policy.
        return false;
    }

    /**
     * 刷新shell启动方法
     *
     * @param service 服务名
     * @param username 用户名
     * @param keytab keytab
     * @param url url
     */
    @Override
    public void startRefreshPolicy(String service, String username, String keytab, String url) {
        // The caller's service name and credentials are passed through unchanged. The policy name
        // is always the fixed POLICY_NAME, whatever the caller wants.
        YarnPolicyRefresher refresher = new YarnPolicyRefresher();
        createConnect(refresher, service, POLICY_NAME, username, keytab, url);
    }

    /**
     * 刷新入口
     *
     * @param args 参数列表
     */
    public static void main(String[] args) {
        if (args.length != 4) {
            LOG.error("Do policy refresh failed, count of args is not 4");
            // Exits with status 1, so createConnect never runs with the wrong number of arguments.
            System.exit(1);
        }
        YarnPolicyRefresher refresher = new YarnPolicyRefresher();
        createConnect(refresher, args[0], POLICY_NAME, args[1], args[2], args[3]);
    }
}
