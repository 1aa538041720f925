import java.io.FileOutputStream;
import java.security.Security;
import java.security.cert.X509CRL;

import kz.prilano.gost94.core.ConvertToJava;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Loads an MGD folder, prints what it holds and writes its key store.
 * Arguments: folder password alias type (BKS, UBER, PKCS12) output-file
 */
public class ReadMGD {

	public static void main(String[] args) throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		ConvertToJava mgd = ConvertToJava.getInstance();
		mgd.setMGDKeyStore(args[0]);
		System.out.println("Signing key: " + mgd.getPrivateKey().getAlgorithm());
		System.out.println("User certificate: " + mgd.getCertificate().getSubjectX500Principal());
		System.out.println("CA certificate: " + mgd.getCACertificate().getSubjectX500Principal());
		X509CRL crl = mgd.getCRL();
		System.out.println("CRL: " + crl.getIssuerX500Principal() + ", "
				+ crl.getRevokedCertificates().size() + " revoked serials");
		FileOutputStream out = new FileOutputStream(args[4]);
		out.write(mgd.getStoreMGD(args[1], args[2], args[3]));
		out.close();
		System.out.println("Key store written to " + args[4]);
	}
}
