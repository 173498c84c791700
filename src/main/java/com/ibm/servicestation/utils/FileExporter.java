package com.ibm.servicestation.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the files of a folder into a zip, each as entry prefix/path-relative-to-basePath. accept
 * decides which files go; subfolders are followed only when recursive. A missing folder exports
 * nothing.
 */
public class FileExporter {

    private final ZipOutputStream zos;
    private final String prefix;
    private final Path basePath;
    private final boolean recursive;

    public FileExporter(ZipOutputStream zos, String prefix, String basePath, boolean recursive) {
        this.zos = zos;
        this.prefix = prefix;
        this.basePath = Paths.get(basePath);
        this.recursive = recursive;
    }

    public boolean accept(File file) {
        return file.isFile() && file.canRead();
    }

    public void export(File dir) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                if (recursive) {
                    export(file);
                }
            } else if (accept(file)) {
                String name = basePath.relativize(file.toPath()).toString().replace(File.separatorChar, '/');
                zos.putNextEntry(new ZipEntry(prefix + "/" + name)); //$NON-NLS-1$
                Files.copy(file.toPath(), zos);
                zos.closeEntry();
            }
        }
    }
}
