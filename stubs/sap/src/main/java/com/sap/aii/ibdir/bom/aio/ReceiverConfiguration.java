// Stand-in for a class of SAP's PI/PO client jars (com.sap.aii.*), which can't be had here:
// only the members that the irt code calls, written from those calls. No SAP system is reached.
package com.sap.aii.ibdir.bom.aio;

import com.sap.aii.ibdir.bom.mapping.MappingRelationItem;

import java.util.List;

/** One receiver of an integrated configuration and its interface entries. */
public class ReceiverConfiguration {

    private final String receiverParty;
    private final String receiverService;
    private final List<MappingRelationItem> mappingRelationItems;

    public ReceiverConfiguration(String receiverParty, String receiverService,
                                 List<MappingRelationItem> mappingRelationItems) {
        this.receiverParty = receiverParty;
        this.receiverService = receiverService;
        this.mappingRelationItems = mappingRelationItems == null ? List.of() : List.copyOf(mappingRelationItems);
    }

    public String getReceiverParty() {
        return receiverParty;
    }

    public String getReceiverService() {
        return receiverService;
    }

    public List<MappingRelationItem> getMappingRelationItems() {
        return mappingRelationItems;
    }
}
