package com.calvodex.ads.fw.util;

/**
 * The same utilities under the name older callers import.
 */
public class CommonUtil extends com.calvodex.ads.fw.common.util.CommonUtil
{
}
