package lu.fenvorix.nexu.flow.card;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

import lu.fenvorix.nexu.NexuException;
import lu.fenvorix.nexu.api.card.UserData;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

public final class CardUtils {

	private CardUtils() {
	}

	/**
	 * The first common name of the name, or null when it has none.
	 */
	public static String getCommonName(X500Principal principal) {
		final RDN[] rdns = X500Name.getInstance(principal.getEncoded()).getRDNs(BCStyle.CN);
		return rdns.length == 0 ? null : IETFUtils.valueToString(rdns[0].getFirst().getValue());
	}

	/**
	 * The DER encoding of the number as an ASN.1 INTEGER.
	 */
	public static byte[] encodedAsn1Integer(BigInteger value) {
		try {
			return new ASN1Integer(value).getEncoded();
		} catch (IOException e) {
			throw new NexuException(e);
		}
	}

	/**
	 * The magnitude of a positive number, without the sign byte that toByteArray may add.
	 */
	public static byte[] unsignedBigIntegerToByteArray(BigInteger value) {
		final byte[] bytes = value.toByteArray();
		return bytes.length > 1 && bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
	}

	/**
	 * The user's distinguished name in RFC 2253 form, which X500Principal reads back.
	 */
	public static String getUserX500Name(UserData user) {
		final X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);
		add(builder, BCStyle.C, user.getCountry());
		add(builder, BCStyle.SERIALNUMBER, user.getSerialNumber());
		add(builder, BCStyle.SURNAME, user.getSurname());
		add(builder, BCStyle.GIVENNAME, user.getGivenName());
		add(builder, BCStyle.CN, user.getCommonName());
		try {
			return new X500Principal(builder.build().getEncoded()).getName();
		} catch (IOException e) {
			throw new NexuException(e);
		}
	}

	private static void add(X500NameBuilder builder, ASN1ObjectIdentifier type, String value) {
		if (value != null) {
			builder.addRDN(type, value);
		}
	}
}
