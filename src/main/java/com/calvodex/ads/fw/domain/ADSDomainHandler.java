package com.calvodex.ads.fw.domain;

/**
 * The same domain handler under the name older callers import.
 */
public class ADSDomainHandler extends com.calvodex.ads.fw.common.domain.ADSDomainHandler
{
}
