package com.eldanor.activitytimeline.server.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

/**
 * Unpacks the bundled JRE archives.
 */
public class FileArchiveUtils {

    public static void extractTarGz(String archivePath, File targetFolder) throws IOException {
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(
                new BufferedInputStream(Files.newInputStream(Path.of(archivePath)))))) {
            TarArchiveEntry entry;
            while ((entry = tar.getNextEntry()) != null) {
                // Each entry name is resolved against the target folder, so the archive's folder
                // tree is rebuilt below it.
                Path target = targetFolder.toPath().resolve(entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // The tar stream ends at the end of the current entry, so the copy takes only
                    // this file's bytes and leaves the stream open for the next entry.
                    write(tar, target);
                    // keeps the executable bits, so bin/java can run
                    target.toFile().setExecutable((entry.getMode() & 0100) != 0, false);
                }
            }
        }
    }

    public static void unzip(String archivePath, String targetFolder) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(Files.newInputStream(Path.of(archivePath))))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                Path target = Path.of(targetFolder).resolve(entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // The zip stream also ends at the end of the current entry, so the copy stops
                    // there.
                    write(zip, target);
                }
            }
        }
    }

    private static void write(InputStream in, Path target) throws IOException {
        // Archives can list a file before its folder entry, so the parent folders are made first.
        Files.createDirectories(target.getParent());
        // Overwrites files left by an earlier extraction into the same folder.
        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
    }
}
