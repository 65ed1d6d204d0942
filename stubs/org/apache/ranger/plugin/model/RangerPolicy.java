/*
 * Stand-in for the RangerPolicy model class of ranger-plugins-common: no served version has
 * setIsDefaultPolicy. It holds only what this project calls. Compiled ahead of the Ranger jar, so
 * it wins over the jar's class; Gson writes its fields as the body of the policy REST call, so
 * they carry the names of Ranger's REST API.
 */
package org.apache.ranger.plugin.model;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class RangerPolicy {
    private String service;
    private String name;
    private Integer policyType;
    private Integer policyPriority;
    private String description;
    private Map<String, RangerPolicyResource> resources;
    private List<RangerPolicyItem> policyItems;
    private Map<String, Object> options;
    private String zoneName;
    private Boolean isDenyAllElse;
    private Boolean isDefaultPolicy;

    /**
     * The four parts this project always passes as null are taken and not kept.
     */
    public RangerPolicy(String service, String name, Integer policyType, Integer policyPriority,
            String description, Map<String, RangerPolicyResource> resources, List<RangerPolicyItem> policyItems,
            String resourceSignature, Map<String, Object> options, List<?> validitySchedules,
            List<String> policyLabels, String zoneName, List<?> conditions, Boolean isDenyAllElse) {
        this.service = service;
        this.name = name;
        this.policyType = policyType;
        this.policyPriority = policyPriority;
        this.description = description;
        this.resources = resources;
        this.policyItems = policyItems;
        this.options = options;
        this.zoneName = zoneName;
        this.isDenyAllElse = isDenyAllElse;
    }

    public String getService() {
        return service;
    }

    public String getName() {
        return name;
    }

    public void setIsDefaultPolicy(Boolean isDefaultPolicy) {
        this.isDefaultPolicy = isDefaultPolicy;
    }

    public static class RangerPolicyResource {
        private List<String> values;
        private Boolean isExcludes;
        private Boolean isRecursive;

        public RangerPolicyResource(String value, Boolean isExcludes, Boolean isRecursive) {
            this.values = Collections.singletonList(value);
            this.isExcludes = isExcludes;
            this.isRecursive = isRecursive;
        }
    }

    public static class RangerPolicyItem {
        private List<RangerPolicyItemAccess> accesses;
        private List<String> users;
        private List<String> groups;
        private Boolean delegateAdmin;

        /**
         * The roles and conditions, always null in this project, are taken and not kept.
         */
        public RangerPolicyItem(List<RangerPolicyItemAccess> accesses, List<String> users, List<String> groups,
                List<String> roles, List<?> conditions, Boolean delegateAdmin) {
            this.accesses = accesses;
            this.users = users;
            this.groups = groups;
            this.delegateAdmin = delegateAdmin;
        }
    }

    public static class RangerPolicyItemAccess {
        private String type;
        private Boolean isAllowed;

        public RangerPolicyItemAccess(String type, Boolean isAllowed) {
            this.type = type;
            this.isAllowed = isAllowed;
        }
    }

    public static class RangerDataMaskPolicyItem {
    }

    public static class RangerRowFilterPolicyItem {
    }
}
