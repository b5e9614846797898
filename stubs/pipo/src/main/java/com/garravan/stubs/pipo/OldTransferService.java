// Stand-in for a SAP PI/PO system (not the real server): the transfer web service of an old irt
// installation on the PI host (/IrtOldTransferringService/IrtOldTransferringServiceBean).
package com.garravan.stubs.pipo;

import com.garravan.stubs.pipo.PiPoStandIn.Reply;
import com.garravan.stubs.pipo.PiPoStandIn.Request;

import org.w3c.dom.Element;

/**
 * The old installation's test cases and testing templates. This stand-in holds none (nothing the
 * code sends creates them), so the lists are empty and a lookup by id answers that the id is
 * unknown.
 */
final class OldTransferService {

    private static final String NAMESPACE = "http://garravan.com/irt/prod/ws/";

    Reply soap(Request request) {
        Element payload = Xml.soapPayload(Xml.parse(request.body()));
        return switch (payload.getLocalName()) {
            case "GetTestCasesRequest" -> answer("TestCasesDataResponse", "<TestCaseDataList/>", "SUCCESS", "0 test cases");
            case "GetTestingTemplatesRequest" -> answer("TestingTemplatesDataResponse", "<TestingTemplateDataList/>", "SUCCESS",
                "0 testing templates");
            case "GetTestCaseWithMessagesRequest" -> answer("TestCaseWithMessagesResponse", "", "NOT_FOUND",
                "Test case " + Xml.text(payload, "TestCaseId") + " wasn't found");
            case "GetTestingTemplateWithTestCasesRequest" -> answer("TestingTemplateWithTestCasesResponse", "", "NOT_FOUND",
                "Testing template " + Xml.text(payload, "TestingTemplateId") + " wasn't found");
            default -> Reply.fault("No operation found: " + payload.getLocalName());
        };
    }

    private static Reply answer(String root, String content, String code, String message) {
        return Reply.soap("<ns:" + root + " xmlns:ns=\"" + NAMESPACE + "\">" + content + "<ResponseMessage>" + Xml.escape(message)
            + "</ResponseMessage><ResponseCode>" + code + "</ResponseCode></ns:" + root + ">");
    }
}
