package com.garravan.irt.devops.pitocpimigration.model.edge;

import com.garravan.irt.devops.pitocpimigration.conversion.handler.dto.ExternalCallType;

@lombok.EqualsAndHashCode(callSuper = true)
public class MessageFlowEdge extends CPIIFlowEdge {

  private String componentType;
  private ExternalCallType externalCallType;
  private boolean xsltFound = true;

  public MessageFlowEdge() {
    super("");
  }

  public MessageFlowEdge(String name) {
    super(name);
  }

  @Override
  public CPIIFlowEdge copy() {
    MessageFlowEdge messageFlowEdge = new MessageFlowEdge();
    messageFlowEdge.setName(getName());
    messageFlowEdge.getParameters().putAll(getParameters());
    messageFlowEdge.componentType = componentType;
    messageFlowEdge.externalCallType = externalCallType;
    messageFlowEdge.xsltFound = xsltFound;
    return messageFlowEdge;
  }

  @lombok.Generated
  public String getComponentType() {
    return this.componentType;
  }

  @lombok.Generated
  public void setComponentType(final String componentType) {
    this.componentType = componentType;
  }

  @lombok.Generated
  public ExternalCallType getExternalCallType() {
    return this.externalCallType;
  }

  @lombok.Generated
  public void setExternalCallType(final ExternalCallType externalCallType) {
    this.externalCallType = externalCallType;
  }

  @lombok.Generated
  public boolean isXsltFound() {
    return this.xsltFound;
  }

  @lombok.Generated
  public void setXsltFound(final boolean xsltFound) {
    this.xsltFound = xsltFound;
  }

}
