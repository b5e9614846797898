/*
 * Builds an error message that checks, at run time, whether four external library jars are visible
 * to this class's loader, and lists each one as an HTML download link marked loaded or missing.
 * The constructor puts the caller's headline on the first line and the generated list after a
 * newline. Subclasses pass only the agent context URL and a headline.
 */
package com.garravan.irt.common.exception;

public class MissingDependenciesException extends ApplicationException {

    public MissingDependenciesException(String agentContextUrl, String headline) {
        // The headline comes first, then a newline, then the list, so a subclass needs to supply
        // only a one-line headline.
        super(String.format("%s\n%s", headline, addLinksToDownloadLibs(agentContextUrl)));
    }

    /**
     * Each jar is probed through one class it should contain, and the result is shown as
     * "(loaded)" or "(missing)" in that jar's link. agentContextUrl is placed directly before a
     * /dir/directory/<jar> path, so a value ending in a slash gives a doubled slash. The message
     * ends with the current loader.path system property, or with a note that the property is
     * unset.
     */
    private static String addLinksToDownloadLibs(String agentContextUrl) {
        return "The following libraries must be added to the external libraries folder which is defined by '-Dloader.path=<path to libs folder>' VM parameter: " +
            String.format(
                "\t<a target=\"_blank\" href=\"%s/dir/directory/com.sap.aii.utilxi.core.jar\">com.sap.aii.utilxi.core.jar (%s)</a>, ",
                agentContextUrl,
                checkIfClassInClassLoader("com.sap.aii.utilxi.misc.api.ResourceException") ? "loaded" : "missing"
            ) +
            String.format(
                "\t<a target=\"_blank\" href=\"%s/dir/directory/com.sap.xpi.ib.core.jar\">com.sap.xpi.ib.core.jar (%s)</a>, ",
                agentContextUrl,
                checkIfClassInClassLoader("com.sap.aii.ib.sbeans.transport.TransportServiceHome") ? "loaded" : "missing"
            ) +
            String.format(
                "\t<a target=\"_blank\" href=\"%s/dir/directory/com.sap.xpi.ibdir.core.jar\">com.sap.xpi.ibdir.core.jar (%s)</a>, ",
                agentContextUrl,
                checkIfClassInClassLoader("com.sap.aii.ibdir.bom.aio.AllInOne") ? "loaded" : "missing"
            ) +
            String.format(
                "\t<a target=\"_blank\" href=\"%s/dir/directory/sap.com~tc~bl~guidgenerator~impl.jar\">sap.com~tc~bl~guidgenerator~impl.jar (%s)</a>. ",
                agentContextUrl,
                checkIfClassInClassLoader("com.sap.guid.GUID") ? "loaded" : "missing"
            ) +
            (
                System.getProperty("loader.path") != null
                ? String.format("The current value of 'loader.path' property is '%s'", System.getProperty("loader.path"))
                : "'loader.path' property is not defined."
            );
    }

    /**
     * The one-argument Class.forName resolves through the class loader of this class and
     * initializes the class it finds. Only ClassNotFoundException maps to false, so linkage or
     * initializer errors propagate out of message building.
     */
    private static boolean checkIfClassInClassLoader(String classFullName) {
        try {
            Class.forName(classFullName);
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }
}
