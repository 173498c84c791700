/*
 * Sends the ECC password handle to a local encrypted file instead of the default secure store, and
 * sets the binary directory before the system identity lookup. storeSecurely and retrieveSecurely
 * each reload eccBase.properties. They take the file route only when PLATFORM_EXTENSION_CLASS is
 * set and the key is ECC_PASSWORD_HANDLE, ignoring case; all other calls go to
 * DefaultPlatformExtension. The write side encrypts with EncryptionHelper and overwrites the file,
 * and the read side takes its first line and decrypts it, so both sides must keep using the same
 * path and the same helper.
 */
package com.ibm.servicestation.connectivity.ecc;

import com.ibm.ecc.common.Config;
import com.ibm.ecc.common.DefaultPlatformExtension;
import com.ibm.ecc.common.ECCException;
import com.ibm.ecc.common.SystemIdentity;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.EncryptionHelper;
import com.ibm.sysmgmt.core.runtime.SystemEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.invoke.MethodHandles;

public class ECCPlatformExtension extends DefaultPlatformExtension {
   static final String COPYRIGHT = "Example Corp Confidential\n" + 
                   "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
                   "(C) Copyright Example Corp. 2011, 2022";
   
   private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
   
   /**
    * Computed once at class load from the root data directory, the text "/tsa" and the decimal
    * hashCode of the handle name. A later change of the root directory is therefore not seen here.
    * storeSecurely and retrieveSecurely share this path.
    */
   final static String filename = Config.getRootDataDirectory() + "/tsa" + Integer.toString("ECC_PASSWORD_HANDLE".hashCode());
			
	public ECCPlatformExtension() {
		super();
	}

	   /* (non-Javadoc)
	    * @see com.ibm.ecc.common.DefaultPlatformExtension#storeSecurely(java.lang.String, java.lang.String)
	    */
	   @Override
	public void storeSecurely(String value, String key) throws ECCException {
		   final String METHOD = "storeSecurely()";
		   
		   String encryptedValue = null;
		   logger.trace(METHOD + " id: " + key);
		   Config cfg = new Config();
		   cfg.load("eccBase.properties", false);
		   String extension = cfg.getProperty("PLATFORM_EXTENSION_CLASS");
	   		// Only the presence of the property is tested, not its value. The key must be non-null
	   		// whenever the property is set, because equalsIgnoreCase is called on it.
	   		if ((extension != null) && (key.equalsIgnoreCase("ECC_PASSWORD_HANDLE")))  {
	   			FileWriter writer;

				logger.debug(METHOD + " using TSA implementation, filename = "+filename);
	   			// Delete the old secure store first.
	   			try {
					// Clears any copy held by the default store so the handle lives in the file
					// alone. A failure here is only logged, and the write still goes ahead.
					super.deleteSecurely(key);
				} catch (Exception e1) {
					logger.debug(METHOD+" exception caught deleting old secure store: " + e1);
				}
	   			try {
		   			encryptedValue = EncryptionHelper.encrypt(value);
	                logger.debug(METHOD+" encrypted value: "+encryptedValue);
		   			//Create the proxy file, overwriting the existing if present.
		   			try {
		   				// Opening with false truncates the file, so it ends up holding only the
		   				// one encrypted value with no line break, which readLine in
		   				// retrieveSecurely returns whole.
		   				writer = new FileWriter(filename, false);
		   				writer.write(encryptedValue);
		   				writer.close();
		   			}
		   			catch (IOException e) {
		   				logger.error(METHOD+" Error writing proxy file: "+e);
		   				throw new ECCException(5);
		   			} 
	   			}
	   			catch (Exception e) {
	   				// When encryption fails, the value falls back to the default store, so it is
	   				// still saved, just not in the file.
	   				logger.error(METHOD+" Error encrypting data. Using default implementation: "+e);
	   				super.storeSecurely(value, key);
	   			}
	   		}
			else {
				logger.debug(METHOD + " calling DefaultPlatformExtension");
				super.storeSecurely(value, key);
			}	
	}

	  /* (non-Javadoc)
	    * @see com.ibm.ecc.common.DefaultPlatformExtension#retrieveSecurely(java.lang.String)
	    */
	   @Override
	public String retrieveSecurely(String key) throws ECCException {
		   final String METHOD = "retrieveSecurely()";
		   
		   String encryptedValue = null;
		   logger.trace(METHOD+" id: " + key);
		   Config cfg = new Config();
		   cfg.load("eccBase.properties", false);
		   String extension = cfg.getProperty("PLATFORM_EXTENSION_CLASS");
		   // Same test as in storeSecurely, so a value written through one route is read back
		   // through the same route as long as the property and the key stay unchanged.
		   if ((extension != null) && (key.equalsIgnoreCase("ECC_PASSWORD_HANDLE"))) {
	   			FileReader reader;

	   			try {
	   				logger.debug(METHOD+" using TSA implementation, filename = "+filename);
		   			//Open the proxy file
					reader = new FileReader(filename);
		   			BufferedReader bufferedReader = new BufferedReader(reader);
		   			
		   			//Get the encrypted password.
					encryptedValue = bufferedReader.readLine();
	                logger.debug(METHOD+" Encrypted value: "+encryptedValue);
					reader.close();
					//Decrypt the encrypted password.
					try {
						// Only the first line of the file is used. A decryption failure is logged
						// and falls through to the ECCException(5) below, the same code used for a
						// read error, so callers cannot tell the two apart.
						return EncryptionHelper.decrypt(encryptedValue);
					}
					catch(Exception e) {
						logger.error(METHOD+" Error decrypting: "+e);
					}
					throw new ECCException(5);
				} catch (IOException e) {
					logger.error(METHOD+" Error reading proxy file: "+e);
	   				throw new ECCException(5);
				}
	   		}
			else {
				logger.trace(METHOD+" calling DefaultPlatformExtension");
				return super.retrieveSecurely(key);
			}	
	}

	   /**
	    * On TSA, ensure that the BIN directory is set in System environment
	    */
	   @Override
	public SystemIdentity retrieveSystemIdentityInfo() throws ECCException {
		   final String METHOD = "retrieveSystemIdentityInfo()";
		   
		   logger.debug(METHOD + " setting BIN_DIR");
		   // Set on the shared static before delegating, so the default identity lookup runs with
		   // BIN_DIR pointing at the bin folder under the root data directory; for example, a root
		   // of /data gives /data/bin.
		   SystemEnvironment.BIN_DIR = new File(Config.getRootDataDirectory(), "bin").toString();
		  
		   SystemIdentity systemIdentity = null;
		   
		   try {
			   logger.debug(METHOD + " calling DefaultPlatformExtension.retrieveSystemIdentityInfo()");
			   systemIdentity = super.retrieveSystemIdentityInfo();
		   }
		   catch (Exception e) {
			   throw e;
		   }
		   return systemIdentity;
	   }
}
