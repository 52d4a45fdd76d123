package lu.fenvorix.nexu.seal;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.europa.esig.dss.model.x509.CertificateToken;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.util.Base64;

import lu.fenvorix.nexu.api.NexuRequest;
import lu.fenvorix.nexu.json.GsonHelper;

/**
 * The seal of a request: base64 of a SHA256withRSA signature over its sealed content.
 */
public class NexuRequestSeal {

	/**
	 * The sealed content: the request as GsonHelper writes it, without the requestSeal member, as
	 * compact UTF-8 JSON.
	 */
	public static byte[] getSealedContent(NexuRequest request) {
		final JsonObject json = JsonParser.parseString(GsonHelper.toJson(request)).getAsJsonObject();
		json.remove("requestSeal");
		return json.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * True when the seal verifies with the certificate's public key.
	 */
	public boolean verify(NexuRequest request, CertificateToken certificate) {
		try {
			final Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initVerify(certificate.getPublicKey());
			signature.update(getSealedContent(request));
			return signature.verify(Base64.getDecoder().decode(request.getRequestSeal()));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return false;
		}
	}
}
