package com.garravan.irt.common.facade;

/**
 * Takes two zip archives as raw bytes and returns the diff as a string.
 */
public interface DiffUtilsComparisonServiceFacade {

    String buildUnifiedDiffBetweenTwoZipArchives(byte[] file1BytesArray, byte[] file2BytesArray);
}
