/*
 * Stand-in for the ECC client library's UpdateOrderContext, which cannot be had here: an update
 * order, posted as text to the Update_Order_1 URL of serviceProvider.properties over the
 * configured path. Anything but a 2xx answer is an ECCException.
 */
package com.ibm.ecc.updateservice;

import com.ibm.ecc.common.ECCException;
import com.ibm.ecc.connectivity.ConnectivityService;
import com.ibm.ecc.protocol.Identity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class UpdateOrderContext {

    private static final String ALIAS = "Update_Order_1";

    private String[] updateIds = new String[0];
    private boolean includeData;
    private boolean includeMetaData;
    private boolean includeUpdateIdExpansionDetail;
    private Identity subject;
    private Identity submitter;

    public void setUpdateIds(String[] updateIds) {
        this.updateIds = updateIds;
    }

    public void setIncludeData(boolean includeData) {
        this.includeData = includeData;
    }

    public void setIncludeMetaData(boolean includeMetaData) {
        this.includeMetaData = includeMetaData;
    }

    public void setIncludeUpdateIdExpansionDetail(boolean includeUpdateIdExpansionDetail) {
        this.includeUpdateIdExpansionDetail = includeUpdateIdExpansionDetail;
    }

    public void setSubject(Identity subject) {
        this.subject = subject;
    }

    public void setSubmitter(Identity submitter) {
        this.submitter = submitter;
    }

    public void identifyUpdates() throws ECCException {
        String url = ConnectivityService.serviceProviderUrl(ALIAS);
        if (url == null) {
            throw new ECCException(ECCException.CONFIGURATION, "no URL for " + ALIAS);
        }
        String order = "updateIds=" + String.join(",", updateIds) + "\nincludeData=" + includeData + "\nincludeMetaData="
                + includeMetaData + "\nincludeUpdateIdExpansionDetail=" + includeUpdateIdExpansionDetail + "\nsubject="
                + subject + "\nsubmitter=" + submitter + "\n";
        int status;
        try {
            HttpURLConnection c = ConnectivityService.open(new URL(url), true);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(order.getBytes(StandardCharsets.UTF_8));
            }
            status = c.getResponseCode();
            c.disconnect();
        } catch (IOException e) {
            throw new ECCException(ECCException.SERVER, ALIAS + ": " + e);
        }
        if (status / 100 != 2) {
            throw new ECCException(ECCException.SERVER, ALIAS + " answered " + status);
        }
    }
}
