/*
 * Payload result that carries a ProTransport alongside the inherited payload bytes, size and
 * download time; the transport is given at construction and can be replaced through the setter.
 */
package com.garravan.irt.changetracking.synchronization.dto;

import com.garravan.irt.pro.ejbclient.dto.ProTransport;

public class LoadProFileOrCtsChildTransportPayloadResult extends LoadProObjectPayloadResult {

    private ProTransport proTransport;

    public LoadProFileOrCtsChildTransportPayloadResult(ProTransport proTransport) {
        this.proTransport = proTransport;
    }

    public ProTransport getProTransport() {
        return proTransport;
    }

    public void setProTransport(ProTransport proTransport) {
        this.proTransport = proTransport;
    }
}
