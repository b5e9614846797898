/*
 * Forwards Niagara component operations to NiagaraComponentDao without adding logic of its own:
 * create, update, delete, batch patch, ping, force poll, formula test and polling optimisation. It
 * holds no state besides the DAO, which it receives through the Lombok-generated constructor.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.facilities.data.NiagaraComponentDao;
import com.fendenex.environet.evo.facilities.jaxrs.dto.FormulaTestResultDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDtos;

import java.util.List;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class NiagaraComponentService {

    private final NiagaraComponentDao niagaraComponentDao;

    public void createNiagaraComponent(NiagaraComponentDto niagaraComponentDto) {
        niagaraComponentDao.createComponent(niagaraComponentDto);
    }

    public void updateNiagaraComponent(NiagaraComponentDto niagaraComponentDto) {
        niagaraComponentDao.updateComponent(niagaraComponentDto);
    }

    public void patchNiagaraComponents(List<NiagaraComponentDto> niagaraComponentDtos) {
        // Wraps the list in a NiagaraComponentDtos so the DAO receives one batch object instead of
        // the raw list.
        niagaraComponentDao.patchComponents(new NiagaraComponentDtos(niagaraComponentDtos));
    }

    public void deleteNiagaraComponent(String id){
        niagaraComponentDao.deleteComponent(id);
    }

    /**
     * This method and the next two are package-private, so only classes in this package can ping,
     * force poll or test formulas through this service.
     */
    void pingNetworkedComponent(String id) {
        niagaraComponentDao.pingNetworkedComponent(id);
    }

    void forcePollNetworkedComponent(String id) {
        niagaraComponentDao.forcePollNetworkedComponent(id);
    }

    FormulaTestResultDto testComponentFormula(String id, String pointId, String testFormula, String formulaType, int precision) {
        return niagaraComponentDao.testComponentFormula(id, pointId, testFormula, formulaType, precision);
    }

    public NiagaraComponentDto optimizePolling(String id, NiagaraComponentDto niagaraComponentDto) {
        return niagaraComponentDao.optimizePolling(id, niagaraComponentDto);
    }
}
