package com.ibm.servicestation.audit;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.DateTimeFormat;
import com.ibm.servicestation.utils.Locations;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.invoke.MethodHandles;
import java.util.UUID;

/**
 * The appliance's audit log: records appended to audit.log in the workspace, one line each, a
 * record's children below it with the record's id and their number.
 */
public class AuditLog {

    private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    private static final AuditLog INSTANCE = new AuditLog();

    public static AuditLog instance() {
        return INSTANCE;
    }

    public String log(int severity, String label, Object[] args) {
        return log(new AuditLogRecord(severity, label, args));
    }

    /**
     * Appends the record and gives its id, or null when it could not be written.
     */
    public synchronized String log(AuditLogRecord rec) {
        String id = UUID.randomUUID().toString();
        File file = new File(Locations.getWorkspace(), "audit.log"); //$NON-NLS-1$
        file.getParentFile().mkdirs();
        String time = DateTimeFormat.Compact.format(System.currentTimeMillis());
        try (Writer w = new FileWriter(file, true)) {
            w.write(time + " " + id + " " + rec + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            int n = 0;
            for (AuditLogRecord child : rec.getChildren()) {
                w.write(time + " " + id + "." + (++n) + " " + child + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            }
            return id;
        } catch (IOException e) {
            logger.error("Audit log not written: " + rec, e); //$NON-NLS-1$
            return null;
        }
    }
}
