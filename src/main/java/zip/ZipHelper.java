package zip;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import app.log.Logger2;

/**
 * Unpacks the voice alarm archives and the comic archives. A voice or comic archive is protected
 * by a password, which is the host string handed in through setHost; an image archive has none.
 */
public class ZipHelper {

    private String host;

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Unpacks every entry of zipPath into destDir.
     */
    public boolean unzip(String zipPath, String destDir) {
        try {
            new ZipFile(zipPath).extractAll(destDir);
            return true;
        } catch (IOException e) {
            Logger2.log("ZipHelper unzip failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Unpacks the entry entryName of the password-protected zipPath into destDir under the name
     * fileName.
     */
    public boolean unzipFile(String zipPath, String destDir, String entryName, String fileName) {
        try {
            ZipFile zipFile = new ZipFile(zipPath, host != null ? host.toCharArray() : null);
            FileHeader header = zipFile.getFileHeader(entryName);
            if (header == null) {
                Logger2.log("ZipHelper unzipFile: no entry " + entryName);
                return false;
            }
            zipFile.extractFile(header, destDir, fileName);
            return new File(destDir, fileName).exists();
        } catch (IOException e) {
            Logger2.log("ZipHelper unzipFile failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * The entry names of zipPath.
     */
    public List<String> listFileNames(String zipPath) throws ZipException {
        List<String> names = new ArrayList<>();
        for (FileHeader header : new ZipFile(zipPath).getFileHeaders()) {
            names.add(header.getFileName());
        }
        return names;
    }
}
