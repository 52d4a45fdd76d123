/*
 * Checks whether an X.509 certificate is revoked, using either a CRL or OCSP. The CRL path
 * downloads the issuer certificate from the authority-information-access caIssuers URL, then
 * fetches the CRL from the distribution point. It checks that the CRL was properly issued and
 * signed by that issuer, and then looks up the certificate's serial number. The OCSP path builds a
 * single SHA-1 based request, posts it to the first OCSP URL, and accepts a successful answer only
 * when the issuer or a delegated responder signed it. It then reads the status from the first
 * single response. URLs come either from text-based helpers over the JDK-internal X509CertImpl or
 * from an ASN.1 parse with Bouncy Castle, and the only shared state is the logger.
 */
package lu.fenvorix.nexu.util;

import eu.europa.esig.dss.crl.CRLUtils;
import eu.europa.esig.dss.crl.CRLValidity;
import eu.europa.esig.dss.model.x509.CertificateToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.x509.AccessDescription;
import sun.security.x509.CRLDistributionPointsExtension;
import sun.security.x509.DistributionPoint;
import sun.security.x509.GeneralNameInterface;
import sun.security.x509.GeneralNames;
import sun.security.x509.X509CertImpl;

/**
 * All members are static, so every call works only on its arguments and on the network resources
 * they name.
 */
public class CertificateUtils {

    public static final Logger logger = LoggerFactory.getLogger(CertificateUtils.class);

    /**
     * Throws NullPointerException when the CRL distribution points extension or its name is
     * missing. It returns null for an empty point list, for an IOException, or when no point's
     * full-name text contains "URIName". Otherwise it uses the first matching point.
     */
    protected static String getCrlDistributionPointsUrl(X509CertImpl x509certImpl) {
        if ((x509certImpl.getCRLDistributionPointsExtension() == null)
                || (x509certImpl.getCRLDistributionPointsExtension().getName() == null)) {
            throw new NullPointerException();
        } else {
            try {
                List<DistributionPoint> listDistributionPoint = x509certImpl
                        .getCRLDistributionPointsExtension().get(CRLDistributionPointsExtension.POINTS);

                if (listDistributionPoint.isEmpty()) {
                    return null;
                }

                for (DistributionPoint point : listDistributionPoint) {
                    GeneralNames fullName = point.getFullName();
                    if (fullName.toString().contains("URIName")) {
                        String[] parts = fullName.toString().split(" ");
                        String part = parts[parts.length - 1].trim(); // Get the last part and trim whitespace
                        // From the name text it takes the last space-separated token, trimmed, and
                        // drops that token's final character.
                        return part.substring(0, part.length() - 1); // Remove the last character
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }


    /**
     * Throws NullPointerException when the AIA extension or its description list is missing. It
     * returns the last space-separated token of the location name for the first description whose
     * text mentions the ocsp access method. Unlike the CRL helper, it does not check for "URIName"
     * and strips no character.
     */
    protected static String getOcspUrl(X509CertImpl x509certImpl) {
        if ((x509certImpl.getAuthorityInfoAccessExtension() == null)
                || (x509certImpl.getAuthorityInfoAccessExtension().getAccessDescriptions() == null)) {
            throw new NullPointerException();
        } else {
            List<AccessDescription> accessDescriptions = x509certImpl
                    .getAuthorityInfoAccessExtension().getAccessDescriptions();

            if (accessDescriptions.isEmpty()) {
                return null;
            }

            for (AccessDescription ad : accessDescriptions) {
                GeneralNameInterface name = ad.getAccessLocation().getName();
                if (ad.toString().contains("accessMethod: ocsp")) {
                    String[] parts = name.toString().split(" ");
                    return parts[parts.length - 1].trim(); // Get the last part and trim whitespace
                }
            }

        }
        return null;
    }

    /**
     * Requires both the caIssuers access method and a URI-type name. If the list is empty it
     * returns null, but if no entry matches it throws a NullPointerException with a message
     * instead of returning null.
     */
    public static String getIssuerCertUrl(X509CertImpl x509certImpl) {
        if ((x509certImpl.getAuthorityInfoAccessExtension() == null)
                || (x509certImpl.getAuthorityInfoAccessExtension().getAccessDescriptions() == null)) {
            throw new NullPointerException();
        } else {
            List<AccessDescription> accessDescriptions = x509certImpl
                    .getAuthorityInfoAccessExtension().getAccessDescriptions();

            if (accessDescriptions.isEmpty()) {
                return null;
            }

            for (AccessDescription ad : accessDescriptions) {
                GeneralNameInterface name = ad.getAccessLocation().getName();

                if (ad.toString().contains("accessMethod: caIssuers")
                        && name.toString().contains("URIName")) {
                    String[] parts = name.toString().split(" ");
                    return parts[parts.length - 1].trim();
                }
            }
            throw new NullPointerException("Certification extension doesnt contains uri for issuer certificate");
        }
    }

    public static CertificateToken convertToCertificateToken(X509CertImpl x509certImpl) {
        return new CertificateToken(x509certImpl);
    }

    /**
     * Returns true when the CRL lists no revocation for the serial number and false when it does.
     * A CRL that cannot be read or fails its checks throws a RuntimeException rather than
     * returning false.
     */
    public static boolean verifyValidityFromCRL(X509CertImpl x509certImpl)
            throws MalformedURLException, IOException {
        logger.info("**********starting verifyValidityFromCRLs***************");

        X509Certificate issuerCertificate;
        // X509CertImpl is an X509Certificate, so the Bouncy Castle AIA lookup applies here. An
        // IOException passes through unchanged, and any other failure is wrapped, so callers see
        // only IOExceptions from this step.
        try {
            issuerCertificate = getIssuerCertificate(x509certImpl);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Failed to retrieve issuer certificate for CRL verification", e);
        }

        CRLValidity crlValidity;
        // The whole CRL is read into memory, and the stream is closed before any validity checks
        // run.
        try (InputStream is = new URL(getCrlDistributionPointsUrl(x509certImpl)).openStream()) {
            // The CRL is checked against the downloaded issuer certificate, so the issuer must be
            // fetched before this step.
            crlValidity = CRLUtils.buildCRLValidity(CRLUtils.buildCRLBinary(is.readAllBytes()),
                    new CertificateToken(issuerCertificate));
        }

        if (crlValidity != null) {
            // All four conditions must hold: the issuer principal matches, the signature is
            // intact, the signer has CRL-signing key usage, and there is no unknown critical
            // extension.
            if (!crlValidity.isIssuerX509PrincipalMatches()
                    || !crlValidity.isSignatureIntact()
                    || !crlValidity.isCrlSignKeyUsage()
                    || crlValidity.isUnknownCriticalExtension()
            ) {
                logger.info("To be valid the CRL must full fill the following requirements: "
                        + crlValidity.toString());
                throw new RuntimeException("CRL does not fulfill the validity requirements");
            }

            // A null revocation entry for this serial number means the certificate is not listed
            // as revoked.
            boolean isValid = CRLUtils.getRevocationInfo(crlValidity, x509certImpl.getSerialNumber()) == null;
            logger.info("CRL validity: " + isValid);
            return isValid;
        } else {
            throw new RuntimeException("CRL could not be read.");
        }
    }

    /**
     * Steps run in order: build the request, send it, parse the reply, then verify the signer. A
     * reply with a non-successful status is returned without a signature check, so callers must
     * inspect getStatus before reading a response object from it.
     */
    public static OCSPResp retrieveOCSPResponse(X509Certificate cert, X509Certificate issuerCert) throws Exception {
        OCSPReq ocspRequest = createOCSPRequest(cert, issuerCert);
        byte[] responseBytes = sendOCSPRequest(ocspRequest, cert);
        OCSPResp ocspResponse = new OCSPResp(responseBytes);
        // A successful answer counts only when the issuer or a responder it authorized signed it.
        if (ocspResponse.getStatus() == OCSPResp.SUCCESSFUL
                && !isSignedByAuthorizedResponder((BasicOCSPResp) ocspResponse.getResponseObject(), issuerCert)) {
            throw new OCSPException("OCSP response is not signed by the issuer or a responder it authorized");
        }
        return ocspResponse;
    }

    /**
     * The issuer signs the answer itself, or a responder whose certificate comes with the answer,
     * is issued by the issuer for OCSP signing and is valid now.
     */
    private static boolean isSignedByAuthorizedResponder(BasicOCSPResp basicResp, X509Certificate issuerCert)
            throws Exception {
        // One builder serves both the issuer's public key and each responder's certificate.
        JcaContentVerifierProviderBuilder verifier = new JcaContentVerifierProviderBuilder();
        // First case: the issuer signed the answer directly with its own key.
        if (basicResp.isSignatureValid(verifier.build(issuerCert.getPublicKey()))) {
            return true;
        }
        // Second case: a delegated responder whose certificate is embedded in the answer. If no
        // certificates are embedded, the loop does nothing and the result is false.
        for (X509CertificateHolder responder : basicResp.getCerts()) {
            ExtendedKeyUsage usage = ExtendedKeyUsage.fromExtensions(responder.getExtensions());
            // Because && short-circuits, the two signature checks run only for certificates that
            // carry OCSP-signing extended key usage and are valid at this moment.
            if (usage != null && usage.hasKeyPurposeId(KeyPurposeId.id_kp_OCSPSigning)
                    && responder.isValidOn(new Date())
                    && responder.isSignatureValid(verifier.build(issuerCert.getPublicKey()))
                    && basicResp.isSignatureValid(verifier.build(responder))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first single response decides the result: GOOD returns false, revoked returns true,
     * and any other status such as unknown throws. An empty response array returns false.
     */
    public static boolean isRevokedFromOCSPResponse(OCSPResp ocspResponse) throws OCSPException {
        BasicOCSPResp basicResp = (BasicOCSPResp) ocspResponse.getResponseObject();
        SingleResp[] responses = basicResp.getResponses();
        for (SingleResp response : responses) {
            CertificateID certID = response.getCertID();
            Object status = response.getCertStatus();

            logger.info("Certificate ID: " + certID);
            // Bouncy Castle's GOOD constant is compared by identity, so this check matches no
            // other status object.
            if (status == CertificateStatus.GOOD) {
                logger.info("Certificate is valid");
                return false;
            } else if (status instanceof RevokedStatus) {
                RevokedStatus revokedStatus = (RevokedStatus) status;
                logger.info("Certificate is revoked, reason: " + revokedStatus.getRevocationReason());
                return true;
            }
            else {
                logger.info("Certificate status: " + status);
                throw new RuntimeException("Cannot retrieve isRevoked from status");
            }
        }
        return false;
    }

    /**
     * Only the first OCSP URL from the certificate is tried. An HTTP error status surfaces as an
     * IOException from getInputStream.
     */
    private static byte[] sendOCSPRequest(OCSPReq ocspRequest, X509Certificate cert) throws IOException {
        List<String> ocspServerUrls = getAuthorityInfoAccessUrls(cert, UrlType.OCSP);
        if (ocspServerUrls.isEmpty()) {
            throw new RuntimeException("Failed to retrieve url for OCSP server from X509Certificate cert");
        }
        String ocspUrl = ocspServerUrls.get(0);

        URL url = new URL(ocspUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/ocsp-request");
        connection.setDoOutput(true);

        try (OutputStream outputStream = connection.getOutputStream()) {
            // The body is the DER encoding of the request, matching the application/ocsp-request
            // content type set above.
            outputStream.write(ocspRequest.getEncoded());
        }

        try (InputStream inputStream = connection.getInputStream()) {
            return inputStream.readAllBytes();
        }
    }


    /**
     * The request carries exactly one certificate ID and is built unsigned.
     */
    private static OCSPReq createOCSPRequest(X509Certificate cert, X509Certificate issuerCert) throws Exception {
        CertificateID certID = createCertificationID(cert, issuerCert);

        OCSPReqBuilder reqBuilder = new OCSPReqBuilder();
        reqBuilder.addRequest(certID);

        return reqBuilder.build();
    }

    private static CertificateID createCertificationID(X509Certificate cert, X509Certificate issuerCert)
            throws OperatorCreationException, OCSPException, CertificateEncodingException {
        JcaDigestCalculatorProviderBuilder provider = new JcaDigestCalculatorProviderBuilder();

        // SHA-1 hashes the issuer's name and public key inside the certificate ID. The responder
        // matches the request by these hashes together with the serial number.
        DigestCalculator digestCalculator = provider.build().get(CertificateID.HASH_SHA1);

        return new CertificateID(digestCalculator,
                new JcaX509CertificateHolder(issuerCert),
                cert.getSerialNumber());
    }

    /**
     * Uses the first caIssuers URI in extension order. Any failure from the lookup or the download
     * is thrown as a checked Exception.
     */
    public static X509Certificate getIssuerCertificate(X509Certificate cert) throws Exception {
        List<String> issuerCertUrls = getAuthorityInfoAccessUrls(cert, UrlType.ISSUER_CERT);
        if (issuerCertUrls.isEmpty()) {
            throw new Exception("Failed to retrieve url for issuer from X509Certificate cert");
        }
        String issuerCertUri = issuerCertUrls.get(0);
        if (issuerCertUri == null) {
            throw new Exception("No issuer certificate URI found in AIA extension");
        }

        return downloadCertificate(issuerCertUri);
    }

    private static X509Certificate downloadCertificate(String uri) throws Exception {
        URL url = new URL(uri);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");

        // Any status other than 200 is an error, including redirects that the connection does not
        // follow itself.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new Exception("Failed to download issuer certificate: " + connection.getResponseCode());
        }

        try (InputStream inputStream = connection.getInputStream()) {
            return loadCertificate(inputStream);
        }
    }

    /**
     * Parses a single certificate from the stream, which may be DER or PEM.
     */
    private static X509Certificate loadCertificate(InputStream inputStream) throws Exception {
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        return (X509Certificate) certFactory.generateCertificate(inputStream);
    }

    /**
     * Each constant selects one AIA access method.
     */
    public enum UrlType {
        OCSP,
        ISSUER_CERT
    }

    /**
     * Collects every URI-type location whose access method matches, in extension order. It returns
     * an empty list when the extension is absent. A parse failure is only logged and returns
     * whatever URLs were gathered up to that point, so callers must treat an empty list as
     * failure.
     */
    public static List<String> getAuthorityInfoAccessUrls(X509Certificate certificate, UrlType urlType) {
        List<String> urls = new ArrayList<>();
        String accessMethodOid;

        switch (urlType) {
            case OCSP:
                accessMethodOid = org.bouncycastle.asn1.x509.AccessDescription.id_ad_ocsp.getId();
                break;
            case ISSUER_CERT:
                accessMethodOid = org.bouncycastle.asn1.x509.AccessDescription.id_ad_caIssuers.getId();
                break;
            default:
                throw new IllegalArgumentException("Invalid UrlType specified.");
        }

        try {
            // getExtensionValue returns the extension value still wrapped in a DER OCTET STRING.
            // That is why there are two decoding passes: first the wrapper, then the inner
            // AuthorityInformationAccess sequence.
            byte[] aiaExtensionValue = certificate.getExtensionValue(Extension.authorityInfoAccess.getId());
            if (aiaExtensionValue == null) {
                logger.info("Authority Information Access (AIA) extension not found in the certificate.");
                return Collections.emptyList();
            }

            try (ASN1InputStream asn1InputStream = new ASN1InputStream(new ByteArrayInputStream(aiaExtensionValue))) {
                ASN1Primitive derObject = asn1InputStream.readObject();
                DEROctetString aiaDEROctetString = (DEROctetString) derObject;

                try (ASN1InputStream aiaInputStream = new ASN1InputStream(new ByteArrayInputStream(aiaDEROctetString.getOctets()))) {
                    ASN1Primitive aiaPrimitive = aiaInputStream.readObject();
                    AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(aiaPrimitive);

                    for (org.bouncycastle.asn1.x509.AccessDescription accessDescription : aia.getAccessDescriptions()) {
                        if (accessDescription.getAccessMethod().getId().equals(accessMethodOid)) {
                            GeneralName accessLocation = accessDescription.getAccessLocation();
                            // Locations that are not URIs, such as directory names, are skipped.
                            if (accessLocation.getTagNo() == GeneralName.uniformResourceIdentifier) {
                                // A URI general name is encoded as an IA5String, so its text is
                                // taken directly.
                                String url = DERIA5String.getInstance(accessLocation.getName()).getString();
                                urls.add(url);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Error extracting URLs: " + e.getMessage());
            e.printStackTrace();
        }

        return urls;
    }




}
