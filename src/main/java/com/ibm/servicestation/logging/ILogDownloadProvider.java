package com.ibm.servicestation.logging;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

/**
 * Adds a part's files to the log download zip.
 */
public interface ILogDownloadProvider {

    void download(ZipOutputStream zos) throws IOException;
}
