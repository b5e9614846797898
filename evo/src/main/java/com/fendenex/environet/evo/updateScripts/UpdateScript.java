package com.fendenex.environet.evo.updateScripts;

/**
 * A Java update step that runs once when the application is upgraded to its version.
 */
public interface UpdateScript {

    String getVersion();

    void runUpdate() throws Exception;
}
