/*
 * Builds the product–adapter pairs in product order, then adapter order, so the first entry of the
 * list is the match CreateTokenOperation uses.
 */
package lu.fenvorix.nexu.flow.operation;

import java.util.ArrayList;
import java.util.List;

import lu.fenvorix.nexu.api.Match;
import lu.fenvorix.nexu.api.NexuAPI;
import lu.fenvorix.nexu.api.Product;
import lu.fenvorix.nexu.api.ProductAdapter;
import lu.fenvorix.nexu.api.flow.OperationResult;

/**
 * Pairs each product with every registered adapter that accepts it. Parameters: the products and
 * the API.
 */
public class GetMatchingProductAdaptersOperation extends AbstractCompositeOperation<List<Match>> {

	private List<? extends Product> products;
	private NexuAPI api;

	@Override
	@SuppressWarnings("unchecked")
	public void setParams(Object... params) {
		products = (List<? extends Product>) params[0];
		api = (NexuAPI) params[1];
	}

	@Override
	public OperationResult<List<Match>> perform() {
		final List<Match> matches = new ArrayList<>();
		for (Product product : products) {
			for (ProductAdapter adapter : api.getProductAdapters()) {
				if (adapter.accept(product)) {
					matches.add(new Match(product, adapter));
				}
			}
		}
		// Example: with cards A and B and adapters X and Y, where X accepts only B and Y accepts
		// both, the matches are (A,Y), (B,X), (B,Y). No pair at all gives UNSUPPORTED_PRODUCT.
		return matches.isEmpty() ? new OperationResult<>(CoreOperationStatus.UNSUPPORTED_PRODUCT) : new OperationResult<>(matches);
	}
}
