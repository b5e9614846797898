package com.garravan.irt.common.dto.ide;

/**
 * Where XSLT runs; requests default to GARRAVAN_TOOL.
 */
public enum XsltProcessingMode {
    GARRAVAN_TOOL, XSLT_EXECUTOR_IFLOW
}
