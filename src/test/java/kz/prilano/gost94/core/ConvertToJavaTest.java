/*
 * These tests build MGD data in memory with Bouncy Castle and feed it to ConvertToJava through
 * setBlob, setBlobPKI or setMGDKeyStore, then check what comes back. The data consists of GOST key
 * pairs, a key blob, and PKI files holding certificates and a CRL. A CA key pair and certificate
 * are made once in the static block, and cert() and rootPki() sign everything with that CA key.
 * writeMgd lays out a whole folder (MGD00001.bin, My/user.pki, Root/ca.pki), which the folder and
 * key store tests load. Keys are compared by signing with one side and verifying with the other,
 * since generated and loaded key objects need not be equal.
 */
package kz.prilano.gost94.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.DEREnumerated;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.jce.interfaces.GOST3410PrivateKey;
import org.bouncycastle.jce.interfaces.GOST3410PublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.GOST3410ParameterSpec;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConvertToJavaTest {

	/**
	 * EC makes pair() use the ECGOST3410 generator on the CryptoPro-A curve; any other OID, GOST94
	 * included, gets the GOST3410 generator.
	 */
	static final String EC = "1.3.6.1.4.1.6801.1.5.8";
	static final String GOST94 = "1.3.6.1.4.1.6801.1.5.2";
	static final X500Principal CA_NAME = new X500Principal("CN=Test CA");
	static KeyPair ca;
	static X509Certificate caCert;

	static {
		// The provider must be registered before pair() and cert() ask for "BC".
		Security.addProvider(new BouncyCastleProvider());
		try {
			ca = pair(EC);
			caCert = cert(CA_NAME, ca.getPublic(), 1);
		} catch (Exception e) {
			// A failure here would otherwise leave ca and caCert null for every test.
			throw new ExceptionInInitializerError(e);
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static KeyPair pair(String oid) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance(EC.equals(oid) ? "ECGOST3410" : "GOST3410", "BC");
		g.initialize(EC.equals(oid) ? new ECGenParameterSpec("GostR3410-2001-CryptoPro-A")
				: new GOST3410ParameterSpec(CryptoProObjectIdentifiers.gostR3410_94_CryptoPro_A.getId()));
		return g.generateKeyPair();
	}

	/**
	 * The issuer is always CA_NAME and the signer always the CA key, so caCert (serial 1) is
	 * self-signed and every other certificate chains to it. Validity runs from one minute before
	 * now to one day after.
	 */
	static X509Certificate cert(X500Principal subject, PublicKey key, int serial) throws Exception {
		X509V3CertificateGenerator g = new X509V3CertificateGenerator();
		g.setSerialNumber(BigInteger.valueOf(serial));
		g.setIssuerDN(CA_NAME);
		g.setSubjectDN(subject);
		g.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		g.setNotAfter(new Date(System.currentTimeMillis() + 86400000));
		g.setPublicKey(key);
		g.setSignatureAlgorithm("GOST3411withECGOST3410");
		return g.generate(ca.getPrivate(), "BC");
	}

	/** The unsigned number in len bytes, little-endian. */
	static byte[] le(BigInteger v, int len) {
		// toByteArray is big-endian and may carry a leading zero sign byte. Reversing puts that
		// byte last, past len, where the bound drops it. For example, a 32-byte value with its top
		// bit set gives 33 bytes, and only the low 32 are kept. Shorter values leave the high
		// bytes zero.
		byte[] be = v.toByteArray();
		byte[] res = new byte[len];
		for (int i = 0; i < len && i < be.length; i++) {
			res[i] = be[be.length - 1 - i];
		}
		return res;
	}

	static byte[] pub(KeyPair kp) {
		// A GOST 94 public key is Y alone in 128 bytes. An EC key is X then Y, 32 bytes each, the
		// halves that GammaGOST3410PublicKey.setKey splits.
		if (kp.getPublic() instanceof GOST3410PublicKey) {
			return le(((GOST3410PublicKey) kp.getPublic()).getY(), 128);
		}
		ECPublicKey k = (ECPublicKey) kp.getPublic();
		byte[] res = new byte[64];
		System.arraycopy(le(k.getW().getAffineX(), 32), 0, res, 0, 32);
		System.arraycopy(le(k.getW().getAffineY(), 32), 0, res, 32, 32);
		return res;
	}

	static byte[] priv(KeyPair kp) {
		PrivateKey k = kp.getPrivate();
		// Either kind of private scalar is written as 32 little-endian bytes.
		return le(k instanceof ECPrivateKey ? ((ECPrivateKey) k).getS() : ((GOST3410PrivateKey) k).getX(), 32);
	}

	/** MGD00001.bin: ENUMERATED 1, the name, then the exchange and the signing pair. */
	static byte[] keyBlob(String oid, KeyPair[] pairs) throws Exception {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DEREnumerated(1));
		v.add(new DERPrintableString("test"));
		// pairs[0] is the exchange pair and pairs[1] the signing pair. Each pair becomes
		// SEQUENCE(OID, public bytes, private bytes).
		for (KeyPair kp : pairs) {
			ASN1EncodableVector k = new ASN1EncodableVector();
			k.add(new DERObjectIdentifier(oid));
			k.add(new DEROctetString(pub(kp)));
			k.add(new DEROctetString(priv(kp)));
			v.add(new DERSequence(k));
		}
		return new DERSequence(v).getEncoded();
	}

	/** A PKI file: label, then the SET of its values in the order given. */
	static byte[] pki(Object... parts) throws Exception {
		ASN1EncodableVector v = new ASN1EncodableVector();
		// parts alternate a String label and a byte[][] of values. An odd count fails on parts[i +
		// 1].
		for (int i = 0; i < parts.length; i += 2) {
			v.add(new DEROctetString(((String) parts[i]).getBytes()));
			ASN1EncodableVector set = new ASN1EncodableVector();
			for (byte[] b : (byte[][]) parts[i + 1]) {
				set.add(new DEROctetString(b));
			}
			// BERSet keeps the order; getDEREncoded writes it with definite lengths.
			v.add(new BERSet(set));
		}
		return new DERSequence(v).getDEREncoded();
	}

	static byte[] userPki(KeyPair[] p) throws Exception {
		// The exchange certificate (serial 2) comes first and the signing one (serial 3) second,
		// and the keyOID values follow the same order. The tests expect getCertificate to return
		// the first, CN=Exchange.
		return pki("userCertificate", new byte[][] { cert(new X500Principal("CN=Exchange"), p[0].getPublic(), 2).getEncoded(),
				cert(new X500Principal("CN=Signing"), p[1].getPublic(), 3).getEncoded() },
				"keyOID", new byte[][] { "1.3.6.1.4.1.6801.1.2.1".getBytes(), "1.3.6.1.4.1.6801.1.2.2".getBytes() });
	}

	/** The CA certificate and a CRL that revokes serials 5 and 7. */
	static byte[] rootPki() throws Exception {
		X509V2CRLGenerator g = new X509V2CRLGenerator();
		g.setIssuerDN(CA_NAME);
		g.setThisUpdate(new Date());
		g.setNextUpdate(new Date(System.currentTimeMillis() + 86400000));
		// Both entries use reason code 1. The CRL is signed by the CA key, so its issuer matches
		// caCert.
		g.addCRLEntry(BigInteger.valueOf(5), new Date(), 1);
		g.addCRLEntry(BigInteger.valueOf(7), new Date(), 1);
		g.setSignatureAlgorithm("GOST3411withECGOST3410");
		return pki("caCertificate", new byte[][] { caCert.getEncoded() },
				"certificateRevocationList", new byte[][] { g.generate(ca.getPrivate(), "BC").getEncoded() });
	}

	/** Writes an MGD folder and returns its exchange and signing pairs. */
	static KeyPair[] writeMgd(File dir, String oid) throws Exception {
		// Index 0 is the exchange pair and index 1 the signing pair, as keyBlob and userPki
		// expect.
		KeyPair[] p = { pair(oid), pair(oid) };
		new File(dir, "My").mkdirs();
		new File(dir, "Root").mkdirs();
		Files.write(new File(dir, "MGD00001.bin").toPath(), keyBlob(oid, p));
		Files.write(new File(dir, "My/user.pki").toPath(), userPki(p));
		Files.write(new File(dir, "Root/ca.pki").toPath(), rootPki());
		return p;
	}

	static boolean verifies(String alg, PrivateKey priv, PublicKey pub) throws Exception {
		// The result is true only when pub belongs to priv. Any mismatch in how the loader decoded
		// a key breaks the signature check.
		Signature s = Signature.getInstance(alg, "BC");
		s.initSign(priv);
		s.update("data".getBytes());
		byte[] sig = s.sign();
		s.initVerify(pub);
		s.update("data".getBytes());
		return s.verify(sig);
	}

	void checkKeyBlob(String oid, String alg) throws Exception {
		KeyPair[] p = { pair(oid), pair(oid) };
		ConvertToJava c = new ConvertToJava();
		// Both directions are checked: the loaded private key against the generated public key,
		// and the generated private key against the loaded public key. getSerial must return the
		// signing pair's public blob bytes unchanged.
		c.setBlob(keyBlob(oid, p));
		assertTrue(verifies(alg, c.getPrivateKey(), p[1].getPublic()));
		assertTrue(verifies(alg, p[1].getPrivate(), c.getPublicKey()));
		assertArrayEquals(pub(p[1]), c.getSerial());
	}

	@Test
	public void ecKeyBlobGivesTheSigningPair() throws Exception {
		checkKeyBlob(EC, "GOST3411withECGOST3410");
	}

	@Test
	public void gost94KeyBlobGivesTheSigningPair() throws Exception {
		checkKeyBlob(GOST94, "GOST3411withGOST3410");
	}

	@Test
	public void pkiBlobsGiveCertificatesAndCrl() throws Exception {
		ConvertToJava c = new ConvertToJava();
		// Two calls add to one object: the user file supplies the certificate, and the root file
		// supplies the CA certificate and CRL.
		c.setBlobPKI(userPki(new KeyPair[] { pair(EC), pair(EC) }));
		c.setBlobPKI(rootPki());
		assertEquals(new X500Principal("CN=Exchange"), c.getCertificate().getSubjectX500Principal());
		assertEquals(caCert, c.getCACertificate());
		X509CRL crl = c.getCRL();
		assertEquals(CA_NAME, crl.getIssuerX500Principal());
		// Exactly the two entries from rootPki, serials 5 and 7.
		assertEquals(2, crl.getRevokedCertificates().size());
		assertNotNull(crl.getRevokedCertificate(BigInteger.valueOf(5)));
		assertNotNull(crl.getRevokedCertificate(BigInteger.valueOf(7)));
	}

	@Test
	public void mgdFolderLoadsKeysCertificatesAndCrl() throws Exception {
		// Left in target/ for the README's example.
		File dir = new File("target/mgd");
		KeyPair[] p = writeMgd(dir, EC);
		ConvertToJava c = new ConvertToJava();
		c.setMGDKeyStore(dir.getPath());
		// The loaded key must pair with p[1], the signing key, not the exchange key.
		assertTrue(verifies("GOST3411withECGOST3410", c.getPrivateKey(), p[1].getPublic()));
		assertEquals(new X500Principal("CN=Exchange"), c.getCertificate().getSubjectX500Principal());
		assertEquals(caCert, c.getCACertificate());
		assertEquals(CA_NAME, c.getCRL().getIssuerX500Principal());

		// A folder without the key blob must make setMGDKeyStore throw. Any Exception type passes.
		File noKey = tmp.newFolder();
		writeMgd(noKey, EC);
		new File(noKey, "MGD00001.bin").delete();
		try {
			new ConvertToJava().setMGDKeyStore(noKey.getPath());
			fail();
		} catch (Exception expected) {
		}
	}

	void checkStore(String oid, String alg, String type, boolean onlySigning) throws Exception {
		File dir = tmp.newFolder();
		KeyPair[] p = writeMgd(dir, oid);
		if (onlySigning) {
			// One certificate and one keyOID, then the CA's: the second keyOID stays unset.
			Files.write(new File(dir, "My/user.pki").toPath(), pki("userCertificate", new byte[][] { cert(new X500Principal("CN=Signing"), p[1].getPublic(), 3).getEncoded() },
					"keyOID", new byte[][] { "1.3.6.1.4.1.6801.1.2.2".getBytes() }, "caCertificate", new byte[][] { caCert.getEncoded() }));
		}
		ConvertToJava c = new ConvertToJava();
		c.setMGDKeyStore(dir.getPath());
		// getStoreMGD takes password, alias and type in that order. The same password must reload
		// the store and unlock the key under "sign".
		KeyStore ks = KeyStore.getInstance(type, "BC");
		ks.load(new ByteArrayInputStream(c.getStoreMGD("secret", "sign", type)), "secret".toCharArray());
		X509Certificate cert = (X509Certificate) ks.getCertificate("sign");
		// Even with both pairs present, the entry must carry the signing certificate, not the
		// exchange one.
		assertEquals(new X500Principal("CN=Signing"), cert.getSubjectX500Principal());
		assertTrue(verifies(alg, (PrivateKey) ks.getKey("sign", "secret".toCharArray()), cert.getPublicKey()));
	}

	@Test
	public void ecKeyStoreExportsAsBks() throws Exception {
		checkStore(EC, "GOST3411withECGOST3410", "BKS", false);
	}

	@Test
	public void gost94KeyStoreExportsAsPkcs12() throws Exception {
		checkStore(GOST94, "GOST3411withGOST3410", "PKCS12", false);
		// The second call runs the one-certificate user file, whose second keyOID stays unset.
		checkStore(GOST94, "GOST3411withGOST3410", "PKCS12", true);
	}
}
