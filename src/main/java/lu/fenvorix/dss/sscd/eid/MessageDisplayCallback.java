package lu.fenvorix.dss.sscd.eid;

/**
 * Interface for callbacks to display messages.
 */
public interface MessageDisplayCallback {

    /** Ask to the user to enter his/her PIN code on the pinpad */
    int INPUT_PINPAD    = 1;
    /** Ask to the user to use a secure reader */
    int SECURE_READER   = 2;
    /** Ask to the user to choose a PIN code */
    int NEW_PIN_CODE   = 4;
    /**
     * The block on the PIN code has been removed with success
     */
    int PIN_UNLOCKED    = 5;
    /**
     * The PIN code has been changed with success
     */
    int PIN_CHANGED     = 6;
    /**
     * The PIN code is locked
     */
    int PIN_LOCKED     = 7;

    /**
     * Ask to display messages to the user.
     *
     * @param messages the list of messages to display.
     */
    void display(int... messages);

    /**
     * Ask to the implementation to dispose possible resources used to display messages.
     */
    void dispose();
}
