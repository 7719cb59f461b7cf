/*
 * Pins the scores of two matching methods of VerificationUtils without Spring, on an instance
 * built with null for its three constructor arguments. For example, one added letter gives 80, and
 * ID numbers sharing one or three of four sections give 25 or 75.
 */
package zw.co.oldmutual.eng.omariportal.utils;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class VerificationUtilsTests {
    private final VerificationUtils verificationUtils = new VerificationUtils(null, null, null);

    @Test
    void partialMatchesScoreByCharacterInPlaceAndByIdSection() {
        assertThat(verificationUtils.computeStringMatchPercentage("MOYO", "Moyos")).isEqualTo(80f);
        assertThat(verificationUtils.computeStringMatchPercentage("NCUBE", "Cube")).isEqualTo(0f);
        // sections: district, serial, check letter, district of origin
        assertThat(verificationUtils.computeIdNumberSectionsMatchPercentage("63123456A78", "63123456B78")).isEqualTo(75f);
        assertThat(verificationUtils.computeIdNumberSectionsMatchPercentage("63123456A78", "08123457A79")).isEqualTo(25f);
    }
}
