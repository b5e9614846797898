/*
 * Migration stages declared in order from INITIAL to FINISHED, so ordinal() and compareTo follow
 * that sequence.
 */
package com.garravan.irt.common.model.enumeration;

public enum MigrationStage {

    INITIAL(),
    PREPARING_REPOSITORY_OBJECTS_FOR_MIGRATION(),
    TRANSPORTING_REPOSITORY_OBJECTS(),
    CONFIGURING_CHANNELS(),
    TRANSPORTING_DIRECTORY_OBJECTS(),
    COPYING_TRANSPORT_CONFIGURATION_TO_TARGET_LANDSCAPE(),
    TESTING_MIGRATION(),
    FINISHED();

}
