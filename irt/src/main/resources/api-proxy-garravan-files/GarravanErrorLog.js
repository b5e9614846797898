// Garravan error log of an API proxy (added by IRT, ApiProxyGarravanPoliciesService): in the default
// fault rule it puts the failed call into the variable garravan.errorLog, as the JSON that the
// IRT alerts read back from the key value map garravanIrtErrorKVM (ApiManagementReceivedAlert.Value).
var receivedAt = context.getVariable("client.received.start.timestamp");
var errorLog = {
    messageId: context.getVariable("messageid"),
    currentSystemTime: new Date().toUTCString(),
    clientReceivedStartTime: receivedAt ? new Date(Number(receivedAt)).toUTCString() : null,
    timePassedAfterClientReceivedStartTime: receivedAt ? Date.now() - Number(receivedAt) : 0,
    messageQueryString: context.getVariable("request.querystring"),
    requestUri: context.getVariable("request.uri"),
    apiProxyName: context.getVariable("apiproxy.name"),
    apiProxyRevision: context.getVariable("apiproxy.revision"),
    faultName: context.getVariable("fault.name"),
    errorContent: context.getVariable("error.content"),
    errorMessage: context.getVariable("error.message"),
    errorStatusCode: Number(context.getVariable("error.status.code")) || 0
};
context.setVariable("garravan.errorLog", JSON.stringify(errorLog));
