/*
 * PRO messages are downloaded either through a web service or by scraping web pages.
 */
package com.garravan.irt.common.model.enumeration;

public enum ProMessagesDownloadingWay {
    WEB_SERVICE, WEB_PAGE_SCRAPING
}
