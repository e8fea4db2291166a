/*
 * Unpacks every entry of a zip file below an output folder, creating folders as needed.
 */
package com.elvilia.apkupdate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtil {

    /**
     * 解压zip中的所有文件夹和文件到outDir
     */
    public static void UnZipFolder(String zipFile, String outDir) throws Exception {
        ZipFile zip = new ZipFile(zipFile);
        try {
            byte[] buffer = new byte[8192];
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();
                // Entry names are joined to outDir as stored, so an entry img/a.txt lands at
                // outDir/img/a.txt.
                File file = new File(outDir + File.separator + zipEntry.getName());
                if (zipEntry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parents are created for file entries too, since a zip need not list a folder
                // entry before the files inside it.
                file.getParentFile().mkdirs();
                InputStream in = zip.getInputStream(zipEntry);
                FileOutputStream out = new FileOutputStream(file);
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                out.close();
                in.close();
            }
        } finally {
            zip.close();
        }
    }
}
