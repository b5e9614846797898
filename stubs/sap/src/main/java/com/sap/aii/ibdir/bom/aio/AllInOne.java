// Stand-in for a class of SAP's PI/PO client jars (com.sap.aii.*), which can't be had here:
// only the members that the irt code calls, written from those calls. No SAP system is reached.
package com.sap.aii.ibdir.bom.aio;

import com.sap.aii.ib.bom.cpa.generic.AttributeKey;
import com.sap.aii.ib.bom.gen.ILinkRole;
import com.sap.aii.ib.bom.gen.ObjectLink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An integrated configuration (ICO) as an editable object: wildcard-sender flag, generic
 * attributes, receivers, and links to other objects grouped by role name (e.g.
 * "receiverChannel", "senderOperation").
 */
public class AllInOne {

    private final boolean senderWildcard;
    private final Map<AttributeKey, String> attributes;
    private final List<ReceiverConfiguration> receiverConfigs;
    private final Map<String, List<ObjectLink>> linksByRole;

    public AllInOne(boolean senderWildcard, Map<AttributeKey, String> attributes,
                    List<ReceiverConfiguration> receiverConfigs, Map<String, List<ObjectLink>> linksByRole) {
        this.senderWildcard = senderWildcard;
        this.attributes = attributes == null ? new HashMap<>() : new HashMap<>(attributes);
        this.receiverConfigs = receiverConfigs == null ? new ArrayList<>() : new ArrayList<>(receiverConfigs);
        this.linksByRole = new LinkedHashMap<>();
        if (linksByRole != null) {
            linksByRole.forEach((role, links) -> this.linksByRole.put(role, List.copyOf(links)));
        }
    }

    public boolean hasSenderWildcard() {
        return senderWildcard;
    }

    /** The ICO's generic attributes; changes to the map change the ICO. */
    public Map<AttributeKey, String> getAttributes() {
        return attributes;
    }

    public List<ReceiverConfiguration> getReceiverConfigs() {
        return receiverConfigs;
    }

    /** One role per link held under the role name; none gives an empty array. */
    public ILinkRole[] getLinkRoles(String roleName) {
        List<ObjectLink> links = linksByRole.getOrDefault(roleName, List.of());
        ILinkRole[] roles = new ILinkRole[links.size()];
        for (int i = 0; i < roles.length; i++) {
            roles[i] = new LinkRole(roleName, i);
        }
        return roles;
    }

    /** The link behind a role from {@link #getLinkRoles(String)}. */
    public ObjectLink getObjectLink(ILinkRole role) {
        if (!(role instanceof LinkRole)) {
            throw new IllegalArgumentException("Not a link role of this object: " + role);
        }
        LinkRole linkRole = (LinkRole) role;
        List<ObjectLink> links = linksByRole.getOrDefault(linkRole.name, List.of());
        if (linkRole.index >= links.size()) {
            throw new IllegalArgumentException("No link for role " + linkRole);
        }
        return links.get(linkRole.index);
    }

    private static final class LinkRole implements ILinkRole {
        private final String name;
        private final int index;

        private LinkRole(String name, int index) {
            this.name = name;
            this.index = index;
        }

        @Override
        public String toString() {
            return name + "[" + index + "]";
        }
    }
}
