package com.calvodex.ads.fw.server;

import com.adventnet.persistence.Persistence;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.filter.ADSFilter;
import com.calvodex.ads.fw.onpremise.logging.DefaultAccessLogForwarder;
import com.calvodex.ads.fw.onpremise.logging.DefaultServerOutForwarder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;

/**
 * Starts the server: server.home (default the working directory) holds conf/ and what the server
 * writes; the product's data files are loaded, then conf/local-data.json if there is one (the
 * exports' index image is put in place when missing), and
 * embedded Tomcat serves on 127.0.0.1 at the service property server.port: the API under /api/*,
 * the web pages of server.home/webapps, every request (and the forward of a routed one) through
 * ADSFilter. The access log (under server.home/logs) and the server's own log are forwarded to
 * the log forwarders.
 */
public class ADSServer
{
	private static final Logger LOGGER = Logger.getLogger(ADSServer.class.getName());
	static final String[] DATA_FILES = {"data/product.json", "data/adsync.json", "data/compliance.json"};

	public static void main(String[] args) throws Exception
	{
		start().getServer().await();
	}

	public static Tomcat start() throws Exception
	{
		String serverHome = System.getProperty("server.home", new File("").getAbsolutePath());
		System.setProperty("server.home", serverHome);
		loadData(serverHome);
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(new File(serverHome, "work").getAbsolutePath());
		Connector connector = new Connector();
		connector.setProperty("address", "127.0.0.1");
		connector.setPort(Integer.parseInt(ObjectFactory.getServiceProperty("server.port", "8080")));
		tomcat.setConnector(connector);
		File webapps = new File(serverHome, "webapps");
		webapps.mkdirs();
		Context context = tomcat.addContext("", webapps.getAbsolutePath());
		Tomcat.addServlet(context, "default", new DefaultServlet());
		context.addServletMappingDecoded("/", "default");
		Tomcat.addServlet(context, "api", new ApiServlet());
		context.addServletMappingDecoded("/api/*", "api");
		FilterDef filterDef = new FilterDef();
		filterDef.setFilterName("ADSFilter");
		filterDef.setFilter(new ADSFilter());
		filterDef.addInitParameter("exclude", ObjectFactory.getServiceProperty("filter.exclude", "/images/.*,/js/.*,/styles/.*"));
		context.addFilterDef(filterDef);
		FilterMap filterMap = new FilterMap();
		filterMap.setFilterName("ADSFilter");
		filterMap.addURLPattern("/*");
		filterMap.setDispatcher("REQUEST");
		filterMap.setDispatcher("FORWARD");
		context.addFilterMap(filterMap);
		DefaultAccessLogForwarder accessLog = new DefaultAccessLogForwarder();
		accessLog.setDirectory(new File(serverHome, "logs").getAbsolutePath());
		accessLog.setPattern("common");
		accessLog.setBuffered(false);
		tomcat.getHost().getPipeline().addValve(accessLog);
		Logger.getLogger("").addHandler(new DefaultServerOutForwarder());
		tomcat.start();
		ObjectFactory.getInstance().getScheduler().start();
		LOGGER.info("Server started on 127.0.0.1:" + connector.getLocalPort() + " with server.home " + serverHome);
		return tomcat;
	}

	private static void loadData(String serverHome) throws Exception
	{
		for (String dataFile : DATA_FILES) {
			try (InputStream in = ADSServer.class.getClassLoader().getResourceAsStream(dataFile)) {
				Persistence.loadData(in);
			}
		}
		File indexImage = new File(serverHome, ObjectFactory.getServiceProperty("export.main_image", "conf/export-logo.png"));
		if (!indexImage.exists()) {
			indexImage.getParentFile().mkdirs();
			try (InputStream in = ADSServer.class.getClassLoader().getResourceAsStream("export-logo.png")) {
				Files.copy(in, indexImage.toPath());
			}
		}
		File localData = new File(serverHome, "conf" + File.separator + "local-data.json");
		if (localData.exists()) {
			try (InputStream in = new FileInputStream(localData)) {
				Persistence.loadData(in);
			}
		}
	}
}
