/*
 * Runs one smart-card management request. It first initialises the card driver from the app
 * configuration and asks the user to pick a product on the product-selection screen. It then goes
 * on only for a detected card whose ATR equals CardOperations.NFQES_ATR, and dispatches on the
 * request's operation to the matching CardOperations call, always with CardType.GEMALTO. Each
 * result is wrapped in a CardResponse inside an Execution. A failed selection goes through
 * handleErrorOperationResult, any other product ends with UNSUPPORTED_PRODUCT, and any exception
 * is logged and rethrown through handleException.
 */
package lu.fenvorix.nexu.flow;

import iaik.pkcs.pkcs11.objects.Certificate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lu.fenvorix.nexu.InternalAPI;
import lu.fenvorix.nexu.api.DetectedCard;
import lu.fenvorix.nexu.api.Execution;
import lu.fenvorix.nexu.api.NexuAPI;
import lu.fenvorix.nexu.api.Product;
import lu.fenvorix.nexu.api.card.CardRequest;
import lu.fenvorix.nexu.api.card.CardResponse;
import lu.fenvorix.nexu.api.card.CertDetail;
import lu.fenvorix.nexu.api.card.CertFilter;
import lu.fenvorix.nexu.api.card.Details;
import lu.fenvorix.nexu.api.card.KeyPairFilter;
import lu.fenvorix.nexu.api.card.KeyPairSpec;
import lu.fenvorix.nexu.api.card.UserData;
import lu.fenvorix.nexu.api.flow.BasicOperationStatus;
import lu.fenvorix.nexu.api.flow.Operation;
import lu.fenvorix.nexu.api.flow.OperationResult;
import lu.fenvorix.nexu.flow.card.CardOperations;
import lu.fenvorix.nexu.flow.card.CardType;
import lu.fenvorix.nexu.flow.operation.CoreOperationStatus;
import lu.fenvorix.nexu.view.core.UIDisplay;
import lu.fenvorix.nexu.view.core.UIOperation;

import org.bouncycastle.asn1.pkcs.CertificationRequest;

public class CardOperationFlow extends AbstractCoreFlow<CardRequest, CardResponse> {
	
	

	/**
	 * Instantiates a new card operation flow.
	 *
	 * @param display the display
	 * @param api the api
	 */
	public CardOperationFlow(UIDisplay display, NexuAPI api) {
		super(display, api);
	}

	@Override
	protected Execution<CardResponse> process(NexuAPI api, CardRequest req) throws Exception {


		try {
			

		// The driver is initialised on every request, before cards and products are detected for
		// the selection screen below.
		CardOperations.initializeCardDriver(api.getAppConfig());

		// The selection screen receives, in this order, the application name, the detected cards,
		// the detected products and the API itself.
		Object[] params = {
                api.getAppConfig().getApplicationName(), api.detectCards(), api.detectProducts(), api
        };

		Operation<Product> operation =
                getOperationFactory().getOperation(UIOperation.class, "/fxml/product-selection.fxml", params);
        OperationResult<Product> selectProductOperationResult = operation.perform();
        // Any status other than SUCCESS ends the flow here, before the choice is stored on the
        // API.
        if(!selectProductOperationResult.getStatus().equals(BasicOperationStatus.SUCCESS)) {
            return handleErrorOperationResult(selectProductOperationResult);
        }
        // The choice is stored on the internal API even when it is rejected just below as an
        // unsupported product.
        final Product selectedProduct = selectProductOperationResult.getResult();

        ((InternalAPI)api).setPreviousProductChoice(selectedProduct);

			
		// Only a DetectedCard carries an ATR, so every other kind of product is refused before the
		// ATR check.
		if(!(selectedProduct instanceof DetectedCard)) {
			return new Execution<>(CoreOperationStatus.UNSUPPORTED_PRODUCT);
		}

		String atr = ((DetectedCard) selectedProduct).getAtr();
		// This is an exact string comparison: any other ATR value is reported as an unsupported
		// product.
		if(!atr.equals(CardOperations.NFQES_ATR)) {
			return  new Execution<>(CoreOperationStatus.UNSUPPORTED_PRODUCT);
		}

		
		
		// Specs and filters are parsed before the switch for every operation, including those that
		// never read them, so an exception from parsing ends the flow through the catch block
		// whatever operation was asked for.
		Details details = CardOperations.parseDetailLevel(req);
		KeyPairSpec specKey = CardOperations.parseKeyPairSpec(req);
		KeyPairFilter filterKey = CardOperations.parseKeyPairFilter(req);

		UserData user = req.getUserData();
		String userSubject = req.getUserSubject();		
		CertFilter filterCert = CardOperations.parseCertFilter(req);
		CardResponse resp;
		

                switch(req.getOperation()) {
					case INFO:	
						 
						Map<String, Object> cardInfo = CardOperations.printCardInfo(CardType.GEMALTO,false);
						resp = new CardResponse(cardInfo);
						
						break;
						
				
					case GENERATE_CSR:	
						// The CSR goes back as its ASN.1 encoded bytes rather than as a map like
						// the other operations.
						CertificationRequest csr = CardOperations.generateCertificateSigningRequest(CardType.GEMALTO, user, userSubject, specKey.getLabel(), specKey.getId(), false);
						resp = new CardResponse(csr.getEncoded());
						break;
						
						
											
					case UPLOAD_CERT:				
  					
						// Without a certificate nothing is uploaded, and the certs entry holds an
						// error text instead of a list, so callers must check the type of that
						// entry.
						if (req.getCertificate() != null) {
							
							List<Certificate> uploaded = CardOperations.uploadCertificate(CardType.GEMALTO,req.getCertificate(), false);
							List<CertDetail> certList = new ArrayList<>();

							// Each certificate returned by the upload becomes one CertDetail, in
							// the order the upload returned them.
							for (Certificate cert : uploaded) {
								
							CertDetail entry = CardOperations.fillCertsDetail(cert);
							certList.add(entry);
						}
						resp = new CardResponse(Map.of("certs",certList));
					} else {
						resp = new CardResponse(Map.of("certs" , "'certificate' is null"));
					}
						break;
						
					case LIST_CERT:  	
						Map<String, Object> certInfo = CardOperations.printCertsInfo(CardType.GEMALTO);
						resp = new CardResponse(certInfo);						
						
						break;
						
						
					
					case REMOVE_CERT:
						// Certificates are removed by the label and id from the parsed certificate
						// filter; keys are removed the same way from the key-pair filter further
						// down.
						Map<String, Object> removedCerts = CardOperations.removeCerts(CardType.GEMALTO, filterCert.getLabel(), filterCert.getId());

						resp = new CardResponse(removedCerts);
						break;
						
						
					case LIST_KEYS:			 
						Map<String, Object> keysInfo = CardOperations.printKeysInfo(CardType.GEMALTO ,details);
						resp = new CardResponse(keysInfo);
						
						break;
						
	
						
					case GENERATE_KEY:			

							// The boolean passed to generateKeys is the only difference from
							// GENERATE_AND_STORE_KEY: false here, true there.
							Map<String, Object> generatedKeys = CardOperations.generateKeys(CardType.GEMALTO, false, specKey.getLabel(), specKey.getId(), specKey.getKeysize(), details);
							resp = new CardResponse(generatedKeys);

						break;
						
					case GENERATE_AND_STORE_KEY:	 

							Map<String, Object> storedKeys = CardOperations.generateKeys(CardType.GEMALTO, true,
									specKey.getLabel(), specKey.getId(), specKey.getKeysize(), details);

							resp = new CardResponse(storedKeys);
						break;
						
					case REMOVE_KEY:
						Map<String, Object> removedKeys = CardOperations.removeKeys(CardType.GEMALTO, filterKey.getLabel(), filterKey.getId());

						resp = new CardResponse(removedKeys);
						break;

					default:
						// An operation value without a case still produces a normal response,
						// whose map holds the key not with the value implemented.
						resp = new CardResponse(Map.of("not","implemented"));
						break;
                }

				return new Execution<>(resp);

			} catch (Exception e) {

				// Only a fixed text is logged; the exception itself goes to handleException, and
				// whatever that returns is thrown.
				CardOperations.logger.error("Flow error");
				throw handleException(e);

			}
	}


}
