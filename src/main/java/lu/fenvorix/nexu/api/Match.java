package lu.fenvorix.nexu.api;

/**
 * A product and an adapter that serves it.
 */
public class Match {

	private final Product product;
	private final ProductAdapter adapter;

	public Match(Product product, ProductAdapter adapter) {
		this.product = product;
		this.adapter = adapter;
	}

	public Product getProduct() {
		return product;
	}

	public ProductAdapter getAdapter() {
		return adapter;
	}
}
