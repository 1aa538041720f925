/*
 * Turns key-container and PKI files, both ASN.1 DER, into Java key, certificate and CRL objects
 * held in one shared instance. setMGDKeyStore finds the files under a directory and passes the
 * certificate files to setBlobPKI and the key file to setBlob, though either parser can also be
 * called directly. setBlobPKI walks the tree and stores user certificates, their key OIDs, the CA
 * certificate and the CRL by attribute name. setBlob picks exchange and signing key pairs by OID
 * and byte length, building them with the Bouncy Castle provider. The getters and getStoreMGD read
 * whatever the latest parses left in the fields, so the PKI file and the key file must both be
 * parsed before getStoreMGD can return a key store.
 */
package kz.prilano.gost94.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DEREnumerated;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.cryptopro.GOST3410NamedParameters;
import org.bouncycastle.asn1.cryptopro.GOST3410ParamSetParameters;
import org.bouncycastle.asn1.cryptopro.GOST3410PublicKeyAlgParameters;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.jce.spec.GOST3410PublicKeySpec;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Every parse writes into instance fields and nothing clears them between calls, so values from an
 * earlier file stay until a later file supplies the same kind of item.
 */
public class ConvertToJava {

	/**
	 * Set by getSequence to the printable string that directly follows an enumerated value of 1.
	 */
	private String Name = "";
	/**
	 * The exchange pair is the first public key of at least 64 bytes and the first 32-byte private
	 * key seen in a key file.
	 */
	private PrivateKey privKeyExch = null;
	private PublicKey pubKeyExch = null;
	/**
	 * Holds the last OID met while walking a key file; getPrivKey and getPublicKey branch on this
	 * field.
	 */
	private String oidExch;
	/**
	 * The signing pair comes from every public or private key after the first of its kind, so the
	 * last one seen wins.
	 */
	private PrivateKey privKeySign = null;
	private PublicKey pubKeySign = null;
	/**
	 * Raw bytes of the signing public key, in a separate array, returned by getSerial.
	 */
	private byte publicKey[] = null;
	private String oidSign;
	private boolean isExchPub = false;
	private boolean isExchPriv = false;
	/**
	 * The first value of a userCertificate set goes to userCertificate1 and every later one to
	 * userCertificate2, so with three values the third replaces the second.
	 */
	private byte userCertificate1[] = null;
	private String userCertOID1;
	private byte userCertificate2[] = null;
	private String userCertOID2;
	private byte caCertificate[] = null;
	private byte crl[] = null;
	/**
	 * Set true after a userCertificate attribute and false after a CA certificate, so a keyOID
	 * attribute is read only while it follows user certificates.
	 */
	private boolean isUser = false;
	private static ConvertToJava ConvertToJavainstance = null;

	/**
	 * Created on the first call; every later call returns the same object and therefore the same
	 * stored keys.
	 */
	public static ConvertToJava getInstance() {
		if (ConvertToJavainstance == null)
			ConvertToJavainstance = new ConvertToJava();
		return ConvertToJavainstance;
	}

	private String getPathCert(String sPath, String sDir) throws IOException {
		String pathToCert = "";
		File f = new File(sPath + sDir);
		if (f.exists() && f.isDirectory()) {
			String[] list = f.list();
			for (int i = 0; i < list.length; i++) {
				if ((new File(sPath + sDir + "/" + list[i])).isFile() &&
					(new File(sPath + sDir + "/" + list[i])).length() > 500) {
					pathToCert = sPath + sDir + "/" + list[i];
				}
			}
		}
		return pathToCert;
	}

	/**
	 * Запись закрытого ключа и сертификатов открытых ключей из хранилища МГД
	 * @param sPath
	 */
	public void setMGDKeyStore(String sPath) throws Exception {
		// The directory names are joined to sPath by plain concatenation, so "/store" becomes
		// "/store/My" and "/store/Root".
		String My = "/My";
		String Root = "/Root";
		String pathKey = "";
		String pathMyCert = "";
		String pathRootCert = "";
		try {
			pathMyCert = getPathCert(sPath, My);
			pathRootCert = getPathCert(sPath, Root);

			// закрытый ключ
			File fileKey = new File(sPath + "/MGD00001.bin");
			// The private key is looked for only under this one fixed file name.
			if (fileKey.exists()) {
				pathKey = sPath + "/MGD00001.bin";
			} else {
				throw new Exception("\u0420\u045c\u0420\u00b5 \u0420\u0405\u0420\u00b0\u0420\u2116\u0420\u0491\u0420\u00b5\u0420\u0405 \u0421\u201e\u0420\u00b0\u0420\u2116\u0420\u00bb \u0421\u0403 \u0420\u0454\u0420\u00bb\u0421\u040b\u0421\u2021\u0420\u0455\u0420\u0458");
			}
			// An empty path from getPathCert names no existing file, so a missing certificate also
			// ends here.
			if (!(new File(pathMyCert).exists())) {
				throw new Exception("\u0420\u045c\u0420\u00b5 \u0420\u0405\u0420\u00b0\u0420\u2116\u0420\u0491\u0420\u00b5\u0420\u0405 \u0421\u0403\u0420\u0455\u0420\u00b1\u0421\u0403\u0421\u201a\u0420\u0406\u0420\u00b5\u0420\u0405\u0420\u0405\u0421\u2039\u0420\u2116 \u0421\u0403\u0420\u00b5\u0421\u0402\u0421\u201a\u0420\u0451\u0421\u201e\u0420\u0451\u0420\u0454\u0420\u00b0\u0421\u201a");
			}
			if (!(new File(pathRootCert).exists())) {
				throw new Exception(
						"\u0420\u045c\u0420\u00b5 \u0420\u0405\u0420\u00b0\u0420\u2116\u0420\u0491\u0420\u00b5\u0420\u0405 \u0421\u0403\u0420\u00b5\u0421\u0402\u0421\u201a\u0420\u0451\u0421\u201e\u0420\u0451\u0420\u0454\u0420\u00b0\u0421\u201a \u0420\u00a6\u0420\u00b5\u0420\u0405\u0421\u201a\u0421\u0402\u0420\u00b0 \u0420\u040e\u0420\u00b5\u0421\u0402\u0421\u201a\u0420\u0451\u0421\u201e\u0420\u0451\u0420\u0454\u0420\u00b0\u0421\u2020\u0420\u0451\u0420\u0451");
			}

			// Once the three checks pass, all three paths are non-empty, so this block runs
			// whenever no exception was thrown.
			if (pathMyCert.length() != 0 && pathRootCert.length() != 0
					&& pathKey.length() != 0) {

				// Both certificate files go through setBlobPKI and write to the same fields, so
				// items found in the Root file replace items of the same kind from the My file.
				FileInputStream fisMyCert = new FileInputStream(pathMyCert);
				byte[] b = new byte[fisMyCert.available()];
				fisMyCert.read(b);
				fisMyCert.close();
				setBlobPKI(b);

				FileInputStream fisRootCert = new FileInputStream(pathRootCert);
				b = new byte[fisRootCert.available()];
				fisRootCert.read(b);
				fisRootCert.close();
				setBlobPKI(b);

				FileInputStream fisKey = new FileInputStream(pathKey);
				b = new byte[fisKey.available()];
				fisKey.read(b);
				fisKey.close();
				setBlob(b);
			}
		} catch (Exception e) {
			// The error is printed and then rethrown, so the caller still sees it.
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Преобразование бинарного файла закрытого ключа
	 * @param b
	 */
	public void setBlob(byte[] b) {
		// Each key file starts with its own exchange pair.
		isExchPub = false;
		isExchPriv = false;
		try {
			DERObject o = null;
			// Reads only the first top-level object and casts it to a sequence; a parse or cast
			// failure is printed and swallowed, leaving whatever fields were already set.
			ASN1StreamParser aIn = new ASN1StreamParser(b);
			ASN1SequenceParser s1 = (ASN1SequenceParser) aIn.readObject();
			o = s1.getDERObject();
			// The vector holds exactly one element, so the loop runs once on the top-level
			// sequence.
			DEREncodableVector dev = new DEREncodableVector();
			dev.add(o);
			for (int i = 0; i != dev.size(); i++) {
				DERSequence asn1 = (DERSequence) DERSequence.getInstance(dev.get(i));
				getSequence(asn1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Преобразование PKI файла
	 * @param b
	 */

	public void setBlobPKI(byte[] b) {
		try {
			DERObject o = null;
			ASN1StreamParser aIn = new ASN1StreamParser(b);
			// Like setBlob, any failure part way through is printed and swallowed, keeping the
			// fields filled before it.
			ASN1SequenceParser s1 = (ASN1SequenceParser) aIn.readObject();
			o = s1.getDERObject();
			DEREncodableVector dev = new DEREncodableVector();
			dev.add(o);
			for (int i = 0; i != dev.size(); i++) {
				DERSequence asn1 = (DERSequence) DERSequence.getInstance(dev.get(i));
				getSequencePKI(asn1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null until setBlob has seen a second public key, since the first becomes the
	 * exchange key.
	 */
	public PublicKey getPublicKey() {
		return pubKeySign;
	}
	
	public PrivateKey getPrivateKey() {
		return privKeySign;
	}
	
	public byte[] getSerial() {
		return publicKey;
	}
	
	/**
	 * Получение сертификата открытого ключа
	 * @return
	 * @throws CertificateException
	 * @throws NoSuchProviderException
	 */
	@SuppressWarnings("deprecation")
	public X509Certificate getCertificate() throws CertificateException, NoSuchProviderException {
		// userCertificate1 must have been filled by setBlobPKI beforehand.
		CertificateFactory cf = CertificateFactory.getInstance("X.509",BouncyCastleProvider.PROVIDER_NAME);
		ByteArrayInputStream bais = new ByteArrayInputStream(userCertificate1);
		X509Certificate cert = (X509Certificate) cf.generateCertificate(bais);
		return cert;
	}

	@SuppressWarnings("deprecation")
	public X509Certificate getCACertificate() throws CertificateException, NoSuchProviderException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509",BouncyCastleProvider.PROVIDER_NAME);
		// Needs caCertificate from a PKI file that had a CA certificate attribute.
		ByteArrayInputStream bais = new ByteArrayInputStream(caCertificate);
		X509Certificate cert = (X509Certificate) cf.generateCertificate(bais);
		return cert;
	}
	
	@SuppressWarnings("deprecation")
	public X509CRL getCRL() throws CRLException, CertificateException, NoSuchProviderException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509",BouncyCastleProvider.PROVIDER_NAME);
		// Needs crl from a certificateRevocationList attribute; the factory is the same X.509
		// factory used for certificates.
		ByteArrayInputStream bais = new ByteArrayInputStream(crl);
		X509CRL x509crl = (X509CRL) cf.generateCRL(bais);
		return x509crl;
	}
	
	public byte[] getStoreMGD(String password, String alias, String sProvider) {
		byte res[] = null;
		// Picks the user certificate whose keyOID matches this OID; if both match the second wins,
		// and if neither does the result is null.
		if ("1.3.6.1.4.1.6801.1.2.2".equals(userCertOID1)) {
			res = getStore(password, alias, sProvider, userCertificate1);
		}
		if ("1.3.6.1.4.1.6801.1.2.2".equals(userCertOID2)) {
			res = getStore(password, alias, sProvider, userCertificate2);
		}
		return res;
	}
	
	@SuppressWarnings("deprecation")
	public byte[] getStore(String password, String alias, String sProvider, byte[] cert) {
		byte res[] = null;
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509", BouncyCastleProvider.PROVIDER_NAME);
			ByteArrayInputStream bais = new ByteArrayInputStream(cert);
			X509Certificate X509cert = (X509Certificate) cf.generateCertificate(bais);
			Certificate[] chain = new Certificate[1]; // save certificate chain
			chain[0] = X509cert;
			KeyStore store = KeyStore.getInstance(sProvider, BouncyCastleProvider.PROVIDER_NAME);
			// Loading with no stream starts an empty store, which must happen before an entry can
			// be set.
			store.load(null, null);
			char[] pass = password.toCharArray();
			store.setKeyEntry(alias, privKeySign, pass, chain);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			store.store(baos, pass);
			res = baos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * The checks do not stop at the first match, so a later match overrides an earlier one. 0
	 * means the type is unrecognised. Callers use codes 1, 2, 3, 5 and 6.
	 */
	private int getType(Object elementsObj) {
		int code = 0;
		try {
			if (elementsObj instanceof ASN1Sequence) {
				code = 1;
			}
			if (elementsObj instanceof DERObjectIdentifier) {
				// OID
				code = 2;
			}
			if (elementsObj instanceof DEROctetString) {
				// Octet
				code = 3;
			}
			if (elementsObj instanceof DERGeneralizedTime) {
				// Time
				code = 4;
			}
			if (elementsObj instanceof DERPrintableString ) {
				// String
				code = 5;
			}
			if (elementsObj instanceof DEREnumerated) {
				// Enumerated
				code = 6;
			}
			if (elementsObj instanceof DERBitString) {
				// bits
				code = 7;
			}
			if (elementsObj instanceof DERTaggedObject) {
				// explicit tag
				code = 8;
			}
			if (elementsObj instanceof DERInteger) {
				// Integer
				code = 9;
			}
			if (elementsObj instanceof DERSet) {
				// Set
				code = 10;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return code;
	}

	/**
	 * Octet strings act as attribute names, and the element right after a recognised name is taken
	 * as a DERSet of its values; reading it through e moves the outer loop past it.
	 */
	private boolean getSequencePKI(DERSequence asn1) {
		boolean res = false;
		Enumeration e = asn1.getObjects();
		while (e.hasMoreElements()) {
			Object elementsObj = e.nextElement();
			int type = getType(elementsObj);
			if (type == 1) { // ASN1Sequence
				getSequencePKI((DERSequence) elementsObj);
			}
			if (type == 3) { // Octet String
				byte[] octets = ((ASN1OctetString) elementsObj).getOctets();
				// The name is decoded with the platform's default charset and compared exactly,
				// with only the CA name accepted in two spellings.
				String ret = new String(octets);
				if (ret.compareTo("userCertificate") == 0) {
					int count = 1;
					isUser = true;
					// If the next element is not a DERSet the cast fails and the exception ends
					// the whole walk in setBlobPKI.
					DERSet set = (DERSet) e.nextElement();
					Enumeration setEnum = set.getObjects();
					while (setEnum.hasMoreElements()) {
						if (count == 1) {
							userCertificate1 = ((ASN1OctetString) (setEnum.nextElement())).getOctets();
						} else {
							userCertificate2 = ((ASN1OctetString) (setEnum.nextElement())).getOctets();
						}
						count++;
					}
				}
				// A keyOID that follows a CACertificate attribute is skipped because isUser is
				// false then.
				if (ret.compareTo("keyOID") == 0 && isUser) {
					int count = 1;
					DERSet set = (DERSet) e.nextElement();
					Enumeration setEnum = set.getObjects();
					while (setEnum.hasMoreElements()) {
						if (count == 1) {
							userCertOID1 = new String(((ASN1OctetString) (setEnum.nextElement())).getOctets());
						} else {
							userCertOID2 = new String(((ASN1OctetString) (setEnum.nextElement())).getOctets());
						}
						count++;
					}
				} 
				if (ret.compareTo("CACertificate") == 0 || ret.compareTo("caCertificate") == 0) {
					isUser = false;
					DERSet set = (DERSet) e.nextElement();
					Enumeration setEnum = set.getObjects();
					while (setEnum.hasMoreElements()) {
						// Only the last value in the set stays in caCertificate.
						caCertificate = ((ASN1OctetString) (setEnum.nextElement())).getOctets();
					}
				}
				if (ret.compareTo("certificateRevocationList") == 0) {
					Enumeration setEnum = ((DERSet) e.nextElement()).getObjects();
					while (setEnum.hasMoreElements()) {
						// As with the CA certificate, the last CRL in the set is kept.
						crl = ((ASN1OctetString) (setEnum.nextElement())).getOctets();
					}
				}
			}
		}
		return res;
	}

	/**
	 * Walks the key file recursively; when it meets one of the two recognised OIDs it drains every
	 * remaining element of that same sequence, so the outer loop also ends there.
	 */
	private boolean getSequence(DERSequence asn1) {
		boolean res = false;
		Enumeration e = asn1.getObjects();
		while (e.hasMoreElements()) {
			Object elementsObj = e.nextElement();
			int type = getType(elementsObj);
			if (type == 1) { // ASN1Sequence
				getSequence((DERSequence) elementsObj);
			}
			if (type == 6) { // Enumerated
				if (((DEREnumerated) elementsObj).getValue().compareTo(
						BigInteger.ONE) == 0) {
					if (e.hasMoreElements()) {
						Object elementsObjName = e.nextElement();
						int typeName = getType(elementsObjName);
						if (typeName == 5) // printablestring
						{
							// Name keeps its earlier value if the next element is missing or not a
							// printable string.
							Name = elementsObjName.toString();
						}
					}
				}
			}
			if (type == 2) { // OID
				// Every OID is stored, recognised or not, and the key builders later read the last
				// one stored.
				oidExch = elementsObj.toString();
				if (oidExch.compareTo("1.3.6.1.4.1.6801.1.5.8") == 0 || oidExch.compareTo("1.3.6.1.4.1.6801.1.5.2") == 0) {
					while (e.hasMoreElements()) {
						Object elementsObjKeys = e.nextElement();
						int typeKeys = getType(elementsObjKeys);
						// Only octet strings are classed, and only by length: at least 64 bytes is
						// a public key, exactly 32 is a private key, and any other length is
						// skipped.
						if (typeKeys == 3) // Octet String
						{
							byte[] octets = ((ASN1OctetString) elementsObjKeys).getOctets();
							if (octets.length >= 64) // публичный ключ не менее
														// 512 бит
							{
								// Order matters here. The first public key seen becomes the
								// exchange key and every later one becomes the signing key. setBlob
								// resets the isExch flags for each key file.
								if (isExchPub == false) {
									pubKeyExch = getPublicKey(octets, oidExch);
									isExchPub = true;
								} else {
									// The bytes go into a new array, so publicKey is its own copy
									// of the signing key's raw form.
									publicKey = new byte[octets.length];
									for (int i = 0; i < octets.length; i++) {
										publicKey[i] = octets[i];
									}
									pubKeySign = getPublicKey(octets, oidExch);
								}
							} 
							if (octets.length == 32) // приватный ключ
							{
								if (isExchPriv == false) {
									privKeyExch = getPrivKey(octets, oidExch);
									isExchPriv = true;
								} else {
									privKeySign = getPrivKey(octets, oidExch);
								}
							}
						}
					}
				}
			}
		}
		return res;
	}
		
	/**
	 * Builds a key only for the two recognised OIDs, choosing by oidExch; any other OID or any
	 * failure returns null.
	 */
	private PrivateKey getPrivKey(byte[] privKey, String oidKey) {
		PrivateKey privateKey = null;
		try {
			if (oidExch.compareTo("1.3.6.1.4.1.6801.1.5.8") == 0) {
				BigInteger p = new BigInteger ("115792089237316195423570985008687907853269984665640564039457584007913129639319");
				BigInteger q = new BigInteger ("115792089237316195423570985008687907853073762908499243225378155805079068850323");
				BigInteger a = new BigInteger ("115792089237316195423570985008687907853269984665640564039457584007913129639316");
				BigInteger b = new BigInteger ("166");
				BigInteger y2 = new BigInteger ("64033881142927202683649881450433473985931760268884941288852745803908878638612");
				// The curve takes the same constants as getPublicKey. The base point has x = 1.
				// Both methods must keep identical values, or the private and public keys will not
				// pair.
				ECCurve.Fp curve = new ECCurve.Fp(p, a, b);
				ECParameterSpec  ecSpec = new ECParameterSpec(curve,new ECPoint.Fp(curve,new ECFieldElement.Fp(curve.getQ(), BigInteger.ONE),new ECFieldElement.Fp(curve.getQ(), y2)),q);
				// The bytes pass through UtilCM.inverseCopyByte and are then read with signum 1,
				// so the scalar is never negative.
				byte[] arrX = UtilCM.inverseCopyByte(privKey, 0, privKey.length);
				ECPrivateKeySpec priKey = new ECPrivateKeySpec(new BigInteger(1,arrX),ecSpec);
				privateKey = KeyFactory.getInstance("ECGOST3410",BouncyCastleProvider.PROVIDER_NAME).generatePrivate(priKey);
			}
			if (oidExch.compareTo("1.3.6.1.4.1.6801.1.5.2") == 0) {
				// The key is built from PKCS#8 so that it carries its parameter set's OID, which its
				// encoding needs. The provider reads the stored bytes little-endian.
				PrivateKeyInfo priKey = new PrivateKeyInfo(new AlgorithmIdentifier(CryptoProObjectIdentifiers.gostR3410_94, new GOST3410PublicKeyAlgParameters(CryptoProObjectIdentifiers.gostR3410_94_CryptoPro_A, CryptoProObjectIdentifiers.gostR3411_94_CryptoProParamSet)), new DEROctetString(privKey));
				// The PKCS#8 structure is DER-encoded and handed to the GOST3410 key factory to
				// parse.
				privateKey = KeyFactory.getInstance("GOST3410",BouncyCastleProvider.PROVIDER_NAME).generatePrivate(new PKCS8EncodedKeySpec(priKey.getEncoded()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return privateKey;
	}
	
	/**
	 * Same branching and null results as getPrivKey; the 64-byte and larger inputs from
	 * getSequence arrive here.
	 */
	private PublicKey getPublicKey(byte[] publicKey, String oidKey) {
		PublicKey pubKey = null;
		try {
			if (oidExch.compareTo("1.3.6.1.4.1.6801.1.5.8") == 0) {
				BigInteger p = new BigInteger("115792089237316195423570985008687907853269984665640564039457584007913129639319");
				BigInteger q = new BigInteger("115792089237316195423570985008687907853073762908499243225378155805079068850323");
				BigInteger a = new BigInteger("115792089237316195423570985008687907853269984665640564039457584007913129639316");
				BigInteger b = new BigInteger("166");
				BigInteger y2 = new BigInteger("64033881142927202683649881450433473985931760268884941288852745803908878638612");
				ECCurve.Fp curve = new ECCurve.Fp(p, a, b);
				ECParameterSpec  ecSpec = new ECParameterSpec(curve,new ECPoint.Fp(curve,new ECFieldElement.Fp(curve.getQ(), BigInteger.ONE),new ECFieldElement.Fp(curve.getQ(),y2)),q);
				GammaGOST3410PublicKey gammagost3410 = GammaGOST3410PublicKey.getInstance();
				gammagost3410.setKey(publicKey);
				// The point coordinates come from the shared GammaGOST3410PublicKey instance that
				// setKey just loaded. Both coordinates are reduced modulo p.
				ECPublicKeySpec pubKeySpec = new ECPublicKeySpec(new ECPoint.Fp(curve,new ECFieldElement.Fp(p, gammagost3410.getKeyX()),new ECFieldElement.Fp(p, gammagost3410.getKeyY())),ecSpec);
				pubKey = KeyFactory.getInstance("ECGOST3410",BouncyCastleProvider.PROVIDER_NAME).generatePublic(pubKeySpec);
			}
			if (oidExch.compareTo("1.3.6.1.4.1.6801.1.5.2") == 0) {
				byte[] arrY = UtilCM.inverseCopyByte(publicKey, 0, publicKey.length);
				// Always uses the CryptoPro A parameter set, the same one getPrivKey writes into
				// its PKCS#8 wrapper, so both halves of a pair share p, q and a.
				GOST3410ParamSetParameters Param = GOST3410NamedParameters.getByOID(CryptoProObjectIdentifiers.gostR3410_94_CryptoPro_A);
				GOST3410PublicKeySpec pubKeySpec = new GOST3410PublicKeySpec(new BigInteger(1,arrY),Param.getP(), Param.getQ(), Param.getA());
				pubKey = KeyFactory.getInstance("GOST3410",BouncyCastleProvider.PROVIDER_NAME).generatePublic(pubKeySpec);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pubKey;
	}
}
