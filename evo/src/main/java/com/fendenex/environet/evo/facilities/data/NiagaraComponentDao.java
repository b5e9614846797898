/*
 * Talks to the Niagara component REST endpoints through the shared NiagaraClient, one request per
 * call. Each method builds a NiagaraRequestDto with NiagaraRequestBuilder for a path under
 * /components, optionally attaching a DTO body or query parameters, and hands it to sendRequest.
 * Methods that send a body catch the JAXBException from building and rethrow it as
 * DataSourceException, so callers only deal with the unchecked data-source error. Only
 * testComponentFormula and optimizePolling return the decoded response.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.jaxrs.dto.FormulaTestResultDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDtos;
import com.fendenex.environet.evo.jaxrs.DataSourceException;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;

import java.util.HashMap;

import javax.xml.bind.JAXBException;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class NiagaraComponentDao {
    /**
     * The only state, injected through the Lombok-generated constructor and shared by all calls.
     */
    private final NiagaraClient niagaraClient;

    public void createComponent(final NiagaraComponentDto niagaraComponentDto)  {
        NiagaraRequestDto niagaraRequestDto;
        try {
            niagaraRequestDto = NiagaraRequestBuilder.post("/components").entity(niagaraComponentDto).build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling component", e);
        }
        // The response is decoded as NiagaraComponentDto but not returned to the caller.
        niagaraClient.sendRequest(niagaraRequestDto, NiagaraComponentDto.class);
    }

    public void updateComponent(final NiagaraComponentDto niagaraComponentDto) {
        NiagaraRequestDto niagaraRequestDto;
        try {
            // The id from the DTO forms the path, so it must be set before calling; a null id
            // yields "/components/null".
            niagaraRequestDto = NiagaraRequestBuilder.put("/components/" + niagaraComponentDto.getId())
                    .entity(niagaraComponentDto)
                    .build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling component", e);
        }
        // A null response type is passed, so no response body is decoded.
        niagaraClient.sendRequest(niagaraRequestDto, null);
    }

    public void patchComponents(NiagaraComponentDtos niagaraComponentDtos) {
        NiagaraRequestDto niagaraRequestDto;
        try {
            // The whole NiagaraComponentDtos wrapper is sent as one PATCH body, so all components
            // go in a single request.
            niagaraRequestDto = NiagaraRequestBuilder.patch("/components").entity(niagaraComponentDtos).build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling components", e);
        }
        niagaraClient.sendRequest(niagaraRequestDto, null);
    }

    public void deleteComponent(String id) {
        // DELETE, ping and force-poll requests carry no body, so building them has no marshaling
        // step to catch.
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.delete("/components/" + id).build();
        niagaraClient.sendRequest(niagaraRequestDto, null);
    }

    public void pingNetworkedComponent(String id) {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/components/" + id + "/ping").build();
        niagaraClient.sendRequest(niagaraRequestDto, null);
    }

    public void forcePollNetworkedComponent(String id) {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/components/" + id + "/force-poll").build();
        niagaraClient.sendRequest(niagaraRequestDto, null);
    }

    public FormulaTestResultDto testComponentFormula(String id, String pointId, String testFormula, String formulaType, int precision) {
        // These become query parameters of the GET. Precision is sent as text, so 3 becomes "3".
        HashMap<String, String> params = new HashMap<>();
        params.put("pointId", pointId);
        params.put("testFormula", testFormula);
        params.put("formulaType", formulaType);
        params.put("precision", String.valueOf(precision));

        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/components/" + id + "/formula-test")
                .withParams(params)
                .build();

        return niagaraClient.sendRequest(niagaraRequestDto, FormulaTestResultDto.class);
    }

    public NiagaraComponentDto optimizePolling(String id, NiagaraComponentDto niagaraComponentDto) {
        NiagaraRequestDto niagaraRequestDto = null;
        try {
            // Unlike createComponent, the path carries an id given separately from the DTO body.
            niagaraRequestDto = NiagaraRequestBuilder.post("/components/" + id + "/optimize-polling").entity(niagaraComponentDto).build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling NiagaraComponent", e);
        }

        return niagaraClient.sendRequest(niagaraRequestDto, NiagaraComponentDto.class);
    }
}
