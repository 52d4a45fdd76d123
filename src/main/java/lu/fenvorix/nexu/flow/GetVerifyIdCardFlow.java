/*
 * Proves that the holder controls an eID card by signing the caller's transaction id and challenge
 * with the card's key, and returns a JAdES-style JWS in JSON serialization. Factory operations run
 * in a fixed chain: detect the eID card, find matching product adapters, create a token, open its
 * connection, then select a private key. Each step must return SUCCESS before the next runs;
 * otherwise that step's result goes through handleErrorOperationResult. With a key chosen, the
 * flow builds the protected header, signs header.payload with SHA256withRSA, and returns the
 * encoded payload plus the signature container both as a map and as JSON text.
 */
package lu.fenvorix.nexu.flow;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.KSPrivateKeyEntry;
import eu.europa.esig.dss.token.SignatureTokenConnection;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lu.fenvorix.nexu.InternalAPI;
import lu.fenvorix.nexu.api.AppConfig;
import lu.fenvorix.nexu.api.DetectedCard;
import lu.fenvorix.nexu.api.Execution;
import lu.fenvorix.nexu.api.GetSignWithEidJadesResponse;
import lu.fenvorix.nexu.api.GetVerifyWithEidRequest;
import lu.fenvorix.nexu.api.Match;
import lu.fenvorix.nexu.api.MessageDisplayCallback;
import lu.fenvorix.nexu.api.NexuAPI;
import lu.fenvorix.nexu.api.Product;
import lu.fenvorix.nexu.api.ProductAdapter;
import lu.fenvorix.nexu.api.TokenId;
import lu.fenvorix.nexu.api.flow.BasicOperationStatus;
import lu.fenvorix.nexu.api.flow.OperationResult;
import lu.fenvorix.nexu.flow.operation.AdvancedCreationFeedbackOperation;
import lu.fenvorix.nexu.flow.operation.CoreOperationStatus;
import lu.fenvorix.nexu.flow.operation.CreateTokenOperation;
import lu.fenvorix.nexu.flow.operation.DetectEidCardOperation;
import lu.fenvorix.nexu.flow.operation.GetMatchingProductAdaptersOperation;
import lu.fenvorix.nexu.flow.operation.GetTokenConnectionOperation;
import lu.fenvorix.nexu.flow.operation.SelectPrivateKeyOperation;
import lu.fenvorix.nexu.flow.operation.TokenOperationResultKey;
import lu.fenvorix.nexu.view.core.UIDisplay;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class GetVerifyIdCardFlow extends AbstractCoreFlow<GetVerifyWithEidRequest, GetSignWithEidJadesResponse> {

    static final Logger logger = LoggerFactory.getLogger(GetVerifyIdCardFlow.class);

    protected AppConfig config;

    public GetVerifyIdCardFlow(UIDisplay display, NexuAPI api) {
        super(display, api);
    }

    @Override
    protected Execution<GetSignWithEidJadesResponse> process(NexuAPI api, GetVerifyWithEidRequest req) throws Exception {
        logger.info("==== Entered GetVerifyIdCardFlow.process ====");
        // A null request is only logged here and is not rejected at this point.
        if (req == null) {
            logger.warn("Request is null!");
        } else {
            logger.info("Received request: {}", req);
        }
        
        SignatureTokenConnection token = null;
        

		Object[] params = {
                api.getAppConfig().getApplicationName(), api.detectCards(), api.detectProducts(), api
        };

        // Card detection

        OperationResult<DetectedCard> detectEidCardOperationResult = getOperationFactory().getOperation(DetectEidCardOperation.class, api).perform();

            // Every later step nests inside the SUCCESS branch of the step before it. The else
            // branches at the bottom, in reverse order, return each step's own error result.
            if(detectEidCardOperationResult.getStatus().equals(BasicOperationStatus.SUCCESS)) {

                // The detected card is wrapped in a one-element list, so it is the only product
                // offered to the adapter lookup.
                DetectedCard card = detectEidCardOperationResult.getResult();
                logger.info("eID verified, card is supported");
                // Matching Product Adapters
                OperationResult<List<Match>> getMatchingCardAdaptersOperationResult = getOperationFactory()
                        .getOperation(GetMatchingProductAdaptersOperation.class, Collections.singletonList(card), api)
                        .perform();
                if(getMatchingCardAdaptersOperationResult.getStatus().equals(BasicOperationStatus.SUCCESS)) {

                    List<Match> matchingProductAdapters = getMatchingCardAdaptersOperationResult.getResult();

                    // Create Token

                    OperationResult<Map<TokenOperationResultKey, Object>> createTokenOperationResult =
                            getOperationFactory().getOperation(CreateTokenOperation.class, api, matchingProductAdapters).perform();
                    if(createTokenOperationResult.getStatus().equals(BasicOperationStatus.SUCCESS)) {

                        Map<TokenOperationResultKey, Object> map = createTokenOperationResult.getResult();
                        TokenId tokenId = (TokenId)map.get(TokenOperationResultKey.TOKEN_ID);

                        // When token creation reports no id, the first id that the key set of the
                        // API's open connections yields is used instead. With no connections,
                        // tokenId stays null and is passed on as it is.
                        if(tokenId == null) {
                            Map<TokenId, SignatureTokenConnection> conns = api.getConnections();
                            if(!conns.keySet().isEmpty()) {
                                tokenId = conns.keySet().stream().findFirst().get();
                            }
                        }
                        

                        // Get Token Connection

                        OperationResult<SignatureTokenConnection> getTokenConnectionOperationResult =
                                getOperationFactory().getOperation(GetTokenConnectionOperation.class, api, tokenId).perform();
                        if(getTokenConnectionOperationResult.getStatus().equals(BasicOperationStatus.SUCCESS)) {

                            token = getTokenConnectionOperationResult.getResult();
                           
                            
                            // The product and adapter chosen during token creation are passed to
                            // key selection, so the key is looked up on the same product through
                            // the same adapter.
                            Product product = (Product) map.get(TokenOperationResultKey.SELECTED_PRODUCT);
                            ProductAdapter productAdapter =
                                    (ProductAdapter) map.get(TokenOperationResultKey.SELECTED_PRODUCT_ADAPTER);


                                        
                            // Select key

                            OperationResult<DSSPrivateKeyEntry> selectPrivateKeyOperationResult =
                                    getOperationFactory().getOperation(SelectPrivateKeyOperation.class, token, api, product, productAdapter, null).perform();
                            if(selectPrivateKeyOperationResult.getStatus().equals(BasicOperationStatus.SUCCESS)) {

                                // The chosen key is stored on the internal API before any signing
                                // is attempted.
                                DSSPrivateKeyEntry key = selectPrivateKeyOperationResult.getResult();
                                ((InternalAPI)api).setPreviousKey(key);
                                

                                // The payload text is the transaction id, a plus sign, then the
                                // challenge: id T1 with challenge abc gives T1+abc. It is built
                                // before the blank check below, so a null part shows up here as
                                // the text null, but the check still stops signing.
                                String plaintextPayload = req.getTransactionId() + "+" + req.getChallenge();
                          
                                // The token result map must hold a Boolean under
                                // ADVANCED_CREATION, because it is unboxed directly. When the
                                // value is true, feedback is given before the header is built.
                                if((Boolean) map.get(TokenOperationResultKey.ADVANCED_CREATION)) {
                                    getOperationFactory().getOperation(AdvancedCreationFeedbackOperation.class, api, map).perform();
                                }
                                
                                // Build JAdES header & signing input
                                final ObjectMapper mapper = new ObjectMapper();
                                // The alg value RS256 must agree with the SHA256withRSA signer
                                // below. Changing one without the other produces a header that
                                // misdescribes the signature.
                                final ObjectNode header = mapper.createObjectNode()
                                        .put("alg", "RS256") // place to adapt according to your needs and specs
                                        .put("typ", "JOSE+JSON");// place to adapt according to your needs and specs


                                // Retrieve the Java certificate (java.security.cert.X509Certificate) from the key entry and add it to the x5c of the header
                                try {
                                    // A missing certificate token, a missing certificate or an
                                    // encoding error is only logged, so signing still proceeds,
                                    // with a header that has no x5c.
                                    CertificateToken certToken = key.getCertificate();
                                    if (certToken != null) {
                                        X509Certificate cert = certToken.getCertificate();
                                        if (cert != null) {
                                            byte[] certEncoded = cert.getEncoded();
                                            // x5c uses standard padded Base64, unlike the unpadded
                                            // base64url used for the JWS parts.
                                            String certBase64 = Base64.getEncoder().encodeToString(certEncoded);

                                            ArrayNode x5cArray = mapper.createArrayNode().add(certBase64);
                                            header.set("x5c", x5cArray); // comment to avoid certificate in header
                                        } else {
                                            logger.warn("X509Certificate is null");
                                        }
                                    } else {
                                        logger.warn("CertificateToken is null");
                                    }
                                } catch (Exception e) {
                                    logger.error("Unexpected error while adding certificate to header", e);
                                }
                                

                                // The pretty-printed text is used only for the log. The header
                                // that gets signed is serialized again below in compact form.
                                String jsonDisplayStr;
                                try {
                                    jsonDisplayStr = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(header);
                                    logger.info("Header:\n{}", jsonDisplayStr);
                                } catch (Exception e) {
                                    logger.error("Failed to serialize header JSON", e);
                                }



                                
                                // The protected header is the compact JSON of the header,
                                // base64url-encoded without padding. It is fixed before the
                                // payload is validated.
                                final String protectedHeader = Base64.getUrlEncoder().withoutPadding()
                                        .encodeToString(mapper.writeValueAsBytes(header));
                                

                                // Blank means empty or only whitespace. The error is returned as
                                // an ERROR response inside a normal Execution rather than as an
                                // error status, and nothing has been signed at this point.
                                if (req.getTransactionId() == null || req.getTransactionId().isBlank()
                                        || req.getChallenge() == null || req.getChallenge().isBlank()) {
                                	
                                	logger.error("Payload is null or blank, cannot proceed with signing.");
                                    GetSignWithEidJadesResponse errorResp = new GetSignWithEidJadesResponse();
                                    errorResp.setStatus("ERROR");
                                    errorResp.setMessage("Payload is missing or empty.");
                                    return new Execution<>(errorResp);
                                }

                                // Worked example: the payload T1+abc in UTF-8 encodes to VDErYWJj,
                                // which needs no padding because it is six bytes.
                                final String encodedPayload = Base64.getUrlEncoder().withoutPadding()
                                        .encodeToString(plaintextPayload.getBytes(StandardCharsets.UTF_8));
                                
                                
                                
                                
                                // The signing input is the two encoded parts joined by a dot: a
                                // header H with payload VDErYWJj signs the bytes of H.VDErYWJj.
                                final String strToSign  = protectedHeader + "." + encodedPayload;
                                final Signature signer  = Signature.getInstance("SHA256withRSA"); // place to adapt to a specific signature scheme
                                // The key entry must be a KSPrivateKeyEntry, because the private
                                // key is taken from it and signs through java.security.Signature
                                // rather than through the token connection.
                                KSPrivateKeyEntry ksEntry = (KSPrivateKeyEntry) key;
                                PrivateKey pk = ksEntry.getPrivateKey();
                                signer.initSign(pk);
                                signer.update(strToSign.getBytes(StandardCharsets.UTF_8));
                                // The raw RSA signature bytes are base64url-encoded without
                                // padding, like the other two parts.
                                final String signature = Base64.getUrlEncoder().withoutPadding()
                                        .encodeToString(signer.sign());

                                // The container has the general JWS JSON shape, a signatures array
                                // with one entry holding protected and signature. The payload is
                                // not placed in it; it is returned separately in the response.
                                final ObjectNode  sigEntry  = mapper.createObjectNode()
                                        .put("protected", protectedHeader)
                                        .put("signature", signature);
                                final ArrayNode  sigs      = mapper.createArrayNode().add(sigEntry);
                                final ObjectNode  container = mapper.createObjectNode().set("signatures", sigs);
                                
                                // The same container is returned twice: as a generic map for the
                                // container field and as compact JSON text for the token field.
                                Map<String, Object> containerMap = mapper.convertValue(container, new TypeReference<Map<String, Object>>() {});
                                String containerAsJsonString = mapper.writeValueAsString(container);
                                                                						
								// Build response

                                final GetSignWithEidJadesResponse resp = new GetSignWithEidJadesResponse();
								resp.setStatus("OK");
								resp.setMessage("Success");
								// OriginalPayload holds the plain text and Payload its base64url
								// form, so a verifier can rebuild the signing input as protected,
								// a dot, and Payload.
								resp.setOriginalPayload(plaintextPayload);
								resp.setPayload(encodedPayload); 
								resp.setContainer(containerMap); 
								resp.setToken(containerAsJsonString);
                                return new Execution<>(resp);
                            } else {
                                return handleErrorOperationResult(selectPrivateKeyOperationResult);
                            }

                        } else {
                            return handleErrorOperationResult(getTokenConnectionOperationResult);
                        }
                    } else {
                        return handleErrorOperationResult(createTokenOperationResult);
                    }
                } else {
                    return handleErrorOperationResult(getMatchingCardAdaptersOperationResult);
                }
            }else {
                // Both status checks run independently. Only these two statuses show a message to
                // the user before the error result is returned.
                if(detectEidCardOperationResult.getStatus().equals(CoreOperationStatus.CARD_NOT_AVAILABLE)) {
                    logger.warn("No card detected or CardInfo is null");

                    getDisplay().getMessageDisplayCallback().display(MessageDisplayCallback.Message.CARD_NOT_AVAILABLE);
                }
                if(detectEidCardOperationResult.getStatus().equals(CoreOperationStatus.CARD_NOT_EID)) {
                    getDisplay().getMessageDisplayCallback().display(MessageDisplayCallback.Message.CARD_NOT_EID);
                }
                return handleErrorOperationResult(detectEidCardOperationResult);
            }

    }
}
