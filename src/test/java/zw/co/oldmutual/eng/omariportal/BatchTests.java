package zw.co.oldmutual.eng.omariportal;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;
import static org.assertj.core.api.Assertions.within;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.config.FixedRateTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.util.LinkedMultiValueMap;

import zw.co.oldmutual.eng.omariportal.models.Batch;
import zw.co.oldmutual.eng.omariportal.models.MatchResult;
import zw.co.oldmutual.eng.omariportal.models.PersonalDetail;
import zw.co.oldmutual.eng.omariportal.repos.BatchRepository;
import zw.co.oldmutual.eng.omariportal.repos.MatchResultRepository;
import zw.co.oldmutual.eng.omariportal.repos.PersonalDetailsRepository;
import zw.co.oldmutual.eng.omariportal.tasks.ScheduledXaraniVerifyJob;

/** Each test uploads its own people: a national ID is matched once in the whole system. */
class BatchTests extends ServiceTestBase {
    /**
     * Content type of an .xlsx workbook; uploads of any other type are expected to be refused with
     * 400.
     */
    private static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    /**
     * Name of the CABS unit, by which the batch search below looks batches up.
     */
    private static final String CABS = "Central Africa Building Society";

    @Autowired
    private ScheduledXaraniVerifyJob scheduledJob;
    /**
     * Holds the tasks registered for scheduling, so a test can check which jobs exist and at what
     * rate without running them.
     */
    @Autowired
    private ScheduledTaskHolder scheduledTasks;
    @Autowired
    private BatchRepository batchRepository;
    @Autowired
    private PersonalDetailsRepository personalDetailsRepository;
    @Autowired
    private MatchResultRepository matchResultRepository;

    /**
     * Bearer header of 100001, signed in afresh before each test.
     */
    private HttpHeaders headers;

    @BeforeEach
    void signInAndConfigureUnits() {
        // OMDS first: the CABS job must not depend on which unit got id 1
        businessUnit("OMDS", "Old Mutual Digital Services");
        businessUnit("CABS", CABS);
        headers = bearer("100001");
    }

    @Test
    void uploadMakesAPendingBatchOfTheUnitAndRefusesOtherFiles() throws IOException {
        // The rows cover an ID with spaces, one with dashes, an empty first name, and an all-digit
        // ID with an ISO date, which sheet writes as a numeric cell and a date value.
        ResponseEntity<String> uploaded = upload(sheet("63-000001 X 01,Test,Person,05/05/1990,M", "63-000002-X-02,Other,Person,06/06/1991,F",
                "63-000005-X-05,,Blank,07/07/1992,M", "63000006,Numeric,Cells,1993-08-08,F"), XLSX, "CABS");
        assertThat(uploaded.getStatusCode()).isEqualTo(HttpStatus.OK);

        // Earlier tests also leave CABS batches, so up to 100 of them are fetched in one page and
        // the one with the highest id is taken.
        ResponseEntity<Map> listed = call(HttpMethod.GET, "/batches/search/findAllByBusinessUnit_Name?name=" + CABS + "&size=100", headers, null, Map.class);
        List<Map<String, Object>> batches = (List<Map<String, Object>>) ((Map<String, Object>) listed.getBody().get("_embedded")).get("batches");
        Map<String, Object> batch = batches.stream().max(Comparator.comparingLong(each -> ((Number) each.get("id")).longValue())).orElseThrow();
        assertThat(batch).containsEntry("batchStatus", "PENDING");
        List<PersonalDetail> people = personalDetailsRepository.findAllByBatch_Id(((Number) batch.get("id")).longValue());
        // Spaces and dashes are stripped from IDs, e.g. 63-000001 X 01 becomes 63000001X01, and
        // the people are expected in the row order of the sheet.
        assertThat(people).extracting(PersonalDetail::getIdNumber).containsExactly("63000001X01", "63000002X02", "63000005X05", "63000006");
        // The text date 05/05/1990 is read as midnight on 5 May 1990.
        assertThat(people.get(0).getDateOfBirth()).isEqualTo(LocalDateTime.of(1990, 5, 5, 0, 0));
        // An absent cell gives null, not an empty string.
        assertThat(people.get(2)).extracting(PersonalDetail::getFirstName, PersonalDetail::getLastName).containsExactly(null, "Blank");
        // The date value written for 1993-08-08 is read as that day at midnight.
        assertThat(people.get(3).getDateOfBirth()).isEqualTo(LocalDateTime.of(1993, 8, 8, 0, 0));
        assertThat(people.get(0).getBusinessUnit().getCode()).isEqualTo("CABS");

        // Only the content type is wrong here; the bytes are still a workbook.
        ResponseEntity<String> text = upload(sheet("63-000003-X-03,A,B,01/01/2000,M"), MediaType.TEXT_PLAIN_VALUE, "CABS");
        assertThat(text.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(text.getBody()).isEqualTo("Please upload an excel file!");
        // An unknown unit code ends in a 500, not a client error.
        assertThat(upload(sheet("63-000004-X-04,A,B,01/01/2000,M"), XLSX, "NOPE").getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
    }

    @Test
    void verifyAsksTheRegistryOfTheUnitAndSkipsUnknownIds() throws IOException {
        long cabsBatch = uploadBatch("CABS", "63-123456-A-78,Tendai,Moyo,12/03/1985,M", "99-999999-Z-99,Nobody,Known,01/01/2000,F");
        List<Map<String, Object>> direct = call(HttpMethod.GET, "/api/v1/verify/" + cabsBatch + "/CABS", headers, null, List.class).getBody();
        assertThat(direct).extracting(answer -> answer.get("personNo")).containsExactly("63123456A78");
        // The answer gives the registry's own values, an upper-case surname and status A, tagged
        // with source DIRECT.
        assertThat(direct.get(0)).containsEntry("source", "DIRECT").containsEntry("surname", "MOYO").containsEntry("status", "A");

        long omdsBatch = uploadBatch("OMDS", "42-222222-D-07,Nyasha Grace,Chikwanha,30/09/1988,F");
        // The two given names on the sheet come back together in one upper-case firstName, tagged
        // with source XARANI.
        List<Map<String, Object>> xarani = call(HttpMethod.GET, "/api/v1/verify/" + omdsBatch + "/OMDS", headers, null, List.class).getBody();
        assertThat(xarani).singleElement().satisfies(answer -> assertThat(answer)
                .containsEntry("source", "XARANI").containsEntry("personNo", "42222222D07").containsEntry("firstName", "NYASHA GRACE"));
    }

    @Test
    void scheduledJobsScoreEachPersonAndStepTheBatchStatus() throws IOException {
        // Both jobs are registered although the mocked TaskScheduler never runs them; the toString
        // of each task ends with its class and method name.
        assertThat(scheduledTasks.getScheduledTasks()).extracting(task -> task.getTask().toString())
                .anyMatch(task -> task.endsWith("ScheduledXaraniVerifyJob.matchAllUnmatchedPersonalDetails"))
                .anyMatch(task -> task.endsWith("ScheduledXaraniVerifyJob.matchAllUnmatchedPersonalDetailsDirect"));
        // Every registered task must be fixed-rate at 30 seconds; the cast fails on a task of any
        // other kind.
        assertThat(scheduledTasks.getScheduledTasks()).allSatisfy(task ->
                assertThat(((FixedRateTask) task.getTask()).getIntervalDuration()).hasSeconds(30));

        // the sheet gives the wrong year of birth for Ncube; Sibanda's record is dead
        long cabsBatch = uploadBatch("CABS", "08-765432-B-42,Rudo Tsitsi,Ncube,01/11/1991,F", "29-111111-C-13,Farai,Sibanda,23/07/1972,M");
        // Xarani does not know the second person: the job goes past it
        long omdsBatch = uploadBatch("OMDS", "75-333333-E-21,Tafadzwa,Marufu,14/01/1995,F", "99-999997-Z-97,Nobody,Known,01/01/2000,F", "58-444444-F-50,Chipo,Dube,07/06/1968,F");
        // the registry does not know this batch's last person: the batch stays in progress
        long unfinishedBatch = uploadBatch("CABS", "47-777777-J-47,Tinashe,Banda,09/04/1983,M", "99-999998-Z-98,Nobody,Known,01/01/2000,F");

        // Run by hand, direct job first; the assertions below read what the two runs saved.
        scheduledJob.matchAllUnmatchedPersonalDetailsDirect();
        scheduledJob.matchAllUnmatchedPersonalDetails();

        MatchResult ncube = matchResult(cabsBatch, "08765432B42");
        // The registry's two first names are split into first and middle name, and both match the
        // two-word first name on the sheet fully.
        assertThat(ncube.getFirstName()).isEqualTo("RUDO");
        assertThat(ncube.getMiddleName()).isEqualTo("TSITSI");
        assertThat(List.of(ncube.getFirstNamesMatch(), ncube.getMiddleNameMatch(), ncube.getLastNamesMatch(), ncube.getIdNumbersMatch(), ncube.getGenderMatch()))
                .containsOnly(100.0);
        // Only the year on the sheet is wrong, which still gives a partial score of about 88.89
        // rather than 0.
        assertThat(ncube.getDateOfBirthsMatch()).isCloseTo(88.89, within(0.01));
        // The person takes the registry's status A.
        assertThat(ncube.getPersonalDetail().getStatus()).isEqualTo("A");

        MatchResult sibanda = matchResult(cabsBatch, "29111111C13");
        // The dead record scores 0 on all five of these fields, and the person takes status D.
        assertThat(List.of(sibanda.getFirstNamesMatch(), sibanda.getLastNamesMatch(), sibanda.getIdNumbersMatch(), sibanda.getDateOfBirthsMatch(), sibanda.getGenderMatch()))
                .containsOnly(0.0);
        assertThat(sibanda.getPersonalDetail().getStatus()).isEqualTo("D");

        MatchResult marufu = matchResult(omdsBatch, "75333333E21");
        // Through the source XARANI the surname matches fully, but gender scores 0.
        assertThat(marufu.getLastNamesMatch()).isEqualTo(100.0);
        assertThat(marufu.getGenderMatch()).isEqualTo(0.0);

        // A batch is VERIFIED once the jobs are done with it; the person the direct registry does
        // not know holds its batch at IN_PROGRESS.
        assertThat(status(cabsBatch)).isEqualTo("VERIFIED");
        assertThat(status(omdsBatch)).isEqualTo("VERIFIED");
        assertThat(status(unfinishedBatch)).isEqualTo("IN_PROGRESS");
        // That person is left without a match result.
        assertThat(personalDetailsRepository.findPersonalDetailByIdNumber("99999998Z98").orElseThrow().getMatchResult()).isNull();
    }

    @Test
    void exportGivesTheScoresAsAnExcelAttachment() throws IOException {
        // Gumbo's first name, date of birth and gender are left empty: they score zero
        long batch = uploadBatch("CABS", "13-555555-G-31,,Gumbo,,", "70-666666-H-70,Shamiso,Mapfumo,18/12/1979,F");
        // The direct job alone scores this CABS batch.
        scheduledJob.matchAllUnmatchedPersonalDetailsDirect();

        ResponseEntity<byte[]> exported = call(HttpMethod.GET, "/api/v1/export/" + batch, headers, null, byte[].class);
        assertThat(exported.getStatusCode()).isEqualTo(HttpStatus.OK);
        // Only the start and end of the file name are fixed; what lies between is not checked.
        assertThat(exported.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION)).startsWith("attachment; filename=Details-").endsWith(".xlsx");
        try (Workbook workbook = new XSSFWorkbook(new ByteArrayInputStream(exported.getBody()))) {
            Sheet sheet = workbook.getSheet("Details");
            assertThat(sheet.getRow(0).getCell(0).getStringCellValue()).isEqualTo("Actual First Name");
            // Row 0 is the header, so a last row index of 2 means one row per person.
            assertThat(sheet.getLastRowNum()).isEqualTo(2);
            // Rows are keyed by the ID in column 10 so their order does not matter; column 18
            // holds 50 for the person with three empty fields and 100 for the complete one.
            assertThat(Map.of(sheet.getRow(1).getCell(10).getStringCellValue(), sheet.getRow(1).getCell(18).getNumericCellValue(),
                    sheet.getRow(2).getCell(10).getStringCellValue(), sheet.getRow(2).getCell(18).getNumericCellValue()))
                    .containsOnly(entry("13555555G31", 50.0), entry("70666666H70", 100.0));
        }
    }

    /**
     * Takes the first result of the batch with this ID, which must be given stripped of spaces and
     * dashes; it throws if none was saved.
     */
    private MatchResult matchResult(long batchId, String idNumber) {
        return matchResultRepository.findAllByBatchId(batchId).stream()
                .filter(result -> result.getIdNumber().equals(idNumber)).findFirst().orElseThrow();
    }

    /**
     * Throws when no batch has this id.
     */
    private String status(long batchId) {
        return batchRepository.findById(batchId).map(Batch::getBatchStatus).orElseThrow();
    }

    /**
     * Takes the highest batch id as the new batch, which holds only while no other upload runs at
     * the same time.
     */
    private long uploadBatch(String buCode, String... rows) throws IOException {
        assertThat(upload(sheet(rows), XLSX, buCode).getStatusCode()).isEqualTo(HttpStatus.OK);
        return batchRepository.findAll().stream().mapToLong(Batch::getId).max().orElseThrow();
    }

    /**
     * Sends the bytes as the multipart part file, named people.xlsx, with the given content type
     * and the unit code as buCode. It uses the token in headers, so signInAndConfigureUnits must
     * have run first.
     */
    private ResponseEntity<String> upload(byte[] file, String contentType, String buCode) {
        HttpHeaders part = new HttpHeaders();
        part.setContentType(MediaType.parseMediaType(contentType));
        part.setContentDispositionFormData("file", "people.xlsx");
        LinkedMultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add("file", new HttpEntity<>(new ByteArrayResource(file), part));
        return call(HttpMethod.POST, "/api/v1/upload?buCode=" + buCode, headers, body, String.class);
    }

    /**
     * Row 0 holds the five column names, and each row string fills the next row. split drops
     * trailing empty strings, so "13-555555-G-31,,Gumbo,," gives three cells and the last two
     * columns stay absent.
     */
    private static byte[] sheet(String... rows) throws IOException {
        try (Workbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet("Sheet1");
            String[] header = {"NationalId", "FirstName", "Surname", "DateOfBirth", "Gender"};
            // an empty cell is left out, digits are a number and yyyy-MM-dd an Excel date
            for (int r = 0; r <= rows.length; r++) {
                String[] cells = r == 0 ? header : rows[r - 1].split(",");
                Row row = sheet.createRow(r);
                for (int c = 0; c < cells.length; c++) {
                    if (cells[c].matches("\\d+")) {
                        // All-digit text becomes a numeric cell, e.g. 63000006 as the double
                        // 63000006.0.
                        row.createCell(c).setCellValue(Double.parseDouble(cells[c]));
                    } else if (cells[c].matches("\\d{4}-\\d{2}-\\d{2}")) {
                        row.createCell(c).setCellValue(LocalDate.parse(cells[c]));
                    } else if (!cells[c].isEmpty()) {
                        row.createCell(c).setCellValue(cells[c]);
                    }
                }
            }
            workbook.write(out);
            return out.toByteArray();
        }
    }
}
