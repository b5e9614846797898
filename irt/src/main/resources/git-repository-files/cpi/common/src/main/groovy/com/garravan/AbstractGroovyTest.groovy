package com.garravan

import com.sap.gateway.ip.core.customdev.util.Message
import groovy.json.JsonSlurper

import static org.junit.jupiter.api.Assertions.assertEquals

/**
 * Base of the script tests that IRT generates (GroovyScriptsTest): a test data file holds a message
 * recorded before a script step ("input": body, headers, properties) and the one recorded after it
 * ("output"); the test runs the step's method of the script on the input and compares the result
 * with the output, leaving out the keys that the runtime sets by itself.
 */
abstract class AbstractGroovyTest {

    /** Header and property names left out of the comparison. */
    List<String> getIgnoredKeys() {
        return new ArrayList<>()
    }

    /** Prefixes of header and property names left out of the comparison. */
    List<String> getIgnoredKeysPrefixes() {
        return new ArrayList<>(['Camel', 'SAP_'])
    }

    void basicGroovyScriptTest(String groovyScriptPath, String testDataFile, String methodName,
                               List<String> ignoredKeysPrefixes, List<String> ignoredKeys) {
        Map testData = (Map) new JsonSlurper().parse(new File(testDataFile))
        Map input = (Map) testData.input ?: [:]
        Map expected = (Map) testData.output ?: [:]

        Message message = new Message()
        message.setBody(input.body)
        message.setHeaders((Map) input.headers ?: [:])
        message.setProperties((Map) input.properties ?: [:])
        Script script = new GroovyShell().parse(new File(groovyScriptPath))
        Object returned = script.invokeMethod(methodName, message)
        Message result = returned instanceof Message ? (Message) returned : message

        Closure<Map> kept = { Map values ->
            (values ?: [:]).findAll { key, value ->
                !ignoredKeys.contains(key) && !ignoredKeysPrefixes.any { String prefix -> key.toString().startsWith(prefix) }
            }.collectEntries { key, value -> [(key.toString()): value?.toString()] }
        }
        assertEquals(expected.body?.toString(), result.getBody(String), 'body')
        assertEquals(kept((Map) expected.headers), kept(result.getHeaders()), 'headers')
        assertEquals(kept((Map) expected.properties), kept(result.getProperties()), 'properties')
    }
}
