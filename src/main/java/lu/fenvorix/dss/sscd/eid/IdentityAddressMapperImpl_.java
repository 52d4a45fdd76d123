/*
 * Maps the eID applet's Identity and Address objects onto one EidIdentityInfo. Calendar dates are
 * turned into local dates by a GregorianCalendarMapper created once per instance. The gender enum
 * is translated by the second method. Identity fields and address fields are filled independently,
 * so either source may be null. The message argument takes part only in the all-null check.
 */
package lu.fenvorix.dss.sscd.eid;

import be.fedict.eid.applet.service.Address;
import be.fedict.eid.applet.service.Gender;
import be.fedict.eid.applet.service.Identity;
import be.fedict.eid.applet.shared.IdentityDataMessage;

public class IdentityAddressMapperImpl_ implements IdentityAddressMapper {

    private final GregorianCalendarMapper gregorianCalendarMapper;

    public IdentityAddressMapperImpl_() {
        gregorianCalendarMapper = new GregorianCalendarMapper();
    }


    @Override
    public EidIdentityInfo fromIdentityAndAddressToEidIdentityInfo(Identity identity, Address address, IdentityDataMessage message) {
        // A result is built as soon as any argument is non-null, so passing only the message
        // yields an EidIdentityInfo with every field unset.
        if (identity == null && address == null && message == null) {
            return null;
        }

        EidIdentityInfo eidIdentityInfo = new EidIdentityInfo();

        if (identity != null) {
            eidIdentityInfo.setLastName(identity.getName());
            eidIdentityInfo.setCardDeliveryAuthority(identity.getCardDeliveryMunicipality());
            eidIdentityInfo.setCardNumber(identity.getCardNumber());
            eidIdentityInfo.setCardValidityDateBegin(gregorianCalendarMapper.toLocalDate(identity.getCardValidityDateBegin()));
            eidIdentityInfo.setCardValidityDateEnd(gregorianCalendarMapper.toLocalDate(identity.getCardValidityDateEnd()));
            eidIdentityInfo.setChipNumber(identity.getChipNumber());
            eidIdentityInfo.setDateOfBirth(gregorianCalendarMapper.toLocalDate(identity.getDateOfBirth()));
            eidIdentityInfo.setFirstName(identity.getFirstName());
            eidIdentityInfo.setGender(fromIdentityGenderToEidIdentityInfoGender(identity.getGender()));
            eidIdentityInfo.setMiddleName(identity.getMiddleName());
            eidIdentityInfo.setNationality(identity.getNationality());
            eidIdentityInfo.setNationalNumber(identity.getNationalNumber());
            eidIdentityInfo.setNobleCondition(identity.getNobleCondition());
            eidIdentityInfo.setPlaceOfBirth(identity.getPlaceOfBirth());

            // Calling name() on a null special status would throw NullPointerException, so the
            // field is simply left unset in that case.
            if(identity.getSpecialStatus()!=null) {
		eidIdentityInfo.setSpecialStatus(identity.getSpecialStatus().name());
	    }
        }

        if (address != null) {
            eidIdentityInfo.setAddress(address.getStreetAndNumber());
            eidIdentityInfo.setCity(address.getMunicipality());
            eidIdentityInfo.setPostalCode(address.getZip());
        }

        return eidIdentityInfo;
    }

    /**
     * Null gives null, and MALE and FEMALE map to their namesakes. Any other constant raises
     * IllegalArgumentException, which also aborts the whole mapping in the method above.
     */
    @Override
    public EidIdentityInfo.Gender fromIdentityGenderToEidIdentityInfoGender(Gender gender) {
        if (gender == null) {
            return null;
        }

        EidIdentityInfo.Gender eidGender;
        switch (gender) {
            case MALE: eidGender = EidIdentityInfo.Gender.MALE; break;
            case FEMALE: eidGender = EidIdentityInfo.Gender.FEMALE; break;
            default: throw new IllegalArgumentException("Unexpected enum constant: " + gender);
        }

        return eidGender;
    }
}
