package com.miredor.ipfilter;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * LicenseChecker is the class that implements license-based X509 certificate functionality.
 *
 */

public final class LicenseChecker
{
	
	//expected license strings
	static String product = "SA";
	static String module = "IPFILTER";
	static String feature = "FULL";
	
	//vendor and user X509 certificate filenames
	static String vendorCertFile = "vendor.cer";
	static String userCertFile = "user.cer";
	
	//vendor certificate MD5 fingerprint (digest of the certificate file)
	static String fingerprint = "8e15ddae5db0bbb4835c58ac7befb7bd";

	/**
	 * Runs every check and keeps only the code of the last one that failed. Any nonzero code
	 * prints that code and ends the process with exit status 1.
	 */
	public static void verifyCertificates()
	{
		
		//error code used to exit on error
		int error = 0;
		
		//X509 certificate objects
		X509Certificate userCert = null;
		X509Certificate vendorCert = null;
		
		//local variables
		FileInputStream certificateFileStream;
		byte[] certificate = (byte[])null;
		StringBuffer fingerprint = new StringBuffer();
			
		try
		{
		
			certificateFileStream = new FileInputStream(vendorCertFile);
			
			try
			{
			
				// The buffer is sized from available() and filled by a single read. The digest
				// covers exactly what that read returns.
				certificate = new byte[certificateFileStream.available()];
				certificateFileStream.read(certificate);
				certificateFileStream.close();
				
			}
			catch(IOException exception)
			{
				error = 1;
			}
			
		}
		catch(FileNotFoundException exception)
		{
			error = 2;
		}
			
		//generates MD5 digest from vendor certificate
		try
		{
		
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			byte[] digest = messageDigest.digest(certificate);
			
			for (int i = 0; i < digest.length; i++) 
			{
			
		        // Masking with 0xff turns a negative byte into 0 to 255 before hex conversion. For
		        // example, byte -1 becomes ff, and byte 10 becomes a, then is padded below to 0a.
		        String encodedByte = Integer.toHexString(digest[i] & 0xff);
		        
		        //adds a 0 at the beginning of every 1-character string (some bytes are less than 16)
		        if(encodedByte.length() == 1)
		        {
		        	fingerprint.append("0");
		        }
		        
		        fingerprint.append(encodedByte);
		        
		    }
		
		}
		catch(Exception exception)
		{
			error = 3;
		}
			
		// toHexString yields lowercase, so the stored fingerprint must be lowercase hex, 32
		// characters for MD5.
		if(LicenseChecker.fingerprint.equals(fingerprint.toString())==false)
		{
				
			System.out.println("fingerprint: "+fingerprint.toString());
			System.out.println("expected: "+LicenseChecker.fingerprint);
			
			error = 4;
			
		}
		
		//generates X509 certificate objects from certificate files
		try
		{
			
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			userCert = (X509Certificate)certificateFactory.generateCertificate(new FileInputStream(userCertFile));
			vendorCert = (X509Certificate)certificateFactory.generateCertificate(new FileInputStream(vendorCertFile));
		
		}
		catch(Exception exception)
		{
			error = 5;
		}
			
		//checks if the certificate is valid in terms of expiration date
		try
		{
		
			// Only the user certificate's dates are checked; the vendor certificate's are not.
			userCert.checkValidity();
		
		}
		catch(CertificateNotYetValidException exception)
		{
			error = 6;
		}
		catch(CertificateExpiredException exception)
		{
			error = 7;
		}
			
		//retrieves the public key from the vendor certificate
		PublicKey key = vendorCert.getPublicKey();
			
		try
		{
		
			// Passes only if the user certificate was signed with the vendor certificate's key.
			userCert.verify(key);
		
		}
		catch(CertificateException exception)
		{
			error = 8;
		}
		catch(InvalidKeyException exception)
		{
			error = 9;
		}
		catch(SignatureException exception)
		{
			error = 10;
		}
		catch(NoSuchAlgorithmException exception)
		{
			error = 11;
		}
		catch(NoSuchProviderException exception)
		{
			error = 12;
		}
				
		if(getLicenseField("cn").equals("invalid")==true)
		{
			
			//invalid certificate common name
			error = 13;
			
		}
		else
		{
				
			// Each part must equal the expected constant exactly, including case.
			if(getLicenseField("product").equals(product)==false)
			{
				error = 14;
			}
				
			if(getLicenseField("module").equals(module)==false)
			{
				error = 15;
			}
					
		if(getLicenseField("feature").equals(feature)==false)
			{
				error = 16;
			}
				
		}
	
		if(error != 0)
		{
				
			System.out.println("Certificate verfication error code: "+error);
			System.exit(1);
			
		}
		
	}
	
	/**
	 * Rereads user.cer on every call. Returns null when the subject has no CN or the field was not
	 * set. A valid CN looks like SA-IPFILTER-FULL: licensee name, where the first three parts are
	 * word characters only.
	 */
	public static String getLicenseField(String field)
	{
	
		//X509 certificate objects
		X509Certificate userCert = null;
			
		//regular expression used to parse license string
		Pattern pattern1 = Pattern.compile("(\\w+)-(\\w+)-(\\w+):\\s+(.+)");
		
		//generates X509 certificate objects from certificate files
		try
		{
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			userCert = (X509Certificate)certificateFactory.generateCertificate(new FileInputStream(userCertFile));
		}
		catch(Exception exception)
		{}
		
		//stores certificate fields in a HashTable
		Hashtable certDN = new Hashtable();
		Hashtable certFields = new Hashtable();
		
		//gets the distinguished name of the certificate and splits it into fields
		String[] fields = userCert.getSubjectDN().getName().split(",");
			
		for(int i=0; i < fields.length; i++)
		{
		
			//stores the X509 certificate name-value pair removing leading white space
			String[] pair = fields[i].split("=");
			// Each comma-separated part must contain '='. Only leading whitespace is removed from
			// the name, and a repeated name keeps the last value.
			certDN.put(pair[0].replaceAll("^\\s+",""), pair[1]);
			
		}
			
		if(certDN.containsKey("CN"))
		{
			
			Matcher matcher1 = pattern1.matcher((String)certDN.get("CN"));
			
			//regular expression check
			if(matcher1.matches())
			{
				
				certFields.put("cn", "valid");
				certFields.put("product", matcher1.group(1));
				certFields.put("module", matcher1.group(2));
				certFields.put("feature", matcher1.group(3));
				certFields.put("licensee", matcher1.group(4));
				
			}
			else
			{
				certFields.put("cn", "invalid");
			}
			
		}
			
		if(certFields.containsKey(field))
		{
		
			return (String)certFields.get(field);
		
		}
			
		return null;
	
	}
	
}
