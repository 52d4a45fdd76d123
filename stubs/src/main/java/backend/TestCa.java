/*
 * Stand-in for the certificate authority behind the backend, which is not available: a test CA
 * whose key, certificate and issued serials (with their revocation state) are kept in the data
 * directory. It issues certificates from CSRs and answers CRL and OCSP requests.
 */
package backend;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

final class TestCa {

	private static final String CA_DN = "CN=NFQES Test CA,O=NFQES Test,C=SK";
	private static final Gson GSON = new Gson();

	private final SecureRandom random = new SecureRandom();
	private final String base;
	private final Path issuedFile;
	private final PrivateKey key;
	private final X509CertificateHolder cert;
	/** Serial in lower-case hex to revocation time in milliseconds, 0 while not revoked. */
	private final Map<String, Long> issued;

	TestCa(Path dataDir, String base) throws Exception {
		this.base = base;
		Path keyFile = dataDir.resolve("ca.key");
		Path certFile = dataDir.resolve("ca.crt");
		issuedFile = dataDir.resolve("issued.json");
		if (!Files.exists(keyFile) || !Files.exists(certFile)) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			KeyPair pair = generator.generateKeyPair();
			X500Name name = name(CA_DN);
			SubjectPublicKeyInfo publicKey = SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded());
			X509v3CertificateBuilder builder = new X509v3CertificateBuilder(name, newSerial(), new Date(),
					yearsFromNow(10), name, publicKey);
			builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
			builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
			builder.addExtension(Extension.subjectKeyIdentifier, false,
					new JcaX509ExtensionUtils().createSubjectKeyIdentifier(publicKey));
			Files.write(certFile, builder.build(signer(pair.getPrivate())).getEncoded());
			Files.write(keyFile, pair.getPrivate().getEncoded());
		}
		key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(keyFile)));
		cert = new X509CertificateHolder(Files.readAllBytes(certFile));
		issued = Files.exists(issuedFile) ? GSON.fromJson(Files.readString(issuedFile),
				new TypeToken<LinkedHashMap<String, Long>>() { }.getType()) : new LinkedHashMap<>();
	}

	/** An RFC 4514 string as a name whose first RDN is the string's last one. */
	static X500Name name(String dn) {
		return X500Name.getInstance(new X500Principal(dn).getEncoded());
	}

	/** A base64 DER CSR (whitespace ignored) whose signature is valid, else IllegalArgumentException. */
	static PKCS10CertificationRequest readCsr(String base64) {
		try {
			PKCS10CertificationRequest csr = new PKCS10CertificationRequest(
					Base64.getDecoder().decode(base64.replaceAll("\\s", "")));
			if (csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
				return csr;
			}
		} catch (Exception e) {
			// answered below
		}
		throw new IllegalArgumentException("bad CSR");
	}

	static String pem(byte[] der) {
		return "-----BEGIN CERTIFICATE-----\n"
				+ Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der)
				+ "\n-----END CERTIFICATE-----\n";
	}

	byte[] certificate() throws IOException {
		return cert.getEncoded();
	}

	/** Issues a 2-year end-entity certificate and records its serial. */
	X509CertificateHolder issue(X500Name subject, SubjectPublicKeyInfo publicKey, int keyUsage) throws Exception {
		BigInteger serial = newSerial();
		JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
		X509v3CertificateBuilder builder = new X509v3CertificateBuilder(cert.getSubject(), serial, new Date(),
				yearsFromNow(2), subject, publicKey);
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
		builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
		builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(publicKey));
		builder.addExtension(Extension.authorityKeyIdentifier, false,
				utils.createAuthorityKeyIdentifier(cert.getSubjectPublicKeyInfo()));
		builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription[] {
				new AccessDescription(AccessDescription.id_ad_caIssuers, uri(base + "/ca/ca.crt")),
				new AccessDescription(AccessDescription.id_ad_ocsp, uri(base + "/ca/ocsp")) }));
		builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
				new DistributionPoint(new DistributionPointName(new GeneralNames(uri(base + "/ca/ca.crl"))), null, null) }));
		X509CertificateHolder issuedCert = builder.build(signer(key));
		issued.put(serial.toString(16), 0L);
		save();
		return issuedCert;
	}

	/** False when the serial was not issued here; a second revocation keeps the first date. */
	boolean revoke(BigInteger serial) throws IOException {
		Long revoked = issued.get(serial.toString(16));
		if (revoked == null) {
			return false;
		}
		if (revoked == 0) {
			issued.put(serial.toString(16), System.currentTimeMillis() / 1000 * 1000);
			save();
		}
		return true;
	}

	byte[] crl() throws Exception {
		Date now = new Date();
		X509v2CRLBuilder builder = new X509v2CRLBuilder(cert.getSubject(), now);
		builder.setNextUpdate(new Date(now.getTime() + 24L * 3600 * 1000));
		issued.forEach((serial, time) -> {
			if (time != 0) {
				builder.addCRLEntry(new BigInteger(serial, 16), new Date(time), CRLReason.unspecified);
			}
		});
		builder.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(now.getTime())));
		builder.addExtension(Extension.authorityKeyIdentifier, false,
				new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(cert.getSubjectPublicKeyInfo()));
		return builder.build(signer(key)).getEncoded();
	}

	/** A successful OCSP response with one status per requested certificate; a request nonce is echoed. */
	byte[] ocsp(byte[] request) throws Exception {
		OCSPReq req = new OCSPReq(request);
		BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(cert.getSubject()));
		for (Req one : req.getRequestList()) {
			CertificateID id = one.getCertID();
			Long revoked = id.matchesIssuer(cert, new JcaDigestCalculatorProviderBuilder().build())
					? issued.get(id.getSerialNumber().toString(16)) : null;
			builder.addResponse(id, revoked == null ? new UnknownStatus()
					: revoked == 0 ? CertificateStatus.GOOD : new RevokedStatus(new Date(revoked), CRLReason.unspecified));
		}
		Extension nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		if (nonce != null) {
			builder.setResponseExtensions(new Extensions(nonce));
		}
		return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(signer(key), null, new Date()))
				.getEncoded();
	}

	private void save() throws IOException {
		Files.writeString(issuedFile, GSON.toJson(issued));
	}

	private BigInteger newSerial() {
		return new BigInteger(64, random).add(BigInteger.ONE);
	}

	private static ContentSigner signer(PrivateKey privateKey) throws Exception {
		return new JcaContentSignerBuilder("SHA256withRSA").build(privateKey);
	}

	private static Date yearsFromNow(int years) {
		return Date.from(ZonedDateTime.now(ZoneOffset.UTC).plusYears(years).toInstant());
	}

	private static GeneralName uri(String uri) {
		return new GeneralName(GeneralName.uniformResourceIdentifier, uri);
	}
}
