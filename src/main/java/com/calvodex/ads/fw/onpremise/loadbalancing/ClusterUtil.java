package com.calvodex.ads.fw.onpremise.loadbalancing;

import com.calvodex.ads.fw.common.util.ObjectFactory;

public class ClusterUtil
{
	/** This node's name in ADSClusterNodes, the service property cluster.node_name. */
	public static String getCurrNodeName()
	{
		return ObjectFactory.getServiceProperty("cluster.node_name", "node1");
	}
}
