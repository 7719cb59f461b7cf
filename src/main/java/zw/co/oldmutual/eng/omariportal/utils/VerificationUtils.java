/*
 * Scores how closely a verification response agrees with a stored personal detail and records the
 * outcome. match looks up the detail by id number and builds a MatchResult from the per-field
 * scores of the string, date, id-section and gender comparisons. It then saves that result,
 * updates the batch status, and writes the response status and saved result back to the detail.
 * When the save fails, the id number is appended to a local file instead. The three repositories
 * are injected through the generated all-args constructor.
 */
package zw.co.oldmutual.eng.omariportal.utils;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import zw.co.oldmutual.eng.omariportal.models.BusinessUnit;
import zw.co.oldmutual.eng.omariportal.models.MatchResult;
import zw.co.oldmutual.eng.omariportal.models.PersonalDetail;
import zw.co.oldmutual.eng.omariportal.models.enums.Status;
import zw.co.oldmutual.eng.omariportal.repos.BatchRepository;
import zw.co.oldmutual.eng.omariportal.repos.MatchResultRepository;
import zw.co.oldmutual.eng.omariportal.repos.PersonalDetailsRepository;
import zw.co.oldmutual.eng.omariportal.xarani_api.dtos.responses.VerifyResponse;

@Service
@AllArgsConstructor
public class VerificationUtils {

    private static final Logger log = LoggerFactory.getLogger(VerificationUtils.class);

    private final PersonalDetailsRepository personalDetailsRepository;

    private final MatchResultRepository matchResultRepository;

    private final BatchRepository batchRepository;


    // percentage of characters matching at the same positions in the first words of two strings
    public float computeStringMatchPercentage(String s1, String s2) {
        // Logs the raw inputs, before null handling and lowercasing.
        log.info("Now comparing s1:{}, s2:{}", s1, s2);

        // Null is treated as empty, so two nulls score 100.
        s1 = s1 == null ? "" : s1;
        s1 = s1.toLowerCase();

        s2 = s2 == null ? "" : s2;
        s2 = s2.toLowerCase();

        // Only the first space-separated word is compared, so "anna marie" becomes "anna"; a
        // leading space makes the first word empty.
        if(s1.contains(" ")){
            s1 = Arrays.stream(s1.split(" ")).findFirst().orElse("");
        }

        if(s2.contains(" ")){
            s2 = Arrays.stream(s2.split(" ")).findFirst().orElse("");
        }

        // Dividing by the longer length makes extra characters lower the score: "john" against
        // "jon" matches j and o but not h/n, giving 2 / 4 = 50.0.
        int longer = Math.max(s1.length(), s2.length());
        int shorter = Math.min(s1.length(), s2.length());

        int matches = 0;

        // Avoids dividing by zero when both are empty; one empty and one non-empty string gives 0.
        if (longer == 0 && shorter == 0) {
            return 100.0f;
        }

        // Get count of matching characters in the two strings :
        for (int i = 0; i < shorter; i++) {
            // Comparison is by position with no alignment, so a single inserted character shifts
            // every later position.
            if (s1.charAt(i) == s2.charAt(i)) {
                matches++;
            }
        }

        log.info("result: {}", ((float) matches / longer) * 100.0f);

        return ((float) matches / longer) * 100.0f;
    }

    /**
     * Expects year, month and day in that order, split on "/" if present, else "-". A missing part
     * throws ArrayIndexOutOfBoundsException and non-numeric text throws NumberFormatException.
     */
    public float computeStringDateMatchPercentage(String stringData, LocalDateTime localDateTimeData){
        String[] stringDataArray;

        if (stringData.contains("/")) {
            stringDataArray = stringData.split("/");
        } else {
            stringDataArray = stringData.split("-");
        }

        int year = Integer.parseInt(stringDataArray[0]);
        int month = Integer.parseInt(stringDataArray[1]);
        int day = Integer.parseInt(stringDataArray[2]);

        // Each part counts only as equal (0) or different (1), whatever the size of the gap.
        int yearDifference = Math.abs(year - localDateTimeData.getYear()) == 0 ? 0 : 1;
        int monthDifference = Math.abs(month - localDateTimeData.getMonthValue()) == 0 ? 0 : 1;
        int dayDifference = Math.abs(day - localDateTimeData.getDayOfMonth()) == 0 ? 0 : 1;

        int totalDifference = yearDifference + monthDifference + dayDifference;

        // Each differing part costs a third: "1990/05/12" against 1990-05-13 has one difference,
        // giving 100 - 33.33 = 66.67.
        return 100.0f - (((float)totalDifference / 3) * 100f);

    }

    /**
     * Splits into the first two characters, the last two, the single character before those, and
     * everything in between. For "631234567X12" the sections are "63", "12", "X", "1234567". Input
     * shorter than five characters throws StringIndexOutOfBoundsException.
     */
    private String[] convertIdNumberToSections(String idNumber) {
        String[] sections = new String[4];

        sections[0] = idNumber.substring(0, 2);
        sections[1] = idNumber.substring(idNumber.length() - 2);
        sections[2] = idNumber.substring(idNumber.length() - 3, idNumber.length() - 2);
        sections[3] = idNumber.substring(2, idNumber.length() - 3);

        return sections;

    }


    /**
     * A section counts only on a full 100 from computeStringMatchPercentage, which is
     * case-insensitive. The result is therefore 0, 25, 50, 75 or 100.
     */
    public float computeIdNumberSectionsMatchPercentage(String idNumber1, String idNumber2) {
        String[] idNumber1Sections = convertIdNumberToSections(idNumber1);
        String[] idNumber2Sections = convertIdNumberToSections(idNumber2);

        int matches = 0;

        for (int i = 0; i < idNumber1Sections.length; i++) {
            log.info("Comparing idNumber1Sections[i]: {}, idNumber2Sections[i]: {}", idNumber1Sections[i], idNumber2Sections[i]);
            if (computeStringMatchPercentage(idNumber1Sections[i], idNumber2Sections[i]) == 100.0f) {
                matches++;
            }
            log.info("matches: {}", matches);
        }

        log.info("idNumber  matches : {}, number of sections {},  result:     {}", matches, idNumber2Sections.length, matches/idNumber1Sections.length * 100);

        return ((float) matches / idNumber1Sections.length) * 100.0f;

    }

    /**
     * Returns the business unit's details that have no match result yet.
     */
    public List<PersonalDetail> findAllUnmatchedPersonalDetailsByBusinessUnit(BusinessUnit businessUnit) {
        return this.personalDetailsRepository.findAllByBusinessUnitAndMatchResultIsNull(businessUnit);
    }

    public void match(String idNumber, VerifyResponse res) {

        // Throws if no stored detail has this id number, before anything is saved.
        PersonalDetail personalDetail = personalDetailsRepository.findPersonalDetailByIdNumber(idNumber).orElseThrow(() -> new RuntimeException("Personal detail not found with id number: " + idNumber));

        log.info("Personal detail found with id number: {}", personalDetail);

        MatchResult matchResult = new MatchResult();

        // compare status case-insensitively
        if (Objects.equals(res.getStatus().toUpperCase(), "A")) {

            // First name takes the first word of the response first name. Middle name takes the
            // last word, but only when there are two or more words, so "john paul peter" gives
            // middle name "peter".
            matchResult.setFirstName(Arrays.stream(res.getFirstName().split(" ")).findFirst().orElse(""));
            matchResult.setMiddleName(res.getFirstName().split(" ").length >= 2 ? Arrays.stream(res.getFirstName().split(" ")).reduce((first, second) -> second).orElse("") : "");
            matchResult.setLastName(res.getSurname());
            matchResult.setDateOfBirth(res.getDateOfBirth());
            matchResult.setIdNumber(res.getPersonNo());
            matchResult.setGender(res.getSex().trim());
            // Compares the last word of each first name, or "" when a name is a single word. Two
            // single-word names therefore score 100.
            matchResult.setMiddleNameMatch(computeStringMatchPercentage(res.getFirstName().split(" ").length >= 2 ? Arrays.stream(res.getFirstName().split(" ")).reduce((first, second) -> second).orElse("") : "", Objects.toString(personalDetail.getFirstName(), "").split(" ").length >= 2 ? Arrays.stream(Objects.toString(personalDetail.getFirstName(), "").split(" ")).reduce((first, second) -> second).orElse("") : ""));
            // Both id numbers must have at least five characters, or this throws.
            matchResult.setIdNumbersMatch(computeIdNumberSectionsMatchPercentage(res.getPersonNo(), personalDetail.getIdNumber()));
            // computeStringMatchPercentage keeps only the first word, so this compares first words
            // only.
            matchResult.setFirstNamesMatch(computeStringMatchPercentage(res.getFirstName(), personalDetail.getFirstName()));
            matchResult.setLastNamesMatch(computeStringMatchPercentage(res.getSurname(), personalDetail.getLastName()));
            // Both dates are rendered as unpadded year-month-day so they line up position by
            // position. "05/03/1990" and a stored 1990-03-05 both become "1990-3-5" and score 100.
            // A missing stored date becomes "" and scores 0.
            matchResult.setDateOfBirthsMatch(computeStringMatchPercentage(changeDateToString(res.getDateOfBirth()), personalDetail.getDateOfBirth() == null ? "" : changeDateToString(personalDetail.getDateOfBirth())));
            matchResult.setBatch(personalDetail.getBatch());
            // Gender must be equal ignoring case and surrounding whitespace; a null stored gender
            // is compared as "".
            matchResult.setGenderMatch(res.getSex().trim().compareToIgnoreCase(Objects.toString(personalDetail.getGender(), "").trim()) == 0 ? 100.0 : 0.0);

        } else {

            // set all match scores to zero for any other status
            matchResult.setFirstName(res.getFirstName());
            matchResult.setLastName(res.getSurname());
            matchResult.setDateOfBirth(res.getDateOfBirth());
            matchResult.setIdNumber(res.getPersonNo());
            matchResult.setGender(res.getSex().trim());
            matchResult.setIdNumbersMatch(0.0);
            matchResult.setFirstNamesMatch(0.0);
            matchResult.setLastNamesMatch(0.0);
            matchResult.setDateOfBirthsMatch(0.0);
            matchResult.setBatch(personalDetail.getBatch());
            matchResult.setGenderMatch(0.0);
        }

        MatchResult savedMatchResult;

        // On a failed save the id number goes to the file and the method returns early, so neither
        // the batch nor the detail is updated.
        try {
            savedMatchResult = matchResultRepository.save(matchResult);
        } catch (Exception e) {

            log.error("Error occurred while saving match result: {}", e.getMessage());
            log.info("?????Skipping personal detail with id number: {}", idNumber);
            log.info("Deleting personal detail with OBJ: {}", personalDetail);
            writeToFile(idNumber);
            return;
        }

        // Runs before the detail is updated, and swallows its own errors so the detail is still
        // updated.
        updateBatchStatus(personalDetail);

        personalDetail = personalDetailsRepository.findPersonalDetailByIdNumber(idNumber)
                .orElseThrow(() -> new RuntimeException("@@@Personal detail not found with id number: " + idNumber));


        personalDetail.setStatus(res.getStatus());
        personalDetail.setMatchResult(savedMatchResult);


        log.info("res status: {}", res.getStatus());

        // The stored change is made by this repository update, keyed on the id number, with the
        // same status and saved result.
        personalDetailsRepository.updatePersonalDetail(res.getStatus(), savedMatchResult, personalDetail.getIdNumber());
    }

    /**
     * Expects day/month/year. Month and day are parsed to drop leading zeros while the year stays
     * as text, so "05/03/1990" becomes "1990-3-5".
     */
    String changeDateToString(String date) {

        String[] dateArray = date.split("/");

        String resStringDate = dateArray[2] + "-" +  Integer.parseInt(dateArray[1]) + "-" +  Integer.parseInt(dateArray[0]);

        log.info("resStringDate date: {}", resStringDate);

        return resStringDate;
    }


    String changeDateToString(LocalDateTime date){

        // Unpadded like the string overload, so both overloads produce comparable text.
        String stringDate = date.getYear() + "-" + date.getMonthValue() + "-" + date.getDayOfMonth();

        log.info("string date: {}", stringDate);

        return stringDate;
    }


    /**
     * The record the repository reports as first in the batch sets IN_PROGRESS, and the last sets
     * VERIFIED. The first check wins, so a one-record batch ends as IN_PROGRESS. Any exception is
     * only logged.
     */
    private void updateBatchStatus(PersonalDetail personalDetail) {
        try {
            if (Objects.equals(personalDetailsRepository.findFirstRecordInBatch(personalDetail.getBatch().getId()).getId(), personalDetail.getId())) {
                batchRepository.findById(personalDetail.getBatch().getId()).ifPresent(batch -> {
                    batch.setBatchStatus(Status.IN_PROGRESS.toString());
                    batchRepository.save(batch);
                });

                log.info("batch with batch id {} in processing", personalDetail.getBatch().getId());

            } else if (Objects.equals(personalDetailsRepository.findLastRecordInBatch(personalDetail.getBatch().getId()).getId(), personalDetail.getId())) {
                batchRepository.findById(personalDetail.getBatch().getId()).ifPresent(batch -> {
                    batch.setBatchStatus(Status.VERIFIED.toString());
                    batchRepository.save(batch);
                });
                log.info("batch with batch id {} finished processing", personalDetail.getBatch().getId());
            }
        } catch (Exception e) {
            log.error("Error while updating batch status: {}", e.getMessage());
        }
    }

    /**
     * Appends the id number in single quotes to output.txt in the working directory, building a
     * comma-separated list such as 'A', 'B'. IO errors are printed, not rethrown.
     */
    public void writeToFile(String idNumber) {
        String filePath = "output.txt";

        try {
            // Check if file exists and is not empty before writing
            boolean fileExists = Files.exists(Paths.get(filePath));
            // File size is checked before opening, so a separator is written only between entries
            // and never before the first.
            boolean fileNotEmpty = fileExists && Files.size(Paths.get(filePath)) > 0;

            try (FileWriter writer = new FileWriter(filePath, true)) { // Append mode
                if (fileNotEmpty) {
                    writer.write(", "); // Add comma and space if file is not empty
                }
                writer.write("'" + idNumber + "'"); // Write the idNumber
                System.out.println("Successfully written to the file.");
            }
        } catch (IOException e) {
            System.out.println("An error occurred while writing to the file.");
            e.printStackTrace();
        }
    }

}
