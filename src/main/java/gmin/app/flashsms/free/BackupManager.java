/*
 * Writes and reads encrypted, zipped backups of the app's settings and lists. createBackup gathers
 * export lines from several data classes, encrypts them through an AES cipher into a data file,
 * deletes earlier zips in the backup directory and zips the data file together with the
 * directory's subfolders. restoreBackup checks and unzips such an archive, then decrypts the data
 * file line by line inside one database transaction, passing each row to restoreSection. Both
 * directions get their cipher from createCipher, so the stored backup password must be the same at
 * restore as it was at backup.
 */
package gmin.app.flashsms.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BackupManager {
	/**
	 * Fixed initialization vector used by every cipher createCipher builds, so a backup decrypts
	 * with the same vector it was written with.
	 */
	private final static byte[] iv = {(byte) 0xFE,(byte) 0xEF,(byte) 0xAF,(byte) 0x35,
									  (byte) 0x11,(byte) 0xAC,(byte) 0x6A,(byte) 0xFA,
									  (byte) 0xFD,(byte) 0xA5,(byte) 0x7A,(byte) 0x72,
									  (byte) 0x54,(byte) 0x3B,(byte) 0x6B,(byte) 0x05};
	/**
	 * These mirror the Cipher mode constants; restoreBackup compares its restoreMode argument with
	 * decryptMode to decide whether rows are cleared and written.
	 */
	public static int encryptMode = Cipher.ENCRYPT_MODE;
	public static int decryptMode = Cipher.DECRYPT_MODE;
	
	/**
	 * Uses the platform default charset, and NO_WRAP keeps the result free of line breaks so it
	 * fits on one line of the data file.
	 */
	public static String encodeBase64(String unencoded){
		return Base64.encodeToString(unencoded.getBytes(), Base64.NO_WRAP);
	}
	
	public static String decodeBase64(String encoded){
		return new String(Base64.decode(encoded.getBytes(), Base64.NO_WRAP));
	}
	
	public static String createBackup(String backupPath, Activity context, DatabaseHelper dbhelper){
		//returns the backup file path, or null if the data file or the zip cannot be written
		//create file
		File bcpPath = new File(backupPath);
		if(!bcpPath.exists()) bcpPath.mkdirs();
		
		Calendar now = Calendar.getInstance();
		// The name is "bcp-" followed by year, month and day, a dash, then hour and minute, each
		// zero-padded, then the configured zip suffix; two backups made in the same minute get the
		// same name.
		String bcpFileName = "bcp-"+String.format(Locale.getDefault(),"%tY%tm%td-%tH%tM",
			now,now,
			now,now,
			now)+
			context.getString(R.string.text_bcp_zipFileSuffix);
    	String dbDataFileName = context.getString(R.string.text_bcp_DbDataFileName);
    	File bcpDataFile = new File(backupPath+"/"+dbDataFileName);
    	// The stream below opens in append mode, so a leftover data file must be removed first or
    	// the new ciphertext would land after the old bytes.
    	if(bcpDataFile.exists()) bcpDataFile.delete();
    	
    	CipherOutputStream writerCipher = null; 
    	try{
	  	//Secret Key
	     Cipher encrypt = createCipher(context, Cipher.ENCRYPT_MODE);
		 FileOutputStream writerFile = new FileOutputStream(backupPath+"/"+dbDataFileName, true);
		 writerCipher =  new CipherOutputStream(writerFile, encrypt);
    	} catch (Exception e){ e.printStackTrace(); return null; }
    	
    	//Write encrypted part of  backup data
		//write header
    	boolean written = writeHeader(writerCipher);
    	ArrayList<String> linesList = null;
		//write config
		linesList = ConfigTransfer.exportConfigEntries(context, dbhelper);
		written &= writeLines(writerCipher, linesList);
    	//write day periods
		linesList = DayPeriodDao.exportAll(context, dbhelper);
		written &= writeLines(writerCipher, linesList);
		//write selected contacts
		linesList = SelectedContacts.exportSelected(context, dbhelper);
		written &= writeLines(writerCipher, linesList);
    	//write white list contacts
		linesList = WhiteList.exportList(context, dbhelper);
		written &= writeLines(writerCipher, linesList);
    	//write black list
		linesList = BlackListDao.exportAll(context, dbhelper);
		written &= writeLines(writerCipher, linesList);
    	
		try { 
		writerCipher.flush(); 
		// Closing the cipher stream finishes encryption and closes the file stream beneath it; if
		// that fails the data file is removed and null returned.
		writerCipher.close();
		} catch (Exception e){ written = false; }
		if(!written){ bcpDataFile.delete(); return null; }
		
		//clear bcp dir
		{
			try{
			String bcpDirItems[] = new File(backupPath).list();
			for (String itemName : bcpDirItems) {
				// Removes older archives with the zip suffix so only the new one remains,
				// excluding the data file by name; any error, such as list returning null, is
				// swallowed and the backup continues.
				if(itemName.endsWith(context.getString(R.string.text_bcp_zipFileSuffix)) && !itemName.endsWith(dbDataFileName))
					new File(backupPath+"/"+itemName).delete();
			}
			} catch(Exception ee){ }
		}
		
		//create filelist for zipping
		ArrayList<String> dirList = new ArrayList<String>();
		{
			String dirItems[] = new File(backupPath).list();
			for (String itemName : dirItems) {
				File filePath = new File(backupPath+File.separator+itemName);
				if(filePath.isDirectory())
					dirList.add(itemName);
			} //for itemName
		}
		int fNo = 1;
		// Slot 0 holds the data file name and the rest hold the subdirectory names, so the array
		// has room for every directory.
		String fileList[] = new String[dirList.size()+1];
		fileList[0] = context.getString(R.string.text_bcp_DbDataFileName);
		for (String file : dirList) {
			if(fNo < fileList.length) fileList[fNo] = file;
			else break;
			fNo++;
		}
		
		//zip file
		boolean zipped = ZipUtil.zipFiles(backupPath, bcpFileName, fileList);

		// The encrypted data file is deleted whether or not zipping succeeded, leaving only the
		// archive.
		new File(backupPath+File.separator+context.getString(R.string.text_bcp_DbDataFileName)).delete();
		return zipped ? backupPath+File.separator+bcpFileName : null;
	}
	
	/**
	 * A null list counts as success and null items are skipped; each line gets a trailing newline
	 * and default-charset encoding, and the first failing write returns false without writing the
	 * rest.
	 */
	private static boolean writeLines(CipherOutputStream outStream, ArrayList<String> linesList){
		if(linesList != null){
			for (String item : linesList) {
				if(item == null) continue;
				try { outStream.write((item+"\n").getBytes()); } catch (Exception e) { return false; }
			}
		}
		return true;
	}
	
	private static boolean writeHeader(CipherOutputStream outStream){
		try { outStream.write((encodeBase64("hrflb")+"\n").getBytes()); } catch (Exception e) { return false; }
		return true;
	}
	
	/**
	 * Returns true only when every line was read without error and the transaction committed; the
	 * archive is first unzipped in check mode and must yield info.dat before it is extracted into
	 * the configured backup path.
	 */
	public static boolean restoreBackup(int restoreMode, String backupFilePath, Activity context, DatabaseHelper dbhelper){
		//open file
		try { if( ! new File(backupFilePath).canRead()) return false; } catch (Exception e) { e.printStackTrace(); }
		//open config
		ContentValues cvals = ConfigStore.loadConfig(context); 
		if(cvals == null) return false;
		String bcpPath = cvals.getAsString(context.getString(R.string.appCfg_bcpPath));
		//check backup
		ZipUtil.unzip(backupFilePath, bcpPath, ZipUtil.MODE_CHECK);
		if( !( new File(bcpPath+File.separator+"info.dat") ).exists() ) return false;
		//extract
		if(ZipUtil.unzip(backupFilePath, bcpPath, ZipUtil.MODE_EXTRACT) != true) 
			return false;
		String bcpDataPath = bcpPath + File.separator + context.getString(R.string.text_bcp_DbDataFileName);
		if( !( new File(bcpDataPath).exists() ) ) return false;
		boolean txError = false;
		//restore data
		try {
		// The transaction opens before the data file is read so all restored rows commit together
		// in the finally block below, or are rolled back when txError is set.
		dbhelper.getWritableDatabase().beginTransaction();
		} catch (Exception e) { e.printStackTrace(); return false; }
		CipherInputStream  readerCipher = null;
		FileInputStream readerFile = null;
		try {
		 Cipher decrypt = createCipher(context, Cipher.DECRYPT_MODE);
		 readerFile = new FileInputStream(bcpDataPath);
		 readerCipher =  new CipherInputStream(readerFile, decrypt);
		 BufferedReader reader = new BufferedReader(new InputStreamReader(readerCipher));
		 
		 //if replace all data, then clear old data
		 if(restoreMode == decryptMode)
			 clearData(context, dbhelper);
		 // The first line is the base64 header from writeHeader and is discarded without being
		 // checked.
		 String tableName = null, readLine = reader.readLine(); //skip first line (header)
		 
		 while((readLine = reader.readLine()) != null ){
			 // A line starting with <t> switches the current table; its name must be one of a1f
			 // through a24f, otherwise the whole restore is rolled back.
			 if(readLine.startsWith("<t>")){
				 tableName = 
				 (readLine.substring(readLine.indexOf("<t>")+3, readLine.indexOf("</t>"))); //get table name
				 //stop restoring if table name is not correct
				 boolean tableValid = false;
				 for(int i=1; i<25; i++){
					 if(tableName.equals("a"+i+"f")){tableValid=true;break;} 
				 }
				 if(!tableValid){ txError = true; break; }
			 }
			 Long colPrKey = null;
			 // Every line, a table line included, must carry a number between "<dr=" and "<f0>",
			 // with the one character before "<f0>" dropped: "<dr=42><f0>x</f0></dr>" gives
			 // indices 4 to 6 and so "42". A missing marker throws and is caught below as an
			 // error.
			 String primaryKeyText = readLine.substring(readLine.indexOf("<dr=")+4, readLine.indexOf("<f0>")-1);//extract primary key field
			 String readValues = readLine.substring(readLine.indexOf("<f0>"), readLine.length()); //skip primarykey - field0
			 try {
			 colPrKey = Long.parseLong(primaryKeyText);
			 } catch (Exception e) { }
			 //stop restoring if primary key is not a number
			 if(colPrKey == null){ txError = true; break; }
			 // Splitting "<f0>x</f0><f1>y</f1></dr>" yields "<f0>x" and "<f1>y"; Pattern.split
			 // drops the trailing empty string after the last closing tag.
			 Pattern valsSplitter = Pattern.compile("</t>|</f[0-9]+>|</dr>");
			 if(restoreMode == decryptMode)
				 if(tableName != null && (! tableName.equals("")) )
				 restoreSection(context, dbhelper, tableName, colPrKey, valsSplitter.split(readValues) );
		 }//while
		 if(!txError)
			 dbhelper.getWritableDatabase().setTransactionSuccessful();
		} catch (Exception e) { e.printStackTrace(); txError = true;
		} finally {
			// endTransaction in finally rolls back the transaction's changes unless
			// setTransactionSuccessful ran.
			dbhelper.getWritableDatabase().endTransaction();
		}
		try{ if(readerCipher != null) readerCipher.close(); if(readerFile != null) readerFile.close(); }
		catch (Exception e){}
		//delete data file
		if(txError) return false;
		File bcpTmp = new File(bcpDataPath);
		if(bcpTmp.exists()) bcpTmp.delete();
		File bcpInfo = new File(bcpPath + File.separator + "info.dat");
		if(bcpInfo.exists()) bcpInfo.delete();
		return true;
	}
	
	private static Cipher createCipher(Context context, int createMode){
    	Cipher cih = null;
    	try {
	    	// The key starts as the bytes of this fixed literal, and a stored backup password, if
	    	// any, overwrites its leading bytes in UTF-8: "abc" replaces the first three bytes,
	    	// while a password longer than the key is cut to the key's length, so the key length
	    	// never changes.
	    	byte[] cKey = "BACKUP_KEY_PLACEHOLDER_32_BYTES!".getBytes();
	    	SharedPreferences shdprefs = context.getSharedPreferences(context.getPackageName(),	Context.MODE_PRIVATE);
	    	String appPass = shdprefs.getString(context.getString(R.string.appBackupPass_shPrefName), "");
	    	if(! appPass.isEmpty()){
	    		byte[] sysPKey = appPass.getBytes("UTF-8");
	    		System.arraycopy(sysPKey, 0, cKey, 0, sysPKey.length<cKey.length ? sysPKey.length : cKey.length); 
	    	}//if appPass
	  	 
	     SecretKeySpec k = new SecretKeySpec(cKey, "AES");
	     IvParameterSpec ivspec = new IvParameterSpec(iv);
	     // CFB8 with no padding works byte by byte, so the ciphertext is exactly as long as the
	     // text; any failure here makes the method return null.
	     cih = Cipher.getInstance("AES/CFB8/NoPadding");
	     cih.init(createMode, k, ivspec );
	    } catch (Exception e) { e.printStackTrace(); }
	    return cih;
	}
	
	/**
	 * Empties day periods, selected contacts, white list and black list before a full restore;
	 * config entries are not cleared here.
	 */
	private static void clearData(Activity context, DatabaseHelper dbhelper){
		DayPeriodDao.deleteAll(context, dbhelper);
		SelectedContacts.clearSelected(context, dbhelper);
		WhiteList.clearList(context, dbhelper);
		BlackListDao.deleteAll(context, dbhelper);
	}
	
	/**
	 * Compares tableName with five string resources and passes the split values to the matching
	 * importer; the config section takes no primary key, and a name that matches none of them is
	 * skipped.
	 */
	private static void restoreSection(Activity context, DatabaseHelper dbhelper,  String tableName, long primaryKey, String[] colVals){
		if(tableName.equals(context.getResources().getString(R.string.a1f))){
			ConfigTransfer.importConfigEntries(context, dbhelper, colVals);
		}
		else if(tableName.equals(context.getResources().getString(R.string.a2f))){
			SelectedContacts.saveEntry(context, dbhelper, primaryKey, colVals);
		}
		else if(tableName.equals(context.getResources().getString(R.string.a3f))){
			DayPeriodDao.restoreEntry(context, dbhelper, primaryKey, colVals);
		}
		else if(tableName.equals(context.getResources().getString(R.string.a4f))){
			BlackListDao.restoreEntry(context, dbhelper, primaryKey, colVals);
		}
		else if(tableName.equals(context.getResources().getString(R.string.a5f))){
			WhiteList.saveEntry(context, dbhelper, primaryKey, colVals);
		}
	}
}
