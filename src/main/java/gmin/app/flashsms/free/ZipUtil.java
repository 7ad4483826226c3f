/*
 * Packs files of one folder into a ZIP with an added info.dat timestamp entry, and reads such
 * archives back. zipFiles writes info.dat into the folder, adds each listed file or directory tree
 * through the recursive addToZip, appends info.dat last and deletes it. unzip either extracts
 * every entry below a destination folder or, in MODE_CHECK, writes out only info.dat and stops
 * after it. Exceptions are logged and turned into a false result.
 */
package gmin.app.flashsms.free;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    /**
     * Modes for unzip: MODE_CHECK writes only the root entry "info.dat", MODE_EXTRACT writes all
     * entries.
     */
    public static int MODE_CHECK = 1;
    public static int MODE_EXTRACT = 2;

    /**
     * File and zip names are relative to parent; listed names that do not exist are skipped by
     * addToZip without error.
     */
    public static boolean zipFiles(String parent, String zipFile, String[] files) {

        try {
            Date d = new Date();
            String info="";
            for(int i=0;i<1;i++){
                // Pattern gives a four-digit year, two-digit month and day, a dash, then two-digit
                // hour and minute.
                info+=String.format("%tY%tm%td-%tH%tM", d,d,d,d,d) + "\n";
            }
            FileOutputStream fos = new FileOutputStream(parent + File.separator + "info.dat");
            fos.write(info.getBytes());
            fos.flush();
            fos.close();

            fos = new FileOutputStream(parent + File.separator + zipFile);
            ZipOutputStream zipOut = new ZipOutputStream(fos);
            // Level 0 keeps the deflate method but stores the data without size reduction.
            zipOut.setLevel(Deflater.NO_COMPRESSION);
            for (String file : files) {
                addToZip(zipOut, new File(parent + File.separator + file), "");
            }
            File fInfo=new File(parent + File.separator + "info.dat");
            // Added with an empty parent, so it sits at the archive root, where unzip in
            // MODE_CHECK looks for it by exact name.
            addToZip(zipOut, fInfo, "");
            fInfo.delete();

            zipOut.flush();
            zipOut.close();
            fos.flush();
            fos.close();
            return true;
        } catch (Exception e) {
            Log.e("", e.getMessage());
        }
        return false;
    }

    /**
     * Directories get no entry of their own; only files are written, with names prefixed by their
     * folder path, for example folder "img" holding "a.png" becomes "img/a.png", and an empty
     * folder adds nothing.
     */
    public static void addToZip(final ZipOutputStream zipOut,
                                 final File file, String parentDir) throws IOException {

        try {
            if (file== null || !file.exists()) {
                return;
            }
            String entryName = file.getName();
            if (parentDir != null && !parentDir.isEmpty()) {
                entryName = parentDir + "/" + file.getName();
            }

            if (file.isDirectory()) {
                for (File f : file.listFiles()) {
                    addToZip(zipOut, f, entryName);
                }
            } else {
                byte[] tmpBuf = new byte[1024];

                FileInputStream in = new FileInputStream(file);
                zipOut.putNextEntry(new ZipEntry(entryName));
                int len;
                while ((len = in.read(tmpBuf)) > 0) {
                    zipOut.write(tmpBuf, 0, len);
                }
                zipOut.closeEntry();
                in.close();
            }
        } catch (IOException ex) {
            Log.e("", ex.getMessage());
            throw ex;
        }
    }

    /**
     * Returns true whenever the loop finishes without an exception, including in MODE_CHECK when
     * no info.dat entry exists.
     */
    public static boolean unzip(String sourceFile, String destinationFolder, int mode) {

        byte[] buffer = new byte[16*1024];
        ZipInputStream zis = null;

        try {
            File dest=new File(destinationFolder);
            // Only extraction creates the folder up front; in MODE_CHECK the mkdirs below creates
            // it when info.dat is written.
            if(mode==MODE_EXTRACT){
                if(!dest.exists()){
                    dest.mkdirs();
                }
            }

            FileInputStream fis = new FileInputStream(sourceFile);
            zis = new ZipInputStream(fis);
            ZipEntry entry = zis.getNextEntry();
            String path="";
            while (entry != null) {
                if(mode==MODE_EXTRACT && entry.isDirectory()){
                    //create directories
                    File d=new File(destinationFolder + File.separator + entry.getName());
                    d.mkdir();
                }
                else {
                    path = entry.getName();
                    // Every entry other than the root "info.dat", directory entries included, is
                    // passed over in MODE_CHECK.
                    if(mode==MODE_CHECK){
                        if(!path.equals("info.dat")){
                            entry = zis.getNextEntry();
                            continue;
                        }
                    }

                    // resolve the target file and split it into folder and file name
                    String s=new File(destinationFolder + File.separator + path).getCanonicalPath();
                    // skip entries that would be written outside the destination folder
                    if(!s.startsWith(dest.getCanonicalPath() + File.separator)){
                        entry = zis.getNextEntry();
                        continue;
                    }
                    // Splits the canonical path at its last '/', for example "/d/img/a.png" gives
                    // parent "/d/img" and name "a.png".
                    path=s.substring(s.lastIndexOf("/") + 1);
                    String parent=s.substring(0,s.lastIndexOf("/"));
                    // Needed because archives from addToZip carry no directory entries for nested
                    // files.
                    new File(parent).mkdirs();
                    File newFile = new File(parent, path);
                    newFile.createNewFile();

                    FileOutputStream fos = new FileOutputStream(newFile);
                    int len;
                    // zis.read returns only the current entry's bytes and ends at that entry's
                    // end.
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                    fos.close();
                }

                entry = zis.getNextEntry();
                // In MODE_CHECK the loop ends once info.dat has been written; the file is read
                // through to its end, and a read error there is ignored.
                if(mode==MODE_CHECK && path.equals("info.dat")){
                    try{
                        BufferedReader br=new BufferedReader(new FileReader(new File(destinationFolder + File.separator + path)));
                        while(true) {
                            String buf = br.readLine();
                            if (buf == null)
                                break;
                        }
                        br.close();
                    }catch(IOException e){

                    }
                    break;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing zis also closes the underlying file stream.
            try { if (zis != null) zis.close(); } catch (IOException e) { }
        }

        return false;
    }

}
