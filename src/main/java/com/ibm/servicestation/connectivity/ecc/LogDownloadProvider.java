/*
 * Adds the ECC directory and its logs directory to a support zip as an OSGi component. download
 * first exports the ECC directory under "logs/ecc". It then exports the logs directory under
 * "logs/ecc/logs" through a FileExporter subclass that drops rollover logs before applying the
 * default filter. activate records the service id and marks the component alive, and download
 * refuses to run after deactivate.
 */
package com.ibm.servicestation.connectivity.ecc;

import com.ibm.servicestation.logging.ILogDownloadProvider;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.FileExporter;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.Dictionary;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipOutputStream;

import org.eclipse.osgi.util.NLS;
import org.osgi.service.component.ComponentContext;

public class LogDownloadProvider implements ILogDownloadProvider {
    static final String COPYRIGHT = "Example Corp Confidential\n" + 
                    "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
                    "(C) Copyright Example Corp. 2011, 2022";
    private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
	private boolean alive;
	private Long serviceId;

	protected void activate(ComponentContext context) {
		alive = true;
		Dictionary<?, ?> props = context.getProperties();
		// The OSGi framework supplies service.id as a Long; it is kept here only for toString.
		serviceId = (Long) props.get("service.id"); //$NON-NLS-1$
		if (logger.isDebugEnabled())
			logger.debug(NLS.bind(Messages.service_activate, this, props));
	}

	protected final void checkAlive() {
		if (!alive)
			throw new IllegalStateException(NLS.bind(Messages.no_service, this));
	}

	@Override
	public void download(ZipOutputStream zos) throws IOException {
		checkAlive();
		if (logger.isDebugEnabled())
			logger.debug(Messages.log_download_begin);
		File eccDir = Activator.getEccDir();
		FileExporter eccExporter = new FileExporter(zos, "logs/ecc", eccDir.getPath(), false); //$NON-NLS-1$
		eccExporter.export(eccDir);
		// Matches names ending in a dot, one digit from 2 to 9, and ".log". For example,
		// "ecc.3.log" is excluded, while "ecc.log", "ecc.1.log" and "ecc.10.log" are kept; the
		// last is kept because the digit before ".log" follows "1", not a dot.
		final Pattern rolloverPattern = Pattern.compile("\\.[2-9]\\.log$"); //$NON-NLS-1$
		File eccLogs = Activator.getEccLogsDir();
		FileExporter eccLogsExporter = new FileExporter(zos, "logs/ecc/logs", eccLogs.getPath(), false) { //$NON-NLS-1$
			@Override
			public boolean accept(File pathname) {
				String name = pathname.getName();
				final Matcher matcher = rolloverPattern.matcher(name);
				if (matcher.find()) {
					if (logger.isTraceEnabled())
						logger.trace(NLS.bind("File: {0} excluded from download, rollover log", pathname)); //$NON-NLS-1$
					return false;
				}
				// Names that pass the rollover test still go through the exporter's own filter.
				return super.accept(pathname);
			}
		};
		eccLogsExporter.export(eccLogs);

		if (logger.isDebugEnabled())
			logger.debug(Messages.log_download_end);
	}

	protected void deactivate(ComponentContext context) {
		if (logger.isDebugEnabled())
			logger.debug(NLS.bind(Messages.service_deactivate, this));
		alive = false;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("LogDownloadProvider [alive="); //$NON-NLS-1$
		builder.append(alive);
		builder.append(", serviceId="); //$NON-NLS-1$
		builder.append(serviceId);
		builder.append("]"); //$NON-NLS-1$
		return builder.toString();
	}

	public void init() {
		
	}
}
