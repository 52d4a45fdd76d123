/*
 * Fetches the logged-in user's certificate evidence records from backend endpoints and submits
 * certificate signing requests against a chosen evidence id. Each request goes through HttpSender
 * with an endpoint from NexuLauncher's config and the access token from UserData's singleton, so a
 * user must be logged in with token data before any call. Both evidence lookups send one fixed
 * query string and parse an OK response into CertEvidenceResponse with Gson. retrieveUserSubject
 * builds on getUserCertificateEvidence and reduces its first record to an id-to-subject pair.
 */
package lu.fenvorix.nexu.evidence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.util.Pair;

import lu.fenvorix.nexu.NexuException;
import lu.fenvorix.nexu.NexuLauncher;
import lu.fenvorix.nexu.api.plugin.HttpResponse;
import lu.fenvorix.nexu.api.plugin.HttpStatus;
import lu.fenvorix.nexu.json.GsonHelper;
import lu.fenvorix.nexu.login.UserData;
import lu.fenvorix.nexu.rest.HttpSender;
import lu.fenvorix.nexu.rest.RequestMethod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertEvidenceOperation {
	
	public static final Logger logger = LoggerFactory.getLogger(CertEvidenceOperation.class.getName());

	/**
	 * Returns a single-entry map from evidence id to subject DN. If the response is null or has no
	 * content, or an exception is caught, the key and value stay as empty strings. Callers then
	 * get a map keyed by "" rather than an exception.
	 */
	public static Map<String, String> retrieveUserSubject() {
		String evidenceId = "";
		String userSubject = "";
		
		try {
			logger.info("user is {}", UserData.getInstance());

			CertEvidenceResponse evidence = CertEvidenceOperation.getUserCertificateEvidence();
			// Only the first record in the returned content is used, and any further records are
			// ignored.
			if (!(evidence == null || evidence.getContent().isEmpty())) {
				CertEvidence ev = evidence.getContent().get(0);
				evidenceId = String.valueOf(ev.getId());
				userSubject = ev.getDn();
			}
			
			logger.info("evidenceId is {}", evidenceId);

		} catch (Exception e) {
			logger.error("Error retrieving user subject", e);
		}
		return Map.of(evidenceId, userSubject);
	}
	
	private static String getUserSubjectString(String evidenceId) {
		final HttpResponse responseUserSubject = new HttpSender().sendRequestWithTokenAuthentication(NexuLauncher.getConfig().getUserSubjectEndpoint().replace("{evidenceId}", evidenceId), RequestMethod.GET, "",  UserData.getInstance().getTokenData().getAccess_token(), null);
		return responseUserSubject.getContent();
	}

	/**
	 * Returns null for any status other than OK without parsing the body, so callers must check
	 * for null, as retrieveUserSubject does.
	 */
	public static CertEvidenceResponse getUserCertificateEvidence() {
		String queryParams = getQueryParamsSearchEvidence();
		final HttpResponse responseUserEvidence = new HttpSender().sendRequestWithTokenAuthentication(NexuLauncher.getConfig().getCertEvidenceEndpoint(), RequestMethod.GET, "",  UserData.getInstance().getTokenData().getAccess_token(), queryParams);
		if (responseUserEvidence.getHttpStatus().equals(HttpStatus.OK)) {
			return GsonHelper.fromJson(responseUserEvidence.getContent(), CertEvidenceResponse.class);
		}
		return null;
	}
	
	/**
	 * Works like getUserCertificateEvidence, with the same query string and the same
	 * null-on-failure rule, but calls the worker evidence endpoint.
	 */
	public static CertEvidenceResponse getUserWorkerCertificateEvidence() {
		final String queryParams = getQueryParamsSearchEvidence();
		final HttpResponse responseUserEvidence = new HttpSender().sendRequestWithTokenAuthentication(NexuLauncher.getConfig().getCertWorkerEvidenceEndpoint(), RequestMethod.GET, "",  UserData.getInstance().getTokenData().getAccess_token(), queryParams);
		if (responseUserEvidence.getHttpStatus().equals(HttpStatus.OK)) {
			return GsonHelper.fromJson(responseUserEvidence.getContent(), CertEvidenceResponse.class);
		}
		return null;		
	}
	

	/**
	 * Concatenates each key=value pair followed by "&", so the result is
	 * "page=0&size=16&sort=ASC&evidenceType=1&evidenceStatus=8&", which keeps a trailing
	 * ampersand.
	 */
	private static String getQueryParamsSearchEvidence() {
		List<Pair<String, String>> params = new ArrayList<Pair<String,String>>();
		params.add(new Pair<String, String>("page", "0"));
		params.add(new Pair<String, String>("size", "16"));
		params.add(new Pair<String, String>("sort", "ASC"));
		params.add(new Pair<String, String>("evidenceType", "1"));
		params.add(new Pair<String, String>("evidenceStatus", "8"));

		String queryParams = "";
		for (Pair<String, String> param : params) {
			queryParams = queryParams + param.getKey() + "=" + param.getValue()  + "&";
		}
		return queryParams;
	}

	/**
	 * Posts the CSR data to the DER endpoint with "{id}" replaced by the evidence id. Any status
	 * other than OK raises NexuException, unlike the PEM variant.
	 */
	public static String postCertificateSigningDerRequest(String evidenceId, String csrdata) {
		final HttpResponse responseCSR = new HttpSender().sendRequestWithTokenAuthentication(NexuLauncher.getConfig().getCertGenerateDerEndpoint().replace("{id}", evidenceId), RequestMethod.POST, csrdata, UserData.getInstance().getTokenData().getAccess_token(), null, true);
		if (responseCSR.getHttpStatus().equals(HttpStatus.OK)) {
			return responseCSR.getContent();
		}
		throw new NexuException("Error while sending certification signing request to backend ");
	}
	
	/**
	 * Returns an empty string instead of throwing when the status is not OK, so callers must treat
	 * "" as failure.
	 */
	public static String postCertificateSigningPemRequest(String evidenceId, String csrdata) {
		final HttpResponse responseCSR = new HttpSender().sendRequestWithTokenAuthentication(NexuLauncher.getConfig().getCertGeneratePemEndpoint().replace("{id}", evidenceId), RequestMethod.POST, csrdata, UserData.getInstance().getTokenData().getAccess_token(), null, true);
		if (responseCSR.getHttpStatus().equals(HttpStatus.OK)) {
			return responseCSR.getContent();
		}
		return "";
	}
}
