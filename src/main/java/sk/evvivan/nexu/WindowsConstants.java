/*
 * Holds the name of the cryptographic service provider opened on the card.
 */
package sk.evvivan.nexu;

public interface WindowsConstants {

	String PROVIDER_NAME = "Microsoft Base Smart Card Crypto Provider";
}
